/*
 * Maps one row of the Mailbox table to public fields and back: restoreMailboxOfType looks a row up
 * by account and type through restoreFirst, restore fills the fields from a cursor laid out like
 * CONTENT_PROJECTION, and toContentValues turns the fields into values for the provider.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A folder of an account, known to the server by mServerId.
 */
public final class Mailbox extends EmailContent {
    public static final String TABLE_NAME = "Mailbox";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/mailbox");

    public static final int TYPE_OUTBOX = 4;
    public static final int TYPE_CALENDAR = 65;

    public String mDisplayName;
    public String mServerId;
    public long mAccountKey;
    public int mType;

    /**
     * restore reads these columns by position, so the order here must stay id, displayName,
     * serverId, accountKey, type.
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
        RECORD_ID, "displayName", "serverId", "accountKey", "type"
    };

    public Mailbox() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * The account's first mailbox of this type, or null.
     */
    public static Mailbox restoreMailboxOfType(Context context, long accountId, int type) {
        // The two strings bind to the two ? placeholders in order, account id first.
        return restoreFirst(context, Mailbox.class, CONTENT_URI, CONTENT_PROJECTION,
                "accountKey=? and type=?",
                new String[] { String.valueOf(accountId), String.valueOf(type) });
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        mId = c.getLong(0);
        mDisplayName = c.getString(1);
        mServerId = c.getString(2);
        mAccountKey = c.getLong(3);
        mType = c.getInt(4);
    }

    @Override
    public ContentValues toContentValues() {
        // The row id is not put, so it is neither written on insert nor changed on update.
        ContentValues values = new ContentValues();
        values.put("displayName", mDisplayName);
        values.put("serverId", mServerId);
        values.put("accountKey", mAccountKey);
        values.put("type", mType);
        return values;
    }
}
