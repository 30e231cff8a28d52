/*
 * Offers two buttons. Each click stores "en" or "fa" through Prefs and restarts MainActivity on
 * top of a cleared stack.
 */
package ir.cyrenex.khatm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ir.cyrenex.khatm.MainActivity;
import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.prefs.setTypeface;

/**
 * Picks the app's language, Persian or English, and brings the home screen back in it.
 */
public class LanguageActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        setTypeface setTypeface = new setTypeface(this);
        // Both buttons share this listener, and onClick tells them apart by id.
        setTypeface.setButtonByActivity(this, setTypeface.getTypefaceIRANSANSRegular(), R.id.persian).setOnClickListener(this);
        setTypeface.setButtonByActivity(this, setTypeface.getTypefaceIRANSANSRegular(), R.id.english).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click that is not the English button stores "fa". This only saves the choice;
        // Prefs.applyLanguage is what sets the resource locale.
        Prefs.setLanguage(this, v.getId() == R.id.english ? "en" : "fa");
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes every activity above an existing MainActivity in the task, so the
        // home screen comes back as the only screen above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
