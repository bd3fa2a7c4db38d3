/*
 * Shows one image in a zoomable PhotoView, loaded by Glide from the "imgUrl" extra.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torbetro.psyciotherapy.room.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;

public class PhotoViewShowActivity extends AppCompatActivity {

    private PhotoView iv_photo;
    private String imgUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view_show);
        iv_photo = findViewById(R.id.iv_photo);
        imgUrl = getIntent().getStringExtra("imgUrl");
        // DiskCacheStrategy.ALL keeps both the source and the resized image on disk. dontAnimate
        // shows the image without a fade.
        Glide.with(this)
                .load(imgUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(iv_photo);
    }
}
