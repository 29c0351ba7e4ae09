/*
 * Wraps android.util.Log so that a null message is logged as a fixed placeholder text instead of
 * being passed on. When Logging.FILE_LOG is set, the throwable variants and the error variants
 * also copy tag, message and trace to FileLogger, before writing to logcat. Overloads with a
 * trailing DEBUG flag can be silenced: they write to logcat unless DEBUG is true while
 * Logging.DEBUG_LIFECYCLE is false. Every method returns what the Log call returned (bytes
 * written), or 0 when suppressed. getBase64String is separate: it stamps a string with the current
 * date and Base64-encodes it.
 */
package com.android.emailcommon.utility;

import android.util.Base64;
import android.util.Log;

import com.android.emailcommon.Logging;
import com.android.emailcommon.logger.FileLogger;

import java.util.Date;

public class LogHelper {

    /**
     * A null msg is logged at the same level as placeholder text, so callers can pass unchecked
     * strings and still get a line in logcat.
     */
    static public int v(String tag, String msg) {
        if (msg == null) {
            return Log.v(tag, "msg == null");
        }
        return Log.v(tag, msg);
    }

    static public int v(String tag, String msg, Throwable tr) {

        // The file copy is made only when there is a throwable, and it happens before the null-msg
        // check, so a null msg with a trace still reaches FileLogger.
        if (Logging.FILE_LOG && tr != null) {
            FileLogger.log(tag, msg);
            FileLogger.log(tr);
        }

        if (msg == null) {
            return Log.v(tag, "null == msg");
        }
        return Log.v(tag, msg, tr);
    }

    /**
     * The two-argument variants below never write to FileLogger; only the error level does so
     * without a throwable.
     */
    static public int d(String tag, String msg) {
        if (msg == null) {
            return Log.d(tag, "null == msg");
        }
        return Log.d(tag, msg);
    }

    static public int d(String tag, String msg, Throwable tr) {
        if (Logging.FILE_LOG && tr != null) {
            FileLogger.log(tag, msg);
            FileLogger.log(tr);
        }
        if (msg == null) {
            return Log.d(tag, "null == msg");
        }

        return Log.d(tag, msg, tr);
    }

    static public int i(String tag, String msg) {
        if (msg == null) {
            return Log.i(tag, "null == msg");
        }
        return Log.i(tag, msg);
    }

    static public int i(String tag, String msg, Throwable tr) {
        if (Logging.FILE_LOG && tr != null) {
            FileLogger.log(tag, msg);
            FileLogger.log(tr);
        }
        if (msg == null) {
            return Log.i(tag, "null == msg");
        }

        return Log.i(tag, msg, tr);
    }

    static public int w(String tag, String msg) {
        if (msg == null) {
            return Log.w(tag, "null == msg");
        }

        return Log.w(tag, msg);
    }

    static public int w(String tag, String msg, Throwable tr) {
        if (Logging.FILE_LOG && tr != null) {
            FileLogger.log(tag, msg);
            FileLogger.log(tr);
        }
        if (msg == null) {
            return Log.w(tag, "null == msg");
        }

        return Log.w(tag, msg, tr);
    }

    /**
     * With no message argument the throwable is the content: a null tr is logged as placeholder
     * text at warn level, and only a non-null tr goes to the file.
     */
    static public int w(String tag, Throwable tr) {
        if (Logging.FILE_LOG && tr != null) {
            FileLogger.log(tr);
        }
        if (tr == null) {
            return Log.w(tag, "null == msg");
        }

        return Log.w(tag, tr);
    }

    /**
     * At error level the file copy depends only on Logging.FILE_LOG, so every call is written to
     * FileLogger, even one with a null msg.
     */
    static public int e(String tag, String msg) {
        if (Logging.FILE_LOG) {
            FileLogger.log(tag, msg);
        }
        if (msg == null) {
            return Log.e(tag, "null == msg");
        }

        return Log.e(tag, msg);
    }

    static public int e(String tag, String msg, Throwable tr) {
        if (Logging.FILE_LOG && tr != null) {
            FileLogger.log(tag, msg);
            if (null != tr) {
                FileLogger.log(tr);
            }
        }
        if (msg == null) {
            return Log.e(tag, "null == msg");
        }

        return Log.e(tag, msg, tr);
    }

    /**
     * Worked cases: DEBUG false logs; DEBUG true with DEBUG_LIFECYCLE true logs; DEBUG true with
     * DEBUG_LIFECYCLE false writes nothing and returns 0. A null msg skips the flag and is always
     * logged as placeholder text.
     */
    static public int v(String tag, String msg, boolean DEBUG) {
        if (msg == null) {
            return Log.v(tag, "null == msg");
        } else if (!DEBUG) {
            return Log.v(tag, msg);
        } else if (DEBUG && Logging.DEBUG_LIFECYCLE) {
            return Log.v(tag, msg);
        }
        // Reached only in the suppressed case, so 0 tells the caller nothing was written.
        return 0;
    }

