/*
 * Holds one row linking an account to a certificate. The row carries flags for signing and
 * encrypting, the chosen content algorithms, and the default signing, encryption and clear-signing
 * choices. The column index constants give each column's position in CONTENT_PROJECTION, so a
 * cursor queried with that projection can be read by index. toContentValues maps the fields back
 * to column names for writing.
 */
package com.talletia.zmail.security;

import android.content.ContentValues;

/**
 * A class describing the account with certificate.
 */
public class AccountAndCertificate extends ColumnsContent implements ColumnsContent.AccountAndCertificateColumns  {
    /**
     * Signature and encryption codes overlap; for example, 0 is SHA1 as a signature code and 3DES
     * as an encryption code. A value therefore only has meaning together with the field that
     * stores it.
     */
    public static int SIGNATURE_ALGORITHM_SHA1 = 0;
    public static int SIGNATURE_ALGORITHM_MD5 = 1;

	public static int ENCRYPTION_ALGORITHM_3DES = 0;
    public static int ENCRYPTION_ALGORITHM_DES = 1;
    public static int ENCRYPTION_ALGORITHM_RC_128 = 2;
    public static int ENCRYPTION_ALGORITHM_RC_64 = 3;
    public static int ENCRYPTION_ALGORITHM_RC_40 = 4;

    public long mAccountID;
    public long mCertID;

    public boolean mIsSignature;
    public boolean mIsEncryption;

    public int mContentSignatureAlgorithm;
    public int mContentEncryptionAlgorithm;

    public boolean mDefaultSignature;

    public boolean mDefaultEncryption;

    public boolean mDefaultClearSignature;

    /**
     * Each index below equals the position of its column in CONTENT_PROJECTION, so the two must
     * change together.
     */
    public static final int CONTENT_ID_COLUMN = 0;

    public static final int CONTENT_ACCOUNT_ID_COLUMN = 1;

    public static final int CONTENT_CERT_ID_COLUMN = 2;

    public static final int CONTENT_IS_SIGNATURE_COLUMN = 3;

    public static final int CONTENT_IS_ENCRYPTION_COLUMN = 4;

    public static final int CONTENT_CONTENT_SIGNATURE_ALGORITHM_COLUMN = 5;

    public static final int CONTENT_CONTENT_ENCRYPTION_ALGORITHM_COLUMN = 6;

    public static final int CONTENT_DEFAULT_SIGNATURE_COLUMN = 7;

    public static final int CONTENT_DEFAULT_ENCRYPTION_COLUMN = 8;

    public static final int CONTENT_DEFAULT_CLEAR_SIGNATURE_COLUMN = 9;

    public static final String[] CONTENT_PROJECTION = new String[] {
            RECORD_ID, AccountAndCertificateColumns.ACCOUNT_ID, AccountAndCertificateColumns.CERT_ID, AccountAndCertificateColumns.IS_SIGNATURE,
            AccountAndCertificateColumns.IS_ENCRYPTION, AccountAndCertificateColumns.CONTENT_SIGNATURE_ALGORITHM,
            AccountAndCertificateColumns.CONTENT_ENCRYPTION_ALGORITHM,
            AccountAndCertificateColumns.DEFAULT_SIGNATURE, AccountAndCertificateColumns.DEFAULT_ENCRYPTION,
            AccountAndCertificateColumns.DEFAULT_CLEAR_SIGNATURE
    };

    @Override
    public ContentValues toContentValues() {
        // The _id column is not written; only the nine data columns are put, keyed by name, so the
        // order of the puts does not matter.
        ContentValues values = new ContentValues();
        values.put(AccountAndCertificateColumns.ACCOUNT_ID, mAccountID);
        values.put(AccountAndCertificateColumns.CERT_ID, mCertID);
        values.put(AccountAndCertificateColumns.CONTENT_ENCRYPTION_ALGORITHM, mContentEncryptionAlgorithm);
        values.put(AccountAndCertificateColumns.CONTENT_SIGNATURE_ALGORITHM, mContentSignatureAlgorithm);
        values.put(AccountAndCertificateColumns.DEFAULT_CLEAR_SIGNATURE, mDefaultClearSignature);
        values.put(AccountAndCertificateColumns.DEFAULT_ENCRYPTION, mDefaultEncryption);
        values.put(AccountAndCertificateColumns.DEFAULT_SIGNATURE, mDefaultSignature);
        values.put(AccountAndCertificateColumns.IS_ENCRYPTION, mIsEncryption);
        values.put(AccountAndCertificateColumns.IS_SIGNATURE, mIsSignature);
        return values;
    }
}
