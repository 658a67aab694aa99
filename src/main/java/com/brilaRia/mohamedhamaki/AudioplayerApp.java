package com.brilaRia.mohamedhamaki;

import android.app.Application;
import android.content.Context;

/** Makes the application context reachable for code that is handed none (NetworkUtils, AudioCacheMap). */
public class AudioplayerApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until this runs, so getContext must not be called before the application is
        // created.
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
