/*
 * Glide image loads into an ImageView, in three forms. The first is plain, with placeholder and
 * error images from the caller. The second is circle-cropped, with the default header image for
 * both. The third is centre-cropped with rounded corners. Glide.with(context) ties each request to
 * that context's lifecycle.
 */
package com.torbetro.psyciotherapy.room.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.torbetro.psyciotherapy.room.R;

public class GlideUtils {

    /**
     * Corner radius of loadCourseRoundImage, in dp.
     */
    private static final int ROUND_RADIUS_DP = 6;

    public static void loadCourseImage(Context context, String url, int placeholderRes, int errorRes, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .apply(new RequestOptions().placeholder(placeholderRes).error(errorRes))
                .into(imageView);
    }

    /**
     * 圆形头像
     */
    public static void loadCircleHeader(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .apply(RequestOptions.circleCropTransform()
                        .placeholder(R.drawable.user_headerdef_)
                        .error(R.drawable.user_headerdef_))
                .into(imageView);
    }

    /**
     * 圆角图片
     */
    public static void loadCourseRoundImage(Context context, String url, int placeholderRes, int errorRes, ImageView imageView) {
        // dp to pixels, rounded: 6 dp at density 3.0 gives 18.5, which is truncated to 18 px.
        int radius = (int) (ROUND_RADIUS_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        // CenterCrop runs first, so the corners are cut on the image that already fills the view.
        // RoundedCorners rejects a radius of 0, hence the floor of 1.
        Glide.with(context)
                .load(url)
                .apply(new RequestOptions()
                        .transform(new CenterCrop(), new RoundedCorners(Math.max(radius, 1)))
                        .placeholder(placeholderRes)
                        .error(errorRes))
                .into(imageView);
    }
}
