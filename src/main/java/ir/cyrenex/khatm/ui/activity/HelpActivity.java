/*
 * Shows the help text in one TextView of the third_page layout, set in the BadrRegular font.
 */
package ir.cyrenex.khatm.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.prefs.setTypeface;

/**
 * Shows the help text on the same page layout as AboutUsActivity.
 */
public class HelpActivity extends ActionBarActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.third_page);

        setTypeface setTypeface = new setTypeface(this);
        // setTextViewByActivity returns the view after setting its font, so the text can be set on
        // the same reference.
        TextView tv = setTypeface.setTextViewByActivity(this, setTypeface.getTypefaceBadrRegular(), R.id.textView);
        tv.setText(getString(R.string.text_help));
    }
}
