/*
 * Maps a row of the Account table to fields and back. restore reads a cursor row in
 * CONTENT_PROJECTION order, and toContentValues builds the columns for an insert or update,
 * without _id. The two static lookups query through EmailContent.restoreFirst and return a filled
 * Account, or null when no row matches.
 */
package com.android.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A mail account: its name, address, notification flags and ringtone.
 */
public final class Account extends EmailContent {
    public static final String TABLE_NAME = "Account";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/account");

    public String mDisplayName;
    public String mEmailAddress;
    public int mFlags;
    public String mRingtoneUri;

    public static final String[] CONTENT_PROJECTION = new String[] {
        RECORD_ID, "displayName", "emailAddress", "flags", "ringtoneUri"
    };

    public Account() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * The stored account with this id, or null.
     */
    public static Account restoreAccountWithId(Context context, long id) {
        // The id goes on the URI rather than into a selection, and the provider turns that last
        // segment into "_id=?".
        return restoreFirst(context, Account.class, ContentUris.withAppendedId(CONTENT_URI, id),
                CONTENT_PROJECTION, null, null);
    }

    /**
     * The first account with this e-mail address, or null.
     */
    public static Account getAccountWithAddress(Context context, String emailAddress) {
        // The match is exact text equality in SQL. With no sort order, which of several matching
        // rows comes first is not fixed.
        return restoreFirst(context, Account.class, CONTENT_URI, CONTENT_PROJECTION,
                "emailAddress=?", new String[] { emailAddress });
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getRingtone() {
        return mRingtoneUri;
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        // Indexes 0 to 4 follow CONTENT_PROJECTION, so a cursor built from another projection
        // would fill the wrong fields.
        mId = c.getLong(0);
        mDisplayName = c.getString(1);
        mEmailAddress = c.getString(2);
        mFlags = c.getInt(3);
        mRingtoneUri = c.getString(4);
    }

    @Override
    public ContentValues toContentValues() {
        // mId is left out, so an insert gets a fresh autoincrement id from the table.
        ContentValues values = new ContentValues();
        values.put("displayName", mDisplayName);
        values.put("emailAddress", mEmailAddress);
        values.put("flags", mFlags);
        values.put("ringtoneUri", mRingtoneUri);
        return values;
    }
}
