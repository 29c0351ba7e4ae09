/*
 * Models one key/value policy entry tied to an account, kept as a database row and also passed
 * through a Parcel. restore reads a cursor laid out by CONTENT_PROJECTION, and toContentValues
 * writes the key, value and account id. writeToParcel and the Parcel constructor use the same
 * field order: id, key, value, then account id. Both restore and the Parcel constructor set
 * mBaseUri to CONTENT_URI.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Generic policy item.
 *
 */
public class PolicyItem extends EmailContent implements PolicyColumnsEx, Parcelable {
    public final static String TABLE_NAME = "PolicyItem";

    public String mKey;
    public String mValue;
    public long mAccountId;

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/policyItem");

    /**
     * Order must match the CONTENT_*_COLUMN indexes below.
     */
    public static final String[] CONTENT_PROJECTION = {
        ID,
        KEY,
        VALUE,
        ACCOUNT_ID,
    };

    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_KEY_COLUMN = 1;
    public static final int CONTENT_VALUE_COLUMN = 2;
    public static final int CONTENT_ACCOUNT_ID_COLUMN = 3;

    public PolicyItem() {
    }

    @Override
    public void restore(Cursor cursor) {
        // Points mBaseUri at this table's URI, as the Parcel constructor does as well.
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mKey = cursor.getString(CONTENT_KEY_COLUMN);
        mValue = cursor.getString(CONTENT_VALUE_COLUMN);
        mAccountId = cursor.getLong(CONTENT_ACCOUNT_ID_COLUMN);
    }

    @Override
    public ContentValues toContentValues() {
        // The row id is left out; only the key, the value and the account id are written.
        ContentValues values = new ContentValues();
        values.put (KEY, mKey);
        values.put (VALUE, mValue);
        values.put (ACCOUNT_ID, mAccountId);

        return values;
    }

    /**
     * For Parcelable support
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * For Parcelable support
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in PolicyItem(Parcel); swapping two of them would
        // load the key into mValue, for example.
        dest.writeLong(mId);
        dest.writeString(mKey);
        dest.writeString(mValue);
        dest.writeLong(mAccountId);
    }

    /**
     * For Parcelable support
     */
    public PolicyItem(Parcel in) {
        // Reads the fields back in the same order writeToParcel wrote them.
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mKey = in.readString();
        mValue = in.readString();
        mAccountId = in.readLong();
    }

    /**
     * Parcel uses this to rebuild items; newArray returns an array of the given size holding
     * nulls.
     */
    public static final Parcelable.Creator<PolicyItem> CREATOR = new Parcelable.Creator<PolicyItem>() {
        @Override
        public PolicyItem createFromParcel(Parcel in) {
            return new PolicyItem(in);
        }

        @Override
        public PolicyItem[] newArray(int size) {
            return new PolicyItem[size];
        }
    };

}
