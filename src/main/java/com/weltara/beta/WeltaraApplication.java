/*
 * Stores the application Context during onCreate so getAppContext can hand it out; it returns null
 * before onCreate runs.
 */
package com.weltara.beta;

import android.app.Application;
import android.content.Context;

public class WeltaraApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
