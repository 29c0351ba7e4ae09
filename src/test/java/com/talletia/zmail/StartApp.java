/*
 * Boots the application Robolectric builds from the manifest and checks that it is a
 * ProviderApplication whose static getInstance returns that same object. For each provider the
 * manifest declares, it then gets a client by authority and checks that the provider object behind
 * it is of the declared class, printing each pair.
 */
package com.talletia.zmail;

import static org.junit.Assert.assertEquals;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.talletia.zmail.security.ProviderApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric creates the manifest's application; this prints it and, for each provider
 * the manifest registers, its authority and the class that answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        assertEquals(ProviderApplication.class, app.getClass());
        assertEquals(app, ProviderApplication.getInstance());
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // PackageInfo.providers is null when the manifest declares no providers, so an empty array
        // stands in and the loop runs zero times.
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            // try-with-resources releases each client. The class check depends on the provider
            // running in this process, because getLocalContentProvider hands back the provider
            // object itself.
            try (ContentProviderClient client =
                    app.getContentResolver().acquireContentProviderClient(info.authority)) {
                System.out.println("provider: " + info.authority + " -> "
                        + client.getLocalContentProvider().getClass().getName());
                assertEquals(info.name, client.getLocalContentProvider().getClass().getName());
            }
        }
    }
}
