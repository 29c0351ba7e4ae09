package com.android.emailcommon.utility;

import java.util.Random;

/**
 * Helpers shared by the mail library and the Exchange side.
 */
public class Utility {
    private static final Random sRandom = new Random();

    /**
     * A new, unique Message-ID header value.
     */
    public static String generateMessageId() {
        return "<" + System.currentTimeMillis() + "." + Long.toHexString(sRandom.nextLong())
                + "@localhost>";
    }
}
