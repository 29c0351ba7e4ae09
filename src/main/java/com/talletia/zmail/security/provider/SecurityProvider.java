/*
 * Serves two SQLite tables and two folders of files under one authority. Every entry point first
 * turns the URI into a match code, whose value then picks the table, whether one row is meant, or
 * which folder holds the file. Row URIs narrow the caller's selection by id, table URIs use it as
 * given, and file URIs are opened through openFile and removed through delete.
 */
package com.talletia.zmail.security.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.talletia.zmail.security.ColumnsContent;
import com.talletia.zmail.security.ColumnsContent.AccountAndCertificateColumns;
import com.talletia.zmail.security.ColumnsContent.CertificateColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The security provider: the Certificate and AccountAndCertificate tables on SQLite, and the
 * certificate (cert/name) and private key (privatekey/name) files.
 */
public class SecurityProvider extends ContentProvider {
    private static final String DATABASE_NAME = "Security.db";

    /**
     * Codes are laid out for arithmetic: code / 2 indexes TABLES and PATHS, an odd code means one
     * row by id, and from CERT_FILE on code - CERT_FILE indexes FOLDERS.
     */
    private static final int CERTIFICATE = 0;
    private static final int CERTIFICATE_ID = 1;
    private static final int ACCOUNT_AND_CERTIFICATE = 2;
    private static final int ACCOUNT_AND_CERTIFICATE_ID = 3;
    private static final int CERT_FILE = 4;
    private static final int PRIVATE_KEY_FILE = 5;

