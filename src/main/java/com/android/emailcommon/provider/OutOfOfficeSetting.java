/*
 * Holds one account's out-of-office reply settings as a row model: a status, a start and end time,
 * and three audiences (internal, known external and unknown external), each with an enable flag, a
 * body and a body type. restore fills the fields from a cursor whose columns follow
 * CONTENT_PROJECTION, and toContentValues turns the fields back into column values for writing.
 * The two mostly mirror each other, but the row id is read and not written, and a missing date is
 * written as 0. The projection order and the CONTENT_*_COLUMN indexes are shared state that must
 * change together.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

/**
 * EAS Out of Office model.
 *
 */
public class OutOfOfficeSetting extends EmailContent implements OutOfOfficeColumns {
    public static final String TABLE_NAME = "OutOfOffice";
    /**
     * Built by appending the out_of_office path to EmailContent.CONTENT_URI.
     */
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/out_of_office");

    /**
     * Codes kept in mStatus and the STATUS column; restore and toContentValues pass the value
     * through without checking it against these.
     */
    public static int STATUS_DISABLED = 0;
    public static int STATUS_GLOBAL = 1;
    public static int STATUS_TIME_BASED = 2;

    /**
     * Labels for the body-type fields; nothing in this class checks that a body type is one of
     * these strings.
     */
    public static String BODY_TYPE_TEXT = "Text";
    public static String BODY_TYPE_HTML = "HTML";

    public long mAccountId;
    public int mStatus;
    /**
     * May be null in memory, but a null time is stored as 0 and comes back as a Date, so null does
     * not survive a round trip.
     */
    public Date mStartTime;
    public Date mEndTime;

    public String mAppliesToInternalBody;
    public String mAppliesToInternalBodyType;
    public boolean mAppliesToInternalEnable;

    public boolean mAppliesToExternalKnownEnable;
    public String mAppliesToExternalKnownBody;
    public String mAppliesToExternalKnownBodyType;

    public boolean mAppliesToExternalUnknownEnable;
    public String mAppliesToExternalUnknownBody;
    public String mAppliesToExternalUnknownBodyType;

    /**
     * The position of each name here fixes the index constants below.
     */
    public static final String[] CONTENT_PROJECTION = {
        OutOfOfficeSetting.ID,
        OutOfOfficeSetting.ACCOUNT_ID,
        OutOfOfficeSetting.STATUS,
        OutOfOfficeSetting.START_TIME,
        OutOfOfficeSetting.END_TIME,
        OutOfOfficeSetting.APPLIES_TO_INTERNAL_ENABLE,
        OutOfOfficeSetting.APPLIES_TO_INTERNAL_BODY,
        OutOfOfficeSetting.APPLIES_TO_INTERNAL_BODY_TYPE,
        OutOfOfficeSetting.APPLIES_TO_EXTERNAL_KNOWN_ENABLE,
        OutOfOfficeSetting.APPLIES_TO_EXTERNAL_KNOWN_BODY,
        OutOfOfficeSetting.APPLIES_TO_EXTERNAL_KNOWN_BODY_TYPE,
        OutOfOfficeSetting.APPLIES_TO_EXTERNAL_UNKNOWN_ENABLE,
        OutOfOfficeSetting.APPLIES_TO_EXTERNAL_UNKNOWN_BODY,
        OutOfOfficeSetting.APPLIES_TO_EXTERNAL_UNKNOWN_BODY_TYPE
    };

    /**
     * Each index must equal its column's position in CONTENT_PROJECTION; for example, STATUS is
     * the third entry, so its index is 2.
     */
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_ACCOUNT_ID_COLUMN = 1;
    public static final int CONTENT_STATUS_COLUMN = 2;
    public static final int CONTENT_START_TIME_COLUMN = 3;
    public static final int CONTENT_END_TIME_COLUMN = 4;
    public static final int CONTENT_APPLIES_TO_INTERNAL_ENABLE_COLUMN = 5;
    public static final int CONTENT_APPLIES_TO_INTERNAL_BODY_COLUMN = 6;
    public static final int CONTENT_APPLIES_TO_INTERNAL_BODY_TYPE_COLUMN = 7;
    public static final int CONTENT_APPLIES_TO_EXTERNAL_KNOWN_ENABLE_COLUMN = 8;
    public static final int CONTENT_APPLIES_TO_EXTERNAL_KNOWN_BODY_COLUMN = 9;
    public static final int CONTENT_APPLIES_TO_EXTERNAL_KNOWN_BODY_TYPE_COLUMN = 10;
    public static final int CONTENT_APPLIES_TO_EXTERNAL_UNKNOWN_ENABLE_COLUMN = 11;
    public static final int CONTENT_APPLIES_TO_EXTERNAL_UNKNOWN_BODY_COLUMN = 12;
    public static final int CONTENT_APPLIES_TO_EXTERNAL_UNKNOWN_BODY_TYPE_COLUMN = 13;

