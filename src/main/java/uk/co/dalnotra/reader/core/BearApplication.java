package uk.co.dalnotra.reader.core;

import android.app.Application;
import android.content.Context;

/**
 * The application class: keeps the running instance and its context for code that has no other
 * way to reach them.
 */
public class BearApplication extends Application {
    public static BearApplication instance;
    public static Context appContext;
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        context = appContext;
    }
}
