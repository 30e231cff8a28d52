/*
 * Shows the download manager menu: up to four styled buttons whose titles come from string
 * resources, where each click opens DownloadActivity with a mode extra. onCreate must create the
 * buttons before calling setTitleOfButtons, which makes as many buttons visible as titles given
 * and labels them in order.
 */
package ir.cyrenex.khatm.ui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.prefs.setTypeface;

public class DownloadManagerActivity extends ActionBarActivity implements View.OnClickListener {

    Button btn1, btn2, btn3, btn4;
    ImageView imageIcon;
    setTypeface setTypeface;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_page);

        setTypeface = new setTypeface(this);
        // Glide loads this drawable into imageView4, tied to the activity's lifecycle.
        Glide.with(this).load(R.drawable.slimi_under_button).into( (ImageView)findViewById(R.id.imageView4));
        imageIcon = (ImageView) findViewById(R.id.imageView);

        btn1 = setTypeface.setButtonByActivity(this, setTypeface.getTypefaceIRANSANSRegular(), R.id.button1);
        btn2 = setTypeface.setButtonByActivity(this, setTypeface.getTypefaceIRANSANSRegular(), R.id.button2);
        btn3 = setTypeface.setButtonByActivity(this, setTypeface.getTypefaceIRANSANSRegular(), R.id.button3);
        btn4 = setTypeface.setButtonByActivity(this, setTypeface.getTypefaceIRANSANSRegular(), R.id.button4);

        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);

        setIconPage(R.drawable.download_logo_page);

        Resources res = getResources();
        // Three titles are passed, so button4 keeps the visibility the layout gives it and gets no
        // text from here.
        setTitleOfButtons(res.getString(R.string.gheraat_download_manager),
                res.getString(R.string.tarjome_ghoya_download_manager),
                res.getString(R.string.tafsir_download_manager)
        );

    }

    /**
     * Accepts one to four titles; any other count changes neither visibility nor text.
     */
    public void setTitleOfButtons(String... btnlist) {
        final int countButtons = btnlist.length;

        setButtonsVisability(countButtons);

        if (countButtons == 1)
            btn1.setText(btnlist[0]);
        else if (countButtons == 2) {
            btn1.setText(btnlist[0]);
            btn2.setText(btnlist[1]);
        } else if (countButtons == 3) {
            btn1.setText(btnlist[0]);
            btn2.setText(btnlist[1]);
            btn3.setText(btnlist[2]);
        } else if (countButtons == 4) {
            btn1.setText(btnlist[0]);
            btn2.setText(btnlist[1]);
            btn3.setText(btnlist[2]);
            btn4.setText(btnlist[3]);
        }
    }

    /**
     * Only makes buttons visible and never hides one; for example, a count of 2 shows btn1 and
     * btn2 and leaves btn3 and btn4 as laid out.
     */
    private void setButtonsVisability(int btnCount) {
        if (btnCount == 1)
            btn1.setVisibility(View.VISIBLE);
        if (btnCount == 2) {
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.VISIBLE);
        }
        if (btnCount == 3) {
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.VISIBLE);
            btn3.setVisibility(View.VISIBLE);
        }
        if (btnCount == 4) {
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.VISIBLE);
            btn3.setVisibility(View.VISIBLE);
            btn4.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // A click on any button other than 1 to 3 starts DownloadActivity with no mode extra, so
        // that screen falls back to AudioAr.
        Intent intent = new Intent(this, DownloadActivity.class);
        switch (v.getId()) {
            case R.id.button2:
                intent.putExtra(DownloadActivity.ACTION_MODE, "AudioFa");
                break;

            case R.id.button1:
                intent.putExtra(DownloadActivity.ACTION_MODE, "AudioAr");
                break;

            case R.id.button3:
                intent.putExtra(DownloadActivity.ACTION_MODE, "Tafsir");
                break;
        }
        startActivity(intent);
    }

    private void setIconPage(int drawable) {
        imageIcon.setImageResource(drawable);
    }

}
