package com.talletia.zmail.security;

import android.app.Application;
import android.os.Environment;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * The application the manifest names; getInstance answers the running instance.
 */
public class ProviderApplication extends Application {
    public static final String TAG = "ZMailSecurity";

    /** Certificate files are kept under this URI of the security provider, by file name. */
    public static final String CERT_FILE_PATH_URI =
            "content://com.talletia.zmail.security.provider/cert/";

    /** Private key files are kept under this URI of the security provider, by file name. */
    public static final String CERT_PRIVATE_KEY_FILE_PATH_URI =
            "content://com.talletia.zmail.security.provider/privatekey/";

    /** Mail files larger than this many bytes are read through a SharedFileInputStream. */
    public static final long LARGE_MIME_FILE = 1024 * 1024;

    /** The folder on external storage that certificates are exported to; set at start. */
    public static String EXPORT_CERT_FILE_PATH = null;

    /**
     * Written only in onCreate and read through getInstance.
     */
    private static ProviderApplication sInstance = null;

    public static ProviderApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first, so getInstance is non-null for the rest of the process once startup
        // reaches this point.
        sInstance = this;
        // The path is worked out once for each process start.
        EXPORT_CERT_FILE_PATH = Environment.getExternalStorageDirectory() + "/ZMail/Certificates";
        // The S/MIME code names the "BC" provider; add it unless the platform already has it.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            // addProvider appends at the lowest preference, so the provider is reached by asking
            // for "BC" by name.
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
