/*
 * Initializes AndroidUtil with the application at process start, so its context and main-thread
 * handler are set before activities use them.
 */
package cz.dorvezo.app;

import android.app.Application;

import cz.dorvezo.ali.AndroidUtil;

public class SoftphoneApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidUtil.init(this);
    }
}
