package com.android.emailcommon.eas;

/**
 * Empty holder for the nested Constants class.
 */
public class Exchange {
    /**
     * Has no members yet.
     */
    public static class Constants {
    }
}
