/*
 * Decodes the image file named by the "image" extra and shows it. Each colour swatch that Palette
 * finds is listed as a coloured row labelled with its hex code. A missing extra or an unreadable
 * file ends with a message and no image or palette.
 */
package com.drasario.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.palette.graphics.Palette;

/**
 * Shows the photo that the "image" extra names (a file URI) and the colour palette found in it.
 */
public class ImageProcessingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_processing);

        TextView message = findViewById(R.id.processingMessage);
        String image = getIntent().getStringExtra("image");
        // decodeFile returns null when the file cannot be decoded, so one null check covers both a
        // missing extra and a bad file.
        Bitmap photo = image == null ? null : BitmapFactory.decodeFile(Uri.parse(image).getPath());
        if (photo == null) {
            message.setText("Sorry, this photo could not be read. Please try another one.");
            return;
        }
        ((ImageView) findViewById(R.id.processingImage)).setImageBitmap(photo);

        LinearLayout paletteView = findViewById(R.id.processingPalette);
        Palette palette = Palette.from(photo).generate();
        for (Palette.Swatch swatch : palette.getSwatches()) {
            TextView swatchView = new TextView(this);
            swatchView.setBackgroundColor(swatch.getRgb());
            swatchView.setTextColor(swatch.getBodyTextColor());
            swatchView.setPadding(16, 16, 16, 16);
            // Masking with 0xFFFFFF drops the alpha byte so the label has six hex digits; for
            // example, 0xFF3366CC becomes #3366CC.
            swatchView.setText(String.format("#%06X", 0xFFFFFF & swatch.getRgb()));
            paletteView.addView(swatchView);
        }
        message.setText("Your photo's palette: " + palette.getSwatches().size() + " colours");
    }
}
