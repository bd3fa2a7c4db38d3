package com.torbetro.psyciotherapy.room;

import android.app.Application;
import android.content.Context;

/**
 * Application entry. Keeps the running instance so code without a Context (the http client, the
 * density setup) can reach it; set in onCreate, before any activity or request runs.
 */
public class MainApp extends Application {

    private static MainApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MainApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }
}
