/*
 * Serves every record type from one SQLite database whose tables are all listed in TABLES. The
 * static block registers two URI codes per table. query, update and delete each resolve a URI
 * through match, table, where and whereArgs, so a row URI becomes an "_id=?" filter and a
 * policyItem/key_accountId URI becomes a key-and-account filter, either one added to the caller's
 * selection. insert accepts only table URIs and returns the new row's URI. applyBatch runs the
 * standard per-operation calls inside one database transaction.
 */
package com.android.emailcommon.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The email content provider: one SQLite table a record type, each at content://AUTHORITY/path
 * and content://AUTHORITY/path/id. policyItem/key_accountId addresses one account's policy item.
 */
public class EmailProvider extends ContentProvider {
    private static final String DATABASE_NAME = "EmailProvider.db";
    /**
     * onCreate builds the tables in TABLES only when the database file is new; raising this number
     * makes the helper call onUpgrade on existing files instead.
     */
    private static final int DATABASE_VERSION = 1;

    /** Each table: its URI path, its name and its columns after _id. */
    private static final String[][] TABLES = {
        { "note", Note.TABLE_NAME, NoteColumns.SERVER_ID + " text, "
            + NoteColumns.ACCOUNT_ID + " integer, " + NoteColumns.FOLDER_ID + " integer, "
            + NoteColumns.MESSAGE_CLASS + " text, " + NoteColumns.OPERATION + " integer, "
            + NoteColumns.PRIMARY_CATEGORY + " text, " + NoteColumns.GATEGORIES + " text, "
            + NoteColumns.GATEGORIE + " text, " + NoteColumns.SUBJECT + " text, "
            + NoteColumns.BODY + " text, " + NoteColumns.BODY_FORMAT + " text, "
            + NoteColumns.BODY_SIZE + " integer, " + NoteColumns.LAST_MODIFIED_DATE + " integer" },
        { "task", Task.TABLE_NAME, TaskColumns.SERVER_ID + " text, "
            + TaskColumns.FOLDER_ID + " integer, " + TaskColumns.TASK_CHANGE_KEY + " text, "
            + TaskColumns.ORIGINAL_TASK_ID + " text, " + TaskColumns.ORIGINAL_TASK_CHANGE_KEY
            + " text, " + TaskColumns.CATIDS + " text, " + TaskColumns.PRIMARY_CATEGORY + " text, "
            + TaskColumns.OPERATION + " integer, " + TaskColumns.DIRECTION + " integer, "
            + TaskColumns.STATUS + " integer, " + TaskColumns.RETRY_COUNT + " integer, "
            + TaskColumns.SUBJECT + " text, " + TaskColumns.BODY + " text, "
            + TaskColumns.BODY_FORMAT + " text, " + TaskColumns.START_DATE + " integer, "
            + TaskColumns.DUE_DATE + " integer, " + TaskColumns.COMPLETED_DATE + " integer, "
            + TaskColumns.COMPLETE_PERCENT + " integer, " + TaskColumns.IS_COMPLETE + " integer, "
            + TaskColumns.IMPORTANCE + " integer, " + TaskColumns.SENSITIVITY + " integer, "
            + TaskColumns.REMINDER_AT + " integer, " + TaskColumns.REMINDER_STATUS + " integer, "
            + TaskColumns.RECURRENCE_TYPE + " integer, " + TaskColumns.RECURRENCE_START
            + " integer, " + TaskColumns.RECURRENCE_UNTIL + " integer, "
            + TaskColumns.RECURRENCE_OCURRENCES + " integer, " + TaskColumns.RECURRENCE_INTERVAL
            + " integer, " + TaskColumns.RECURRENCE_DAY_OF_WEEK + " integer, "
            + TaskColumns.RECURRENCE_DAY_OF_MONTH + " integer, "
            + TaskColumns.RECURRENCE_WEEK_OF_MONTH + " integer, "
            + TaskColumns.RECURRENCE_MONTH_OF_YEAR + " integer, "
            + TaskColumns.RECURRENCE_REGENERATE + " integer, " + TaskColumns.RECURRENCE_DEAD_OCCUR
            + " integer, " + TaskColumns.BODY_SIZE + " integer, " + TaskColumns.ACCOUNT_ID
            + " integer" },
        { "out_of_office", OutOfOfficeSetting.TABLE_NAME, OutOfOfficeColumns.ACCOUNT_ID
            + " integer, " + OutOfOfficeColumns.STATUS + " integer, "
            + OutOfOfficeColumns.START_TIME + " integer, " + OutOfOfficeColumns.END_TIME
            + " integer, " + OutOfOfficeColumns.APPLIES_TO_INTERNAL_ENABLE + " integer, "
            + OutOfOfficeColumns.APPLIES_TO_INTERNAL_BODY + " text, "
            + OutOfOfficeColumns.APPLIES_TO_INTERNAL_BODY_TYPE + " text, "
            + OutOfOfficeColumns.APPLIES_TO_EXTERNAL_KNOWN_ENABLE + " integer, "
            + OutOfOfficeColumns.APPLIES_TO_EXTERNAL_KNOWN_BODY + " text, "
            + OutOfOfficeColumns.APPLIES_TO_EXTERNAL_KNOWN_BODY_TYPE + " text, "
            + OutOfOfficeColumns.APPLIES_TO_EXTERNAL_UNKNOWN_ENABLE + " integer, "
            + OutOfOfficeColumns.APPLIES_TO_EXTERNAL_UNKNOWN_BODY + " text, "
            + OutOfOfficeColumns.APPLIES_TO_EXTERNAL_UNKNOWN_BODY_TYPE + " text" },
        { "policyItem", PolicyItem.TABLE_NAME, PolicyColumnsEx.KEY + " text, "
            + PolicyColumnsEx.VALUE + " text, " + PolicyColumnsEx.ACCOUNT_ID + " integer" },
        { "blacklist", BlackList.TABLE_NAME, BlackListColumns.BlackList_DisplayName + " text, "
            + BlackListColumns.BlackList_Adress + " text" },
        { "friendmailbox", "FriendMailbox", EmailContent.FriendMailboxColumns.DISPLAY_NAME
            + " text, " + EmailContent.FriendMailboxColumns.FROM_ADDRESS + " text" },
        { "peakschedule", "PeakSchedule", EmailContent.PeakScheduleColumns.ACCOUNT_KEY
            + " integer, " + EmailContent.PeakScheduleColumns.PEAK_SYNC_INTERVAL + " integer, "
            + EmailContent.PeakScheduleColumns.OFF_PEAK_SYNC_INTERVAL + " integer, "
            + EmailContent.PeakScheduleColumns.PEAK_DAY + " text, "
            + EmailContent.PeakScheduleColumns.START_TIME + " integer, "
            + EmailContent.PeakScheduleColumns.END_TIME + " integer" },
        { "signaturetemplate", "SignatureTemplate",
            EmailContent.SignatureTemplateColumns.TEMPLATE_TYPE + " integer, "
            + EmailContent.SignatureTemplateColumns.EXTRA_SIGNATURE + " text, "
            + EmailContent.SignatureTemplateColumns.ACCOUNT_KEY + " integer, "
            + EmailContent.SignatureTemplateColumns.IS_DEFAULT + " integer" },
        { "account", Account.TABLE_NAME, "displayName text, emailAddress text, flags integer, "
            + "ringtoneUri text" },
        { "mailbox", Mailbox.TABLE_NAME, "displayName text, serverId text, accountKey integer, "
            + "type integer" },
        { "message", EmailContent.Message.TABLE_NAME, "messageId text, accountKey integer, "
            + "mailboxKey integer, flagLoaded integer, fromList text, toList text, subject text, "
            + "meetingInfo text, textContent text, htmlContent text" },
        { "attachment", EmailContent.Attachment.TABLE_NAME, "fileName text, mimeType text, "
            + "size integer, contentId text, contentUri text, flags integer, content_bytes blob" },
    };

