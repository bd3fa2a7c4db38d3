package com.torbetro.psyciotherapy.room.utils.log;

import android.util.Log;

/**
 * Logging that accepts null messages (most callers pass Throwable.getLocalizedMessage()).
 */
public class KLog {

    private static final String TAG = "KLog";

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
