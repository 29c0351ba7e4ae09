/*
 * Base for the records of the email content provider. Each subclass pairs a CONTENT_URI with a
 * CONTENT_PROJECTION, reads a cursor row with restore and writes its columns with toContentValues.
 * The static helpers query through the ContentResolver, build records by reflection with
 * getContent, and close each cursor before returning. mId stays NOT_SAVED until it is set from a
 * stored row. The nested column interfaces supply column names for tables that have no record
 * class here.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Base of every record stored by the email content provider under CONTENT_URI. A record that is
 * not stored yet has the id NOT_SAVED.
 */
public abstract class EmailContent {
    public static final String AUTHORITY = "com.android.email.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final String RECORD_ID = "_id";
    public static final String[] ID_PROJECTION = new String[] { RECORD_ID };

    /**
     * SQLite autoincrement ids start at 1, so -1 never matches a stored row.
     */
    public static final long NOT_SAVED = -1;

    /**
     * Each subclass sets this to its own CONTENT_URI in its constructor and again in restore.
     */
    public Uri mBaseUri;
    public long mId = NOT_SAVED;

    public abstract void restore(Cursor cursor);

    public abstract ContentValues toContentValues();

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    /**
     * A new record of the class, filled from the cursor's current row.
     */
    public static <T extends EmailContent> T getContent(Cursor cursor, Class<T> klass) {
        try {
            // newInstance needs an accessible no-argument constructor; Account, Message and
            // Attachment each have a public one.
            T content = klass.newInstance();
            // The cursor must already be on a row and carry the subclass's CONTENT_PROJECTION
            // columns in order, since restore reads them by index.
            content.restore(cursor);
            return content;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The number of rows at uri that match the selection.
     */
    public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        // ID_PROJECTION asks only for _id, since only the row count is used.
        Cursor c = context.getContentResolver().query(uri, ID_PROJECTION, selection,
                selectionArgs, null);
        try {
            return c.getCount();
        } finally {
            // The cursor is closed in finally, so it is released even if getCount throws.
            c.close();
        }
    }

    /**
     * The first row at uri that matches the selection, or null.
     */
    static <T extends EmailContent> T restoreFirst(Context context, Class<T> klass, Uri uri,
            String[] projection, String selection, String[] selectionArgs) {
        Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                null);
        try {
            // moveToFirst returns false on an empty result, which gives null; only the first row
            // is ever read.
            return c.moveToFirst() ? getContent(c, klass) : null;
        } finally {
            // The cursor is closed whether restore succeeds or throws.
            c.close();
        }
    }

    /**
     * Column names for the FriendMailbox table; EmailProvider's TABLES uses them to create it.
     */
    public interface FriendMailboxColumns {
        public static final String DISPLAY_NAME = "displayName";
        public static final String FROM_ADDRESS = "fromAddress";
    }

    /**
     * Column names for the PeakSchedule table, used in EmailProvider's TABLES.
     */
    public interface PeakScheduleColumns {
        public static final String ACCOUNT_KEY = "account_key";
        public static final String PEAK_SYNC_INTERVAL = "peak_sync_interval";
        public static final String OFF_PEAK_SYNC_INTERVAL = "off_peak_sync_interval";
        public static final String PEAK_DAY = "peak_day";
        public static final String START_TIME = "start_time";
        public static final String END_TIME = "end_time";
    }

    /**
     * Column names for the SignatureTemplate table, used in EmailProvider's TABLES.
     */
    public interface SignatureTemplateColumns {
        public static final String TEMPLATE_TYPE = "templateType";
        public static final String EXTRA_SIGNATURE = "extraSignature";
        public static final String ACCOUNT_KEY = "accountKey";
        public static final String IS_DEFAULT = "isDefault";
    }

    /**
     * A mail message; its text and HTML bodies are stored with it.
     */
    public static final class Message extends EmailContent {
        public static final String TABLE_NAME = "Message";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/message");

        public static final int FLAG_LOADED_COMPLETE = 1;

        public String mMessageId;
        public long mAccountKey;
        public long mMailboxKey;
        public int mFlagLoaded;
        public String mFrom;
        public String mTo;
        public String mSubject;
        public String mMeetingInfo;
        public String mText;
        public String mHtml;

        /**
         * Order matters: restore reads by these positions, so index 0 is _id and index 10 is
         * htmlContent.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
            RECORD_ID, "messageId", "accountKey", "mailboxKey", "flagLoaded", "fromList",
            "toList", "subject", "meetingInfo", "textContent", "htmlContent"
        };

        public Message() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(0);
            mMessageId = c.getString(1);
            mAccountKey = c.getLong(2);
            mMailboxKey = c.getLong(3);
            mFlagLoaded = c.getInt(4);
            mFrom = c.getString(5);
            mTo = c.getString(6);
            mSubject = c.getString(7);
            mMeetingInfo = c.getString(8);
            mText = c.getString(9);
            mHtml = c.getString(10);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            // The keys must match the column names of EmailProvider's message table; _id is
            // omitted, so an insert gets a new id.
            values.put("messageId", mMessageId);
            values.put("accountKey", mAccountKey);
            values.put("mailboxKey", mMailboxKey);
            values.put("flagLoaded", mFlagLoaded);
            values.put("fromList", mFrom);
            values.put("toList", mTo);
            values.put("subject", mSubject);
            values.put("meetingInfo", mMeetingInfo);
            values.put("textContent", mText);
            values.put("htmlContent", mHtml);
            return values;
        }
    }

    /**
     * A message's attachment: its bytes are held in mContentBytes or found at mContentUri.
     */
    public static final class Attachment extends EmailContent {
        public static final String TABLE_NAME = "Attachment";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/attachment");

        public String mFileName;
        public String mMimeType;
        public long mSize;
        public String mContentId;
        public String mContentUri;
        public int mFlags;
        public byte[] mContentBytes;

        public static final String[] CONTENT_PROJECTION = new String[] {
            RECORD_ID, "fileName", "mimeType", "size", "contentId", "contentUri", "flags",
            "content_bytes"
        };

        public Attachment() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(0);
            mFileName = c.getString(1);
            mMimeType = c.getString(2);
            mSize = c.getLong(3);
            mContentId = c.getString(4);
            mContentUri = c.getString(5);
            mFlags = c.getInt(6);
            // getBlob gives the raw bytes of content_bytes, or null when the column is null.
            mContentBytes = c.getBlob(7);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("fileName", mFileName);
            values.put("mimeType", mMimeType);
            values.put("size", mSize);
            values.put("contentId", mContentId);
            values.put("contentUri", mContentUri);
            values.put("flags", mFlags);
            values.put("content_bytes", mContentBytes);
            return values;
        }
    }
}