    public OutOfOfficeSetting() {
    }

    @Override
    public void restore(Cursor cursor) {
        // Assumes the cursor is positioned on a row and was queried with CONTENT_PROJECTION, since
        // every read is by fixed index.
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mAccountId = cursor.getLong(CONTENT_ACCOUNT_ID_COLUMN);
        mStatus = cursor.getInt(CONTENT_STATUS_COLUMN);
        // A stored 0, which toContentValues writes for a null time, becomes a Date at the epoch
        // here rather than null.
        mStartTime = new Date(cursor.getLong(CONTENT_START_TIME_COLUMN));
        mEndTime = new Date(cursor.getLong(CONTENT_END_TIME_COLUMN));

        // The flag is true only when the column holds exactly 1; 0 or any other number gives
        // false.
        mAppliesToInternalEnable = (1 == cursor.getInt(CONTENT_APPLIES_TO_INTERNAL_ENABLE_COLUMN));
        mAppliesToInternalBody = cursor.getString(CONTENT_APPLIES_TO_INTERNAL_BODY_COLUMN);
        mAppliesToInternalBodyType = cursor.getString(CONTENT_APPLIES_TO_INTERNAL_BODY_TYPE_COLUMN);

        mAppliesToExternalKnownEnable = (1 == cursor.getInt(CONTENT_APPLIES_TO_EXTERNAL_KNOWN_ENABLE_COLUMN));
        mAppliesToExternalKnownBody = cursor.getString(CONTENT_APPLIES_TO_EXTERNAL_KNOWN_BODY_COLUMN);
        mAppliesToExternalKnownBodyType = cursor.getString(CONTENT_APPLIES_TO_EXTERNAL_KNOWN_BODY_TYPE_COLUMN);

        mAppliesToExternalUnknownEnable = (1 == cursor.getInt(CONTENT_APPLIES_TO_EXTERNAL_UNKNOWN_ENABLE_COLUMN));
        mAppliesToExternalUnknownBody = cursor.getString(CONTENT_APPLIES_TO_EXTERNAL_UNKNOWN_BODY_COLUMN);
        mAppliesToExternalUnknownBodyType = cursor.getString(CONTENT_APPLIES_TO_EXTERNAL_UNKNOWN_BODY_TYPE_COLUMN);
    }

    @Override
    public ContentValues toContentValues() {
        // mId is not put, so the values carry only the data columns and never the row id.
        ContentValues values = new ContentValues();
        values.put (ACCOUNT_ID, mAccountId);
        values.put (STATUS, mStatus);
        // A null start time is written as 0 so the column always gets a number.
        if (null != mStartTime) {
            values.put (START_TIME, mStartTime.getTime());
        } else {
            values.put (START_TIME, Long.valueOf(0));
        }
        if (null != mEndTime) {
            values.put (END_TIME, mEndTime.getTime());
        } else {
            values.put (END_TIME, Long.valueOf(0));
        }

        // The boolean goes in as a Boolean value, and restore reads it back as an integer compared
        // with 1.
        values.put (APPLIES_TO_INTERNAL_ENABLE, mAppliesToInternalEnable);
        // Bodies and body types are put as they are, including null.
        values.put (APPLIES_TO_INTERNAL_BODY, mAppliesToInternalBody);
        values.put (APPLIES_TO_INTERNAL_BODY_TYPE, mAppliesToInternalBodyType);

        values.put (APPLIES_TO_EXTERNAL_KNOWN_ENABLE, mAppliesToExternalKnownEnable);
        values.put (APPLIES_TO_EXTERNAL_KNOWN_BODY, mAppliesToExternalKnownBody);
        values.put (APPLIES_TO_EXTERNAL_KNOWN_BODY_TYPE, mAppliesToExternalKnownBodyType);

        values.put (APPLIES_TO_EXTERNAL_UNKNOWN_ENABLE, mAppliesToExternalUnknownEnable);
        values.put (APPLIES_TO_EXTERNAL_UNKNOWN_BODY, mAppliesToExternalUnknownBody);
        values.put (APPLIES_TO_EXTERNAL_UNKNOWN_BODY_TYPE, mAppliesToExternalUnknownBodyType);

        return values;
    }
}
