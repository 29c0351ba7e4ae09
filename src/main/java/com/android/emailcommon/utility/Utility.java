package com.android.emailcommon.utility;

import android.content.Context;
import android.os.SystemProperties;

import com.android.emailcommon.storage.IStorage;
import com.android.emailcommon.storage.StorageFactory;

import java.util.Random;

/**
 * Helpers shared by the mail library and the Exchange side.
 */
public class Utility {
    /**
     * The system property that names this device's build target, e.g. EMAIL_STORAGE_STANDARD.
     */
    public static final String BUILD_TARGET_PROPERTY = "persist.email.build_target";

    public static final String ZTE_P810D02_Telstra = "P810D02_Telstra";

    private static final Random sRandom = new Random();

    /**
     * A new, unique Message-ID header value.
     */
    public static String generateMessageId() {
        return "<" + System.currentTimeMillis() + "." + Long.toHexString(sRandom.nextLong())
                + "@localhost>";
    }

    /**
     * True when this device's build target is one of the given names.
     */
    public static boolean testTargetCopy(String... targets) {
        String target = SystemProperties.get(BUILD_TARGET_PROPERTY, "");
        for (String name : targets) {
            if (name.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The virtual storage folder of this device's storage, or null.
     */
    public static String getICSVirtualStorageDirectory(Context context) {
        IStorage storage = StorageFactory.CreatStorage(context);
        return storage == null ? null : storage.getICSVirtualStorageDirectory();
    }
}