    /**
     * The file copy comes before the DEBUG check, so with FILE_LOG on the trace is saved to the
     * file even when logcat output is suppressed.
     */
    static public int v(String tag, String msg, Throwable tr, boolean DEBUG) {
        if (Logging.FILE_LOG && tr != null) {
            FileLogger.log(tag, msg);
            FileLogger.log(tr);
        }
        if (msg == null) {
            return Log.v(tag, "null == msg");
        } else if (!DEBUG) {
            return Log.v(tag, msg, tr);
        } else if (DEBUG && Logging.DEBUG_LIFECYCLE) {
            return Log.v(tag, msg, tr);
        }
        return 0;
    }

    static public int d(String tag, String msg, boolean DEBUG) {
        if (msg == null) {
            return Log.d(tag, "null == msg");
        } else if (!DEBUG) {
            return Log.d(tag, msg);
        } else if (DEBUG && Logging.DEBUG_LIFECYCLE) {
            return Log.d(tag, msg);
        }
        return 0;
    }

    static public int d(String tag, String msg, Throwable tr, boolean DEBUG) {
        if (Logging.FILE_LOG && tr != null) {
            FileLogger.log(tag, msg);
            FileLogger.log(tr);
        }
        if (msg == null) {
            return Log.d(tag, "null == msg");
        } else if (!DEBUG) {
            return Log.d(tag, msg, tr);
        } else if (DEBUG && Logging.DEBUG_LIFECYCLE) {
            return Log.d(tag, msg, tr);
        }
        return 0;
    }

    static public int i(String tag, String msg, boolean DEBUG) {
        if (msg == null) {
            return Log.i(tag, "null == msg");
        } else if (!DEBUG) {
            return Log.i(tag, msg);
        } else if (DEBUG && Logging.DEBUG_LIFECYCLE) {
            return Log.i(tag, msg);
        }
        return 0;
    }

    static public int i(String tag, String msg, Throwable tr, boolean DEBUG) {
        if (Logging.FILE_LOG && tr != null) {
            FileLogger.log(tag, msg);
            FileLogger.log(tr);
        }
        if (msg == null) {
            return Log.i(tag, "null == msg");
        } else if (!DEBUG) {
            return Log.i(tag, msg, tr);
        } else if (DEBUG && Logging.DEBUG_LIFECYCLE) {
            return Log.i(tag, msg, tr);
        }

        return 0;
    }

    static public int w(String tag, String msg, boolean DEBUG) {
        if (msg == null) {
            return Log.w(tag, "null == msg");
        } else if (!DEBUG) {
            return Log.w(tag, msg);
        } else if (DEBUG && Logging.DEBUG_LIFECYCLE) {
            return Log.w(tag, msg);
        }
        return 0;
    }

    static public int w(String tag, String msg, Throwable tr, boolean DEBUG) {
        if (Logging.FILE_LOG && tr != null) {
            FileLogger.log(tag, msg);
            FileLogger.log(tr);
        }
        if (msg == null) {
            return Log.w(tag, "null == msg");
        } else if (!DEBUG) {
            return Log.w(tag, msg, tr);
        } else if (DEBUG && Logging.DEBUG_LIFECYCLE) {
            return Log.w(tag, msg, tr);
        }
        return 0;
    }

    /**
     * Same suppression rule as the other DEBUG overloads, with tr in place of msg for the null
     * check.
     */
    static public int w(String tag, Throwable tr, boolean DEBUG) {
        if (Logging.FILE_LOG && tr != null) {
            FileLogger.log(tr);
        }
        if (tr == null) {
            return Log.w(tag, "null == msg");
        } else if (!DEBUG) {
            return Log.w(tag, tr);
        } else if (DEBUG && Logging.DEBUG_LIFECYCLE) {
            return Log.w(tag, tr);
        }
        return 0;
    }

    /**
     * Error output reaches FileLogger on every call when FILE_LOG is set, whatever DEBUG is.
     */
    static public int e(String tag, String msg, boolean DEBUG) {
        if (Logging.FILE_LOG) {
            FileLogger.log(tag, msg);
        }
        if (msg == null) {
            return Log.e(tag, "null == msg");
        } else if (!DEBUG) {
            return Log.e(tag, msg);
        } else if (DEBUG && Logging.DEBUG_LIFECYCLE) {
            return Log.e(tag, msg);
        }
        return 0;
    }

    /**
     * A null tr is passed to Log.e unchanged.
     */
    static public int e(String tag, String msg, Throwable tr, boolean DEBUG) {
        // Unlike the non-error throwable variants, the message is written to the file even when tr
        // is null; the trace is added only if present.
        if (Logging.FILE_LOG) {
            FileLogger.log(tag, msg);
            if (null != tr) {
                FileLogger.log(tr);
            }
        }
        if (msg == null) {
            return Log.e(tag, "null == msg");
        } else if (!DEBUG) {
            return Log.e(tag, msg, tr);
        } else if (DEBUG && Logging.DEBUG_LIFECYCLE) {
            return Log.e(tag, msg, tr);
        }
        return 0;
    }

    /**
     * Example: "abc" becomes the current Date.toString() followed by "---->abc", then encoded, so
     * the same input gives different output from one call to the next.
     */
    public static String getBase64String(String asciiSource) {
        Date now = new Date();
        String date = now.toString();
        String result = date + "---->" + asciiSource;
        // getBytes uses the platform default charset; NO_WRAP keeps the encoded text on one line
        // with no trailing newline.
        return Base64.encodeToString(result.getBytes(), Base64.NO_WRAP);
    }

}
