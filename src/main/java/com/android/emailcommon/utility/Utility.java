package com.android.emailcommon.utility;

import android.content.Context;
import android.os.SystemProperties;
import android.text.Html;

import com.android.emailcommon.storage.IStorage;
import com.android.emailcommon.storage.StorageFactory;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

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
        // The random 64-bit hex part keeps two ids made in the same millisecond apart, e.g.
        // <1290000000000.1a2b3c4d@localhost>.
        return "<" + System.currentTimeMillis() + "." + Long.toHexString(sRandom.nextLong())
                + "@localhost>";
    }

    /**
     * True when one of the given names is among this device's build targets: the property may
     * hold several, separated by commas (e.g. P896A20,EMAIL_STORAGE_STANDARD).
     */
    public static boolean testTargetCopy(String... targets) {
        // A name must equal a comma-separated entry exactly. Spaces around commas are kept, so "
        // X" never matches "X".
        List<String> device =
                Arrays.asList(SystemProperties.get(BUILD_TARGET_PROPERTY, "").split(","));
        for (String name : targets) {
            if (device.contains(name)) {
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
        // A null storage gives null rather than an exception.
        return storage == null ? null : storage.getICSVirtualStorageDirectory();
    }

    /**
     * The time of ActiveSync's UTC date-time text, e.g. 2010-12-31T15:24:08.000Z (the
     * milliseconds may be left out).
     */
    public static long parseEmailDateTimeToMillis(String date) {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() drops the current time's fields, so the milliseconds stay 0 unless the text
        // gives them.
        cal.clear();
        // Fixed offsets: year 0-4, month 5-7 (Calendar months start at 0, hence -1), day 8-10,
        // hour 11-13, minute 14-16, second 17-19. Text shorter than 19 characters throws
        // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1,
                Integer.parseInt(date.substring(8, 10)), Integer.parseInt(date.substring(11, 13)),
                Integer.parseInt(date.substring(14, 16)), Integer.parseInt(date.substring(17, 19)));
        // Only the three digits after the dot are read, so ".000Z" gives 0 ms. Text without them
        // keeps 0.
        if (date.length() >= 23 && date.charAt(19) == '.') {
            cal.set(GregorianCalendar.MILLISECOND, Integer.parseInt(date.substring(20, 23)));
        }
        return cal.getTimeInMillis();
    }

    /**
     * Parses the same way and throws the same exceptions as parseEmailDateTimeToMillis.
     */
    public static Date parseEmailDateTimeToDate(String date) {
        return new Date(parseEmailDateTimeToMillis(date));
    }

    /**
     * The plain text of an HTML body.
     */
    public static String filterHtmlString(String html) {
        // trim() drops the whitespace and line breaks that block tags leave at either end.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
