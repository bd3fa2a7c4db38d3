// Stand-in for PhotoView 2.x (not served by any registry reachable here): an image view that shows
// the whole image, fitted and centred. The app only loads images into it with Glide; pinch-zoom
// is not provided.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