    /**
     * Indexed by match code / 2, so this order must follow the code pairs above.
     */
    private static final String[] TABLES = {
        CertificateAccess.TABLE_NAME, AccountAndCertificateAccess.TABLE_NAME
    };
    /**
     * Also indexed by code / 2; insert builds the new row's URI from these, so they must equal the
     * matcher's paths.
     */
    private static final String[] PATHS = { "certificate", "account_and_certificate" };
    /** The folders, under the app's files, of the cert and privatekey files. */
    private static final String[] FOLDERS = { "cert", "privatekey" };

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // '#' matches one numeric segment, the row id; '*' matches one segment of any text, the
        // file name.
        String authority = CertificateAccess.AUTHORITY;
        sURIMatcher.addURI(authority, PATHS[0], CERTIFICATE);
        sURIMatcher.addURI(authority, PATHS[0] + "/#", CERTIFICATE_ID);
        sURIMatcher.addURI(authority, PATHS[1], ACCOUNT_AND_CERTIFICATE);
        sURIMatcher.addURI(authority, PATHS[1] + "/#", ACCOUNT_AND_CERTIFICATE_ID);
        sURIMatcher.addURI(authority, FOLDERS[0] + "/*", CERT_FILE);
        sURIMatcher.addURI(authority, FOLDERS[1] + "/*", PRIVATE_KEY_FILE);
    }

    private SQLiteOpenHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1: onCreate runs once, when the database file does not exist yet.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Certificate rows: the validity bounds and the default flag are integers, every other
            // column is text.
            db.execSQL("create table " + TABLES[0] + " (" + ColumnsContent.RECORD_ID
                    + " integer primary key autoincrement, " + CertificateColumns.ADDRESS
                    + " text, " + CertificateColumns.VALIDATE_BEGIN + " integer, "
                    + CertificateColumns.VALIDATE_END + " integer, " + CertificateColumns.SUBJECT
                    + " text, " + CertificateColumns.VERSION + " text, "
                    + CertificateColumns.SERTIAL_ID + " text, " + CertificateColumns.KEY
                    + " text, " + CertificateColumns.PASSWORD + " text, "
                    + CertificateColumns.SIGNTURE_ALGORITHM + " text, " + CertificateColumns.FILE
                    + " text, " + CertificateColumns.NAME + " text, "
                    + CertificateColumns.PRIVATE_KEY + " text, " + CertificateColumns.ISSUER
                    + " text, " + CertificateColumns.PRIVATE_KEY_ALGORITHM + " text, "
                    + CertificateColumns.DEFAULT + " integer)");
            db.execSQL("create table " + TABLES[1] + " (" + ColumnsContent.RECORD_ID
                    + " integer primary key autoincrement, " + AccountAndCertificateColumns.ACCOUNT_ID
                    + " integer, " + AccountAndCertificateColumns.CERT_ID + " integer, "
                    + AccountAndCertificateColumns.IS_SIGNATURE + " integer, "
                    + AccountAndCertificateColumns.IS_ENCRYPTION + " integer, "
                    + AccountAndCertificateColumns.CONTENT_SIGNATURE_ALGORITHM + " integer, "
                    + AccountAndCertificateColumns.CONTENT_ENCRYPTION_ALGORITHM + " integer, "
                    + AccountAndCertificateColumns.DEFAULT_SIGNATURE + " integer, "
                    + AccountAndCertificateColumns.DEFAULT_ENCRYPTION + " integer, "
                    + AccountAndCertificateColumns.DEFAULT_CLEAR_SIGNATURE + " integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Any unmatched URI ends here as IllegalArgumentException, so no caller gets NO_MATCH (-1) and
     * indexes an array with it.
     */
    private static int match(Uri uri) {
        int match = sURIMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** The file a cert or privatekey URI names. */
    private File file(Uri uri, int match) {
        // CERT_FILE gives FOLDERS[0] (cert), PRIVATE_KEY_FILE gives FOLDERS[1] (privatekey); the
        // URI's last segment is the file name.
        File folder = new File(getContext().getFilesDir(), FOLDERS[match - CERT_FILE]);
        // Makes the folder on first use; when it already exists this does nothing, and the result
        // is ignored.
        folder.mkdirs();
        return new File(folder, uri.getLastPathSegment());
    }

    /** The selection narrowed to the row the URI names, if it names one. */
    private static String where(int match, String selection) {
        // Even codes mean the whole table, so the selection is kept; for certificate/7 with
        // selection address=?, concatenateWhere joins it and the id test with AND, id test last.
        return match % 2 == 0 ? selection
                : DatabaseUtils.concatenateWhere(selection, ColumnsContent.RECORD_ID + "=?");
    }

    /** The arguments of where(): the selection's, then the row id. */
    private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        // The id goes last, matching the id test's place; for certificate/7 and args [a] this
        // gives [a, "7"], and null args give ["7"].
        return match % 2 == 0 ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[] { uri.getLastPathSegment() });
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        // No grouping or having; codes 0 and 1 read Certificate, codes 2 and 3
        // AccountAndCertificate.
        return mHelper.getReadableDatabase().query(TABLES[match / 2], projection,
                where(match, selection), whereArgs(match, uri, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        // Only whole-table URIs take new rows; a row or file URI is refused.
        if (match != CERTIFICATE && match != ACCOUNT_AND_CERTIFICATE) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // SQLiteDatabase.insert answers -1 on failure, which becomes a null URI.
        long id = mHelper.getWritableDatabase().insert(TABLES[match / 2], null, values);
        // A new certificate row 12 answers CONTENT_URI_BASE/certificate/12.
        return id < 0 ? null : ContentUris.withAppendedId(
                Uri.parse(CertificateAccess.CONTENT_URI_BASE + "/" + PATHS[match / 2]), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        // Files change only through openFile, so file URIs are refused here.
        if (match >= CERT_FILE) {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        return mHelper.getWritableDatabase().update(TABLES[match / 2], values,
                where(match, selection), whereArgs(match, uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match >= CERT_FILE) {
            // 1 when the file was removed, 0 when it was absent or could not be deleted; the
            // selection is not used.
            return file(uri, match).delete() ? 1 : 0;
        }
        return mHelper.getWritableDatabase().delete(TABLES[match / 2],
                where(match, selection), whereArgs(match, uri, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = match(uri);
        if (match < CERT_FILE) {
            throw new FileNotFoundException("No file at " + uri);
        }
        // parseMode turns a mode such as r or rw into open flags; a file that cannot be opened
        // that way raises FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri, match), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        // Row 7 of certificate gives vnd.android.cursor.item/ plus the Certificate table name, the
        // whole table the dir form; files are plain bytes.
        return match >= CERT_FILE ? "application/octet-stream"
                : (match % 2 == 1 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                        + TABLES[match / 2];
    }
}
