/*
 * Decodes the image file at the intent's "path" extra in onCreate and puts the bitmap in the
 * layout's image view at its full decoded size.
 */
package ir.cyrenex.khatm.ui.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import ir.cyrenex.khatm.R;

/**
 * Shows a downloaded tafsir image, the file named by the "path" extra.
 */
public class TafsirActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tafsir);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // decodeFile gives null for a missing or undecodable file, which leaves the view empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
    }
}
