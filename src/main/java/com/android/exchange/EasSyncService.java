package com.android.exchange;

import com.android.emailcommon.utility.LogHelper;

/**
 * The ActiveSync service of one account; here it keeps the account's user log.
 */
public class EasSyncService {
    private static final String TAG = "EasSyncService";

    /** Logs the strings joined as one line. */
    public void userLog(String... strings) {
        // No separators are added, so userLog("a", "b") logs "ab".
        StringBuilder sb = new StringBuilder();
        for (String string : strings) {
            sb.append(string);
        }
        LogHelper.i(TAG, sb.toString());
    }
}
