/*
 * Carries the few task fields needed to show a reminder, filled from a cursor built with its own
 * CONTENT_PROJECTION.
 */
package com.android.emailcommon.provider;

import android.database.Cursor;

import java.util.Date;

public class TaskReminderInfo {

    public long mId;

    public String mServerID;

    public Date mReminderAt;

    public long mFolderID;

    public String mSubject;

    public long mAccountId;

    /**
     * Reads by fixed index, so the cursor must use CONTENT_PROJECTION in its declared order.
     */
    public void restore(Cursor cursor) {

        mId = cursor.getLong(CONTENT_ID_COLUMN);

        mServerID = cursor.getString(CONTENT_SERVER_ID_COLUMN);

        mFolderID = cursor.getLong(CONTENT_FOLDER_ID_COLUMN);

        // The stored milliseconds become a Date; a NULL column reads as 0, the epoch.
        mReminderAt = new Date(cursor.getLong(CONTENT_REMINDER_AT_COLUMN));

        mSubject = cursor.getString(CONTENT_SUBJECT_COLUMN);

        mAccountId = cursor.getLong(CONTENT_ACCOUNT_ID_COLUMN);

    }

    /**
     * Each index below must stay equal to its column's position in CONTENT_PROJECTION.
     */
    public static final int CONTENT_ID_COLUMN = 0;

    public static final int CONTENT_SERVER_ID_COLUMN = 1;

    public static final int CONTENT_FOLDER_ID_COLUMN = 2;

    public static final int CONTENT_SUBJECT_COLUMN = 3;

    public static final int CONTENT_REMINDER_AT_COLUMN = 4;

    public static final int CONTENT_ACCOUNT_ID_COLUMN = 5;

    public static final String[] CONTENT_PROJECTION = new String[] {
        TaskColumns.ID, TaskColumns.SERVER_ID, TaskColumns.FOLDER_ID, TaskColumns.SUBJECT,
        TaskColumns.REMINDER_AT, TaskColumns.ACCOUNT_ID
    };
}
