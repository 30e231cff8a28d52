/*
 * Shows the about screen: it inflates the layout, applies the Badr regular typeface to the text
 * view through setTypeface, and fills that view with the about string.
 */
package ir.cyrenex.khatm.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;
import android.widget.TextView;

import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.prefs.setTypeface;

public class AboutUsActivity extends ActionBarActivity {

    ImageView imageIcon;
    TextView tv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.third_page);

        setTypeface setTypeface = new setTypeface(this);
        // tv must be assigned here before setText runs, because setText writes straight into it.
        tv = setTypeface.setTextViewByActivity(this, setTypeface.getTypefaceBadrRegular(), R.id.textView);
        setText(getString(R.string.text_about));


    }

    private void setIconPage(int drawable) {
        imageIcon.setImageResource(drawable);
    }

    private void setText(String string) {
        tv.setText(string);
    }
}
