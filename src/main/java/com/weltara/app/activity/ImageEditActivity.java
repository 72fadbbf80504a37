/*
 * Displays the image whose location arrives in the "file" extra in a zoomable PhotoView. On save,
 * it writes the view to an image through TSUtil.saveViewToImage and returns the resulting path to
 * the calling activity. The image is loaded at the end of onPostCreate, after the title and
 * buttons have been set up.
 */
package com.weltara.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.weltara.app.constant.TSLocaleString;
import com.weltara.app.util.TSUtil;
import com.weltara.beta.R;

import uk.co.senab.photoview.PhotoView;

public class ImageEditActivity extends BaseActivity {
    private PhotoView photoView;
    private Button saveButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_edit);

        photoView = (PhotoView) findViewById(R.id.photo_view);

        saveButton = (Button) findViewById(R.id.button_save);
        saveButton.setText(TSLocaleString.getSave());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String file = TSUtil.saveViewToImage(photoView);

                // A null path from the save gives RESULT_CANCELED, but the result intent still
                // carries a "file" extra set to null; either way the activity closes.
                setResult(file != null ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("file", file));
                finish();
            }
        });

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setTitleText(TSLocaleString.getImageEdit());

        showLogoImage(false);

        setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setImageMenuButton(R.drawable.icon_title_back);

        showSearchButton(false);
        showCustomButton(false);

        loadImage();
    }

    private void loadImage() {
        String file = getIntent().getStringExtra("file");
        // The "file" extra must be present, because Uri.parse needs a non-null string.
        photoView.setImageURI(Uri.parse(file));
        // Zoom is limited to 2x, and CENTER_CROP fills the view by cropping the image edges.
        photoView.setMaximumScale(2.0f);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    }
}
