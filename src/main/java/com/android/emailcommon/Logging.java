package com.android.emailcommon;

/**
 * Logging switches for the whole app; both are off unless the app turns them on.
 */
public class Logging {
    /** When set, LogHelper also copies messages and stack traces to FileLogger's log file. */
    public static boolean FILE_LOG = false;

    /** When set, LogHelper's DEBUG variants log even where their DEBUG flag is on. */
    public static boolean DEBUG_LIFECYCLE = false;
}
