package ir.cyrenex.khatm.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import ir.cyrenex.khatm.R;

import java.io.File;

/**
 * Shows a downloaded tafsir image, the file named by the "path" extra.
 */
public class TafsirActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tafsir);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setImageURI(Uri.fromFile(new File(getIntent().getStringExtra("path"))));
    }
}
