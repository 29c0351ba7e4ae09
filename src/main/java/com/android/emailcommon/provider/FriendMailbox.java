/*
 * Maps a friend mailbox row, a display name plus a from address, between the email provider, a
 * Cursor and a Parcel. restore() reads columns by their positions in CONTENT_PROJECTION, and
 * toContentValues() writes the two text columns for inserts and updates. The parcel constructor
 * must read fields in the same order that writeToParcel() writes them.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class FriendMailbox extends EmailContent implements Parcelable, EmailContent.FriendMailboxColumns {
    public static final Uri CONTENT_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/friendmailbox");
    public String mDisplayName;
    public String mEmailAddress;
    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "displayName", "fromAddress"
    };

    /**
     * Counts rows whose fromAddress exactly equals the given address; any count above zero means
     * true.
     */
    public static boolean existFriendMailboxWithEmailAddress(Context context, String emailAddress) {
        String where = "fromAddress=?";
        return count(context, CONTENT_URI, where, new String[] { emailAddress }) > 0;
    }

    public FriendMailbox() {
        mBaseUri = CONTENT_URI;
    }

    @Override
    public void restore(Cursor cursor) {
        // Indices 0 to 2 follow CONTENT_PROJECTION, so reordering that array breaks this mapping.
        mId = cursor.getLong(0);
        mBaseUri = CONTENT_URI;
        mDisplayName = cursor.getString(1);
        mEmailAddress = cursor.getString(2);
    }

    @Override
    public ContentValues toContentValues() {
        // The _id is not put here, only the two text columns.
        ContentValues values = new ContentValues();
        values.put("displayName", mDisplayName);
        values.put("fromAddress", mEmailAddress);
        return values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(91);
        if (mDisplayName != null) {
            sb.append(mDisplayName);
        }
        sb.append(':');
        if (mEmailAddress != null) {
            sb.append(mEmailAddress);
        }
        sb.append(']');

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is id, display name, address; FriendMailbox(Parcel) reads them back in that same
        // order.
        dest.writeLong(mId);
        dest.writeString(mDisplayName);
        dest.writeString(mEmailAddress);
    }

    public FriendMailbox(Parcel in) {
        // The base URI is not parcelled, so it is set again here.
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mDisplayName = in.readString();
        mEmailAddress = in.readString();
    }

    public static final Parcelable.Creator<FriendMailbox> CREATOR = new Parcelable.Creator<FriendMailbox>() {
        @Override
        public FriendMailbox createFromParcel(Parcel in) {
            return new FriendMailbox(in);
        }

        @Override
        public FriendMailbox[] newArray(int size) {
            return new FriendMailbox[size];
        }
    };
}
