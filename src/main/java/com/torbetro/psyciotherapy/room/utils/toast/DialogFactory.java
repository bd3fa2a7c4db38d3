/*
 * Builder for loading dialogs that sets up the layout, image and spin animation before the
 * AlertDialog exists.
 */
package com.torbetro.psyciotherapy.room.utils.toast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbetro.psyciotherapy.room.R;

public class DialogFactory {

    /**
     * Loading dialog: an image (turning when hasAnimation) above a message.
     * build() gives the AlertDialog.Builder; create() on it gives the dialog.
     */
    public static class LoadingDialogBuilder {

        private final Context context;
        private String message;
        /**
         * 0 keeps the image given in the layout.
         */
        private int imageResId;
        private boolean hasAnimation;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder message(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder imageResId(int imageResId) {
            this.imageResId = imageResId;
            return this;
        }

        public LoadingDialogBuilder hasAnimation(boolean hasAnimation) {
            this.hasAnimation = hasAnimation;
            return this;
        }

        /**
         * Each call inflates a new view and returns a fresh AlertDialog.Builder, which the caller
         * still has to create and show. The rotation is set on the view now and runs once the view
         * is drawn.
         */
        public AlertDialog.Builder build() {
            // With a null parent, the root's layout_ attributes are dropped and the dialog decides
            // the view's size.
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
            ImageView imageView = view.findViewById(R.id.dialog_loading_image);
            TextView messageTv = view.findViewById(R.id.dialog_loading_message);
            if (imageResId != 0) {
                imageView.setImageResource(imageResId);
            }
            // A null message shows as empty text.
            messageTv.setText(message);
            if (hasAnimation) {
                // Pivot at the image's centre: 0.5 of its own width and height.
                RotateAnimation rotate = new RotateAnimation(0f, 360f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                // One full turn per second, repeating without end, with a linear interpolator so
                // the speed stays even.
                rotate.setDuration(1000);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setInterpolator(new LinearInterpolator());
                imageView.startAnimation(rotate);
            }
            return new AlertDialog.Builder(context).setView(view);
        }
    }
}
