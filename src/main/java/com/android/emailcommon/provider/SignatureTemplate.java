/*
 * Maps a signature template row (its type, extra signature text, owning account and default flag)
 * between the email provider, a Cursor and a Parcel. restore() reads columns by their positions in
 * CONTENT_PROJECTION, and toContentValues() writes every column except _id. The private parcel
 * constructor, reached only through CREATOR, reads fields in the order writeToParcel() writes
 * them. Equality compares all five stored fields.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

public final class SignatureTemplate extends EmailContent implements Parcelable,
        EmailContent.SignatureTemplateColumns {
    public static final Uri CONTENT_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/signaturetemplate");
    public static final Uri ACCOUNT_ID_URI = Uri.parse(EmailContent.CONTENT_URI + "/signaturetemplate"
            + "/account");
    public int mTemplateType;
    public String mExtraSignature;
    public long mAccountKey;
    public boolean mIsDefault;
    public static final String[] CONTENT_PROJECTION = new String[] {
            "_id", "templateType", "extraSignature", "accountKey", "isDefault"
    };

    public SignatureTemplate() {
        mBaseUri = CONTENT_URI;
    }

    private SignatureTemplate(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mTemplateType = in.readInt();
        mExtraSignature = in.readString();
        mAccountKey = in.readLong();
        // The default flag travels as an int: any nonzero value reads back as true, and
        // writeToParcel() writes 1 or 0.
        mIsDefault = in.readInt() == 0 ? false : true;
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        mId = c.getLong(0);
        mTemplateType = c.getInt(1);
        mExtraSignature = c.getString(2);
        mAccountKey = c.getLong(3);
        // The isDefault column is read as an int, with zero meaning false and any other value
        // meaning true.
        mIsDefault = c.getInt(4) == 0 ? false : true;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("templateType", mTemplateType);
        values.put("extraSignature", mExtraSignature);
        values.put("accountKey", mAccountKey);
        values.put("isDefault", mIsDefault);

        return values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(91);
        sb.append(mTemplateType);
        sb.append(":(");
        sb.append(mExtraSignature);
        sb.append(")]");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object objectThat) {
        if (this == objectThat) {
            return true;
        }
        if (!(objectThat instanceof SignatureTemplate)) {
            return false;
        }
        final SignatureTemplate that = (SignatureTemplate) objectThat;
        // Objects.equal treats two null signature texts as equal, so a null signature does not
        // throw here.
        return Objects.equal(mExtraSignature, that.mExtraSignature)
                && mId == that.mId
                && mTemplateType == that.mTemplateType
                && mAccountKey == that.mAccountKey
                && mIsDefault == that.mIsDefault;
    }

    @Override
    public int hashCode() {
        // The signature text is left out of the hash. This stays consistent with equals(), since
        // equal templates still share every hashed field, but templates that differ only in text
        // collide.
        return Objects.hashCode(mId, mTemplateType, mAccountKey, mIsDefault);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match SignatureTemplate(Parcel): id, type, signature, account, default
        // flag.
        dest.writeLong(mId);
        dest.writeInt(mTemplateType);
        dest.writeString(mExtraSignature);
        dest.writeLong(mAccountKey);
        dest.writeInt(mIsDefault == false ? 0 : 1);
    }

    public static final Parcelable.Creator<SignatureTemplate> CREATOR =
            new Parcelable.Creator<SignatureTemplate>() {

                @Override
                public SignatureTemplate createFromParcel(Parcel in) {

                    return new SignatureTemplate(in);
                }

                @Override
                public SignatureTemplate[] newArray(int size) {

                    return new SignatureTemplate[size];
                }

            };

}
