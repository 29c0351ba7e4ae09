/*
 * Round-trips OutOfOfficeSetting rows through OutOfOfficeAccess and checks the bulk removal of
 * rows by account id. The first test sets every field, reads the row back by row id and by
 * account, updates it, then deletes it. The second saves rows for three account ids and clears
 * every row whose account id is at or above a base value.
 */
package com.android.emailcommon.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OutOfOfficeAccessTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Saves a setting with only its account id set and returns it with mId filled in, so the
     * caller can look it up later.
     */
    private OutOfOfficeSetting save(long accountId) {
        OutOfOfficeSetting oof = new OutOfOfficeSetting();
        oof.mAccountId = accountId;
        return OutOfOfficeAccess.saveOutOfOffice(context, oof);
    }

    @Test
    public void settingRoundTripsWithEveryField() {
        OutOfOfficeSetting oof = new OutOfOfficeSetting();
        oof.mAccountId = 9;
        oof.mStatus = OutOfOfficeSetting.STATUS_TIME_BASED;
        oof.mStartTime = new Date(1000);
        oof.mEndTime = new Date(5000);
        oof.mAppliesToInternalEnable = true;
        oof.mAppliesToInternalBody = "in";
        oof.mAppliesToInternalBodyType = OutOfOfficeSetting.BODY_TYPE_TEXT;
        oof.mAppliesToExternalKnownEnable = false;
        oof.mAppliesToExternalKnownBody = "known";
        oof.mAppliesToExternalKnownBodyType = OutOfOfficeSetting.BODY_TYPE_HTML;
        oof.mAppliesToExternalUnknownEnable = true;
        oof.mAppliesToExternalUnknownBody = "unknown";
        oof.mAppliesToExternalUnknownBodyType = OutOfOfficeSetting.BODY_TYPE_TEXT;
        OutOfOfficeAccess.saveOutOfOffice(context, oof);

        OutOfOfficeSetting back = OutOfOfficeAccess.getOutOfOfficeSetting(context, oof.mId);
        assertEquals(9, back.mAccountId);
        // These assertions pin the stored forms of the constants: STATUS_TIME_BASED reads back as
        // 2, BODY_TYPE_TEXT as "Text" and BODY_TYPE_HTML as "HTML".
        assertEquals(2, back.mStatus);
        assertEquals(1000, back.mStartTime.getTime());
        assertEquals(5000, back.mEndTime.getTime());
        assertTrue(back.mAppliesToInternalEnable);
        assertEquals("in", back.mAppliesToInternalBody);
        assertEquals("Text", back.mAppliesToInternalBodyType);
        // The false value for the known-external flag is checked between two true values, so each
        // enable flag is shown to be stored separately.
        assertFalse(back.mAppliesToExternalKnownEnable);
        assertEquals("known", back.mAppliesToExternalKnownBody);
        assertEquals("HTML", back.mAppliesToExternalKnownBodyType);
        assertTrue(back.mAppliesToExternalUnknownEnable);
        assertEquals("unknown", back.mAppliesToExternalUnknownBody);
        assertEquals("Text", back.mAppliesToExternalUnknownBodyType);
        // A lookup by account finds the row for account 9 and returns null for an account that has
        // no setting.
        assertEquals(oof.mId, OutOfOfficeAccess.getOutOfOfficeSettingByAccountId(context, 9).mId);
        assertNull(OutOfOfficeAccess.getOutOfOfficeSettingByAccountId(context, 10));

        back.mStatus = OutOfOfficeSetting.STATUS_DISABLED;
        // A null start time is expected to come back as a Date at zero rather than null, while the
        // status change to STATUS_DISABLED reads back as 0.
        back.mStartTime = null;
        OutOfOfficeAccess.updateOutOfOffice(context, back);
        OutOfOfficeSetting updated = OutOfOfficeAccess.getOutOfOfficeSetting(context, oof.mId);
        assertEquals(0, updated.mStatus);
        assertEquals(0, updated.mStartTime.getTime());

        // After the delete, a lookup by the same id returns null instead of throwing.
        OutOfOfficeAccess.deleteOutOfOffice(context, oof.mId);
        assertNull(OutOfOfficeAccess.getOutOfOfficeSetting(context, oof.mId));
    }

    @Test
    public void clearTempRemovesOnlyRowsAtOrAboveBase() {
        OutOfOfficeSetting real = save(5);
        // The base value itself is cleared along with any id above it, while account 5 below the
        // base survives.
        OutOfOfficeSetting atBase = save(100000);
        OutOfOfficeSetting above = save(100005);
        OutOfOfficeAccess.clearTempOutOfOffice(context, 100000);
        assertNotNull(OutOfOfficeAccess.getOutOfOfficeSetting(context, real.mId));
        assertNull(OutOfOfficeAccess.getOutOfOfficeSetting(context, atBase.mId));
        assertNull(OutOfOfficeAccess.getOutOfOfficeSetting(context, above.mId));
    }
}
