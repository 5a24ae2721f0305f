/*
 * An Application that stores its application context in a static field when it is created, so code
 * with no Context of its own, such as Player's catalogue load, can reach it through getContext.
 */
package com.mellevia.fashiongirlselfie;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    private static Context context;
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    /** Records that one of the app's screens is in front. */
    public static void activityResumed() {
        activityVisible = true;
    }
}