    /** Codes: 2 * table index for the table, one more for a row of it; odd past them all for policyItem/key_accountId. */
    private static final int POLICY_ITEM_OF_ACCOUNT = 1001;

    /**
     * NO_MATCH is -1 for the root, and match() treats any negative code as an unknown URI.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            // For example TABLES[10] is message, so "message" gets 20 and "message/42" gets 21;
            // the highest code is 23, for attachment rows.
            sURIMatcher.addURI(EmailContent.AUTHORITY, TABLES[i][0], 2 * i);
            sURIMatcher.addURI(EmailContent.AUTHORITY, TABLES[i][0] + "/#", 2 * i + 1);
        }
        // whereArgs splits this single segment at its last underscore, so it must contain one.
        sURIMatcher.addURI(EmailContent.AUTHORITY, "policyItem/*", POLICY_ITEM_OF_ACCOUNT);
    }

    private SQLiteOpenHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String[] table : TABLES) {
                // Every table gets an autoincrement _id primary key ahead of its listed columns,
                // e.g. "create table Account (_id integer primary key autoincrement, displayName
                // text, ...)".
                db.execSQL("create table " + table[1] + " (" + EmailContent.RECORD_ID
                        + " integer primary key autoincrement, " + table[2] + ")");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // The helper opens nothing yet; the database is created or opened on the first
        // getReadableDatabase or getWritableDatabase call.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** The matched code, or an IllegalArgumentException for a URI this provider has not. */
    private static int match(Uri uri) {
        int match = sURIMatcher.match(uri);
        // UriMatcher returns NO_MATCH, which is -1, for any URI not registered, including those of
        // other authorities.
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(int match) {
        // Both codes of a table map to the same index: 20/2 and 21/2 are both 10, the message
        // table. 1001 is checked first because 1001/2 would run past the end of TABLES.
        return match == POLICY_ITEM_OF_ACCOUNT ? PolicyItem.TABLE_NAME : TABLES[match / 2][1];
    }

    /** The selection narrowed to the row or item the URI names, if it names one. */
    private static String where(Uri uri, int match, String selection) {
        String rowWhere;
        if (match == POLICY_ITEM_OF_ACCOUNT) {
            // There are two placeholders, the key first, in the same order that whereArgs appends
            // its values.
            rowWhere = PolicyColumnsEx.KEY + "=? and " + PolicyColumnsEx.ACCOUNT_ID + "=?";
        } else if (match % 2 == 1) {
            rowWhere = EmailContent.RECORD_ID + "=?";
        } else {
            return selection;
        }
        // concatenateWhere joins the two as "(selection) AND (rowWhere)", or gives just rowWhere
        // when selection is empty, so a caller's filter can only narrow the named row.
        return DatabaseUtils.concatenateWhere(selection, rowWhere);
    }

    /** The arguments of where(): the selection's, then the URI's own values. */
    private static String[] whereArgs(Uri uri, int match, String[] selectionArgs) {
        String[] own;
        // For a row URI the last segment is the id; for a policy item it is key_accountId.
        String last = uri.getLastPathSegment();
        if (match == POLICY_ITEM_OF_ACCOUNT) {
            // Splitting at the last underscore lets the key itself hold underscores: "Some_Key_12"
            // gives the key "Some_Key" and the account "12".
            int split = last.lastIndexOf('_');
            own = new String[] { last.substring(0, split), last.substring(split + 1) };
        } else if (match % 2 == 1) {
            own = new String[] { last };
        } else {
            return selectionArgs;
        }
        // The selection's arguments come first because its placeholders come first in the clause
        // built by where().
        return DatabaseUtils.appendSelectionArgs(selectionArgs, own);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        // Reads from the readable database; the returned cursor stays open for the caller to
        // close.
        return mHelper.getReadableDatabase().query(table(match), projection,
                where(uri, match, selection), whereArgs(uri, match, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        // Odd codes name a row or a policy item rather than a table. Inserting at "message" (code
        // 20) is allowed, while "message/42" (21) and policyItem/key_accountId (1001) are
        // rejected.
        if (match % 2 != 0) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and the null result
        // reports that.
        long id = mHelper.getWritableDatabase().insert(table(match), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(
                Uri.parse(EmailContent.CONTENT_URI + "/" + TABLES[match / 2][0]), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        // Returns the number of rows changed; a row URI whose id is not stored gives 0.
        return mHelper.getWritableDatabase().update(table(match), values,
                where(uri, match, selection), whereArgs(uri, match, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        // Returns the number of rows deleted; with a table URI and a null selection, every row of
        // that table is deleted.
        return mHelper.getWritableDatabase().delete(table(match), where(uri, match, selection),
                whereArgs(uri, match, selectionArgs));
    }

    /** Applies the operations in one transaction: all of them or none. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // super.applyBatch calls this provider's insert, update and delete, which get the same
        // database object from the helper, so they all run inside this transaction.
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            // This is reached only if every operation succeeded; an exception skips it, and
            // endTransaction then rolls all of them back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        // Odd codes, policy items included, are single items. The MIME subtype is the table name,
        // e.g. vnd.android.cursor.item/Message.
        return (match % 2 == 1 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                + table(match);
    }
}
