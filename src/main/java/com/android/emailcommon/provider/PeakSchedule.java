/*
 * Holds an account's peak-time sync settings: peak and off-peak sync intervals, a start and end
 * time, and the peak days. It moves these between the provider, a Cursor and a Parcel. The days
 * live in two forms, mPeakDays as a list of integers and mPeakDay as a "|"-joined string. Saving
 * to ContentValues or a Parcel first rebuilds the string from the list, and reading from a Cursor
 * or Parcel rebuilds the list from the string, so the list is the form callers edit.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class PeakSchedule extends EmailContent implements Parcelable, EmailContent.PeakScheduleColumns {
    public static final Uri CONTENT_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/peakschedule");

    public long mAccountKey;
    public int mPeakSyncInterval;
    public int mOffPeakSyncInterval;
    public String mPeakDay;
    public long mStartTime;
    public long mEndTime;
    /**
     * The list form of mPeakDay; the two are kept in step by toContentValues(), restore() and the
     * parcel.
     */
    public ArrayList <Integer> mPeakDays = new ArrayList<Integer>();

    private  static class ElapsedTime {
        /**
         * HOUR works out to 3600 and DAY to 86400. These are instance fields, so reading them
         * needs an ElapsedTime object.
         */
        private long MINUTE = 60;
        private long HOUR = MINUTE * 60;
        private long DAY = HOUR * 24;
        private long MILLIES = 1000;
    }

    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "account_key", "peak_sync_interval", "off_peak_sync_interval", "peak_day", "start_time", "end_time"
    };

    /**
     * no-arg constructor.
     */
    public PeakSchedule() {
        mBaseUri = CONTENT_URI;
    }

    public PeakSchedule(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mAccountKey = in.readLong();
        mPeakSyncInterval = in.readInt();
        mOffPeakSyncInterval = in.readInt();
        mPeakDay = in.readString();
        mStartTime = in.readLong();
        mEndTime = in.readLong();
        // mPeakDays is rebuilt from the parcelled string.
        dayToDays();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The string is rebuilt from the list first, so any mPeakDay set directly is overwritten
        // by the contents of mPeakDays.
        daysToDay();
        values.put("account_key", mAccountKey);
        values.put("peak_sync_interval", mPeakSyncInterval);
        values.put("off_peak_sync_interval", mOffPeakSyncInterval);
        values.put("peak_day", mPeakDay);
        values.put("start_time", mStartTime);
        values.put("end_time", mEndTime);
        return values;
    }

    // Joins mPeakDays into the "|"-separated mPeakDay string
    private void daysToDay() {
        // For example, [1, 3, 5] becomes "1|3|5", and an empty list becomes an empty string.
        mPeakDay = TextUtils.join("|", mPeakDays.toArray());
    }

    // Splits the "|"-separated mPeakDay string into mPeakDays
    private void dayToDays() {
        // Clearing first stops repeated restores from appending duplicates to the list.
        mPeakDays.clear();
        // Empty tokens are skipped, so "1||3" gives [1, 3] and an empty string gives an empty
        // list. A token that is not an integer throws NumberFormatException.
        StringTokenizer stok = new StringTokenizer(mPeakDay, "|");
        while (stok.hasMoreTokens())
        mPeakDays.add(Integer.parseInt(stok.nextToken()));
    }

    public static final Parcelable.Creator<PeakSchedule> CREATOR
    = new Parcelable.Creator<PeakSchedule>() {
        @Override
        public PeakSchedule createFromParcel(Parcel source) {
            return new PeakSchedule(source);
        }

        @Override
        public PeakSchedule[] newArray(int size) {
            return new PeakSchedule[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list goes into the parcel as the string, as toContentValues() stores it.
        daysToDay();
        // Field order must match PeakSchedule(Parcel): id, account, the two intervals, day string,
        // start, end.
        dest.writeLong(mId);
        dest.writeLong(mAccountKey);
        dest.writeInt(mPeakSyncInterval);
        dest.writeInt(mOffPeakSyncInterval);
        dest.writeString(mPeakDay);
        dest.writeLong(mStartTime);
        dest.writeLong(mEndTime);
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        mId = c.getLong(0);
        mAccountKey = c.getLong(1);
        mPeakSyncInterval = c.getInt(2);
        mOffPeakSyncInterval = c.getInt(3);
        mPeakDay = c.getString(4);
        mStartTime = c.getLong(5);
        mEndTime = c.getLong(6);
        dayToDays();
    }
}
