package com.talletia.zmail.security;

import android.app.Application;

/**
 * The application the manifest names; getInstance answers the running instance.
 */
public class ProviderApplication extends Application {

    private static ProviderApplication sInstance = null;

    public static ProviderApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
