/*
 * Shrinks ViewPager pages vertically as they move away from the centre, down to 0.9 of their full
 * height.
 */
package com.torbetro.psyciotherapy.room.banner;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ScaleYTransformer implements ViewPager.PageTransformer {

        private static final float MIN_SCALE = 0.9f;

        @Override
        public void transformPage(View view, float position) {
            if (position < -1) {
                view.setScaleY(MIN_SCALE);
            } else if (position <= 1) {
                // Example: at position 0.05 the factor is 0.95, and from 0.1 outward it stays at
                // MIN_SCALE.
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                view.setScaleY(scaleFactor);
            } else {
                view.setScaleY(MIN_SCALE);
            }
        }

}
