package com.android.exchange;

import android.content.Context;

import com.talletia.zmail.security.ProviderApplication;

/**
 * Holder for the nested Constants class and the running application's context.
 */
public class Exchange {
    /**
     * Has no members yet.
     */
    public static class Constants {
    }

    /**
     * The running application (the manifest's ProviderApplication), or null before it starts.
     */
    public static Context getEASApplicationContext() {
        return ProviderApplication.getInstance();
    }
}
