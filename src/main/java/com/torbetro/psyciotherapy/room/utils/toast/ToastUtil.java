/*
 * Shows a long-duration toast; call it from the main thread.
 */
package com.torbetro.psyciotherapy.room.utils.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
