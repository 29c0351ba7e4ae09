/*
 * Holds one task record and converts it between three forms: a database row read through a cursor,
 * ContentValues for writes, and a Parcel for passing between processes. restore() reads a row by
 * fixed column positions that must match CONTENT_PROJECTION, and toContentValues() writes the same
 * fields back under their column names. writeToParcel() and the Task(Parcel) constructor must
 * handle the same fields in the same order. All three paths store dates as epoch milliseconds, and
 * each path treats a missing date differently.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Implementing TaskColumns makes that interface's members available here without qualification,
 * and Parcelable lets a Task be passed through Parcel via CREATOR.
 */
public class Task extends EmailContent implements Parcelable, TaskColumns {
    public static final String TABLE_NAME = "Task";

    public static final String AUTHORITY_TASK = "com.android.exchange.directory.provider";

    public static final String CATAGORY_SPLITE_CHAR = "~";

    /**
     * Built by taking the string form of EmailContent.CONTENT_URI and appending "/task".
     */
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/task");

    public static final int SENSITIVITY_NORMAL = 0;
	public static final int SENSITIVITY_PERSONAL = 1;
	public static final int SENSITIVITY_PRIVATE = 2;	
	public static final int SENSITIVITY_CONFIDENTIAL = 3;	
	
	/**
	 * Both constructors start mImportance at IMPORTANCE_NORMAL.
	 */
	public static final int IMPORTANCE_LOW = 0;
	public static final int IMPORTANCE_NORMAL = 1;
	public static final int IMPORTANCE_HIGH = 2;
	
	/**
	 * Both constructors start mOperation at OPERATION_NORMAL, so a new task carries -1 until one
	 * of the other three values is set.
	 */
	public static final int OPERATION_NORMAL = -1;
    public static final int OPERATION_ADD = 0;
    public static final int OPERATION_UPDATE = 1;
    public static final int OPERATION_DELETE = 2;

	/**
	 * The RECURRENCE_TYPE_* and RECURRENCE_TYPE_SIMPLE_* sets reuse the same numbers with
	 * different meanings, so a stored value can only be read against one of them. For example, 1
	 * is WEEKLY in one set and SIMPLE_DAY in the other. The constructors' default of -1 equals
	 * RECURRENCE_TYPE_ONCE.
	 */
	public static final int RECURRENCE_TYPE_DAILY = 0;
	public static final int RECURRENCE_TYPE_WEEKLY = 1;
	public static final int RECURRENCE_TYPE_MONTHLY = 2;
	public static final int RECURRENCE_TYPE_MONTHLY_NTH_DAY = 3;
	public static final int RECURRENCE_TYPE_YEARLY = 5;
	public static final int RECURRENCE_TYPE_YEARLY_NTH_DAY = 6;
	public static final int RECURRENCE_TYPE_ONCE = -1;	
	public static final int RECURRENCE_TYPE_SIMPLE_DAY = 1;
	public static final int RECURRENCE_TYPE_SIMPLE_WEEK = 2;
	public static final int RECURRENCE_TYPE_SIMPLE_MONTH = 3;
	public static final int RECURRENCE_TYPE_SIMPLE_YEAR = 4;
	public static final int RECURRENCE_TYPE_SIMPLE_ONCE = 0;

	/**
	 * Each day has its own bit, from Sunday = 1 up to Saturday = 64, so days can be ORed into one
	 * mask and tested with AND.
	 */
	public static final int DAY_OF_WEEK_SUNDAY = 1<<0;
	public static final int DAY_OF_WEEK_MONDAY = 1<<1;
	public static final int DAY_OF_WEEK_TUESDAY = 1<<2;
	public static final int DAY_OF_WEEK_WEDNESDAY = 1<<3;
	public static final int DAY_OF_WEEK_THRUSDAY = 1<<4;
	public static final int DAY_OF_WEEK_FRIDAY = 1<<5;
	public static final int DAY_OF_WEEK_SATURDAY = 1<<6;

	/**
	 * WORKDAY is 2|4|8|16|32 = 62 (Monday to Friday), WEEKEND is 1|64 = 65, and WEEKDAY is their
	 * union, 127, which sets all seven day bits.
	 */
	public static final int DAY_OF_WEEK_WORKDAY = DAY_OF_WEEK_MONDAY | DAY_OF_WEEK_TUESDAY | DAY_OF_WEEK_WEDNESDAY | DAY_OF_WEEK_THRUSDAY | DAY_OF_WEEK_FRIDAY;
	public static final int DAY_OF_WEEK_WEEKEND = DAY_OF_WEEK_SUNDAY | DAY_OF_WEEK_SATURDAY;
	public static final int DAY_OF_WEEK_WEEKDAY = DAY_OF_WEEK_WORKDAY | DAY_OF_WEEK_WEEKEND;
	
	/**
	 * These index numbers are not the bit positions of the flags above. Sunday's index is 4 while
	 * its bit is 1<<0, and 1 to 3 are used by the combined groups, so converting between the two
	 * sets needs an explicit mapping.
	 */
	public static final int DAY_OF_WEEK_SUNDAY_INDEX = 4;
	public static final int DAY_OF_WEEK_MONDAY_INDEX = 5;
	public static final int DAY_OF_WEEK_TUESDAY_INDEX = 6;
	public static final int DAY_OF_WEEK_WEDNESDAY_INDEX = 7;
	public static final int DAY_OF_WEEK_THRUSDAY_INDEX = 8;
	public static final int DAY_OF_WEEK_FRIDAY_INDEX = 9;
	public static final int DAY_OF_WEEK_SATURDAY_INDEX = 10;
	public static final int DAY_OF_WEEK_WEEKDAY_INDEX = 1;
	public static final int DAY_OF_WEEK_WEEKEND_INDEX = 3;
	public static final int DAY_OF_WEEK_WORKDAY_INDEX = 2;
	
	public static final int DAY_OF_MONTH_LAST_DAY = 0x80;

    /**
     * Filled by restore(), by Task(Parcel), or directly by callers. The fields carry no
     * validation, so any range rules are left to whoever sets them.
     */
    public long mAccountID;
    public String mServerID;
    public long mFolderID;
    public String mTaskChangeKey;
    public String mOriginalTaskID;
    public String mOriginalTaskChangeKey;
    public String mCatIDs;
    public String mPrimaryCategory;
    public int mOperation;
    public int mDirection;
    public int mStatus;
    public int mRetryCount;
    public String mSubject;
    public String mBody;
    public String mBodyFormat;
    public int mBodySize;
    /**
     * The date fields stay null on a task built with new Task(). After restore() or unparcelling
     * they are never null, because both paths always wrap the stored long in a Date.
     */
    public Date mStartDate;
    public Date mDueDate;
    public Date mCompletedDate;
    public int mCompletePercent;
    public boolean mIsComplete;
    public int mImportance;
    public int mSensitivity;
	public Date mReminderAt;
	public boolean mReminderStatus;
	public int mRecurrenceType;
	public Date mRecurrenceStart;
	public Date mRecurrenceUntil;
	public int mRecurrenceOcurrences;
	public int mRecurrenceInterval;
	public int mRecurrenceDayOfWeek;
	public int mRecurrenceDayOfMonth;
	public int mRecurrenceWeekOfMonth;
	public int mRecurrenceMonthOfYear;
	public int mRecurrenceRegenerate;
	public int mRecurrenceDeadOccur;

	/**
	 * Its first two entries match CONTENT_PROJECTION, so CONTENT_ID_COLUMN (0) and
	 * CONTENT_SERVER_ID_COLUMN (1) index a cursor made with this projection too.
	 */
	public static final String[] CONTENT_SERVER_PROJECTION = {
    	"_id", "serverID",
    };

    /**
     * A cursor made with this projection has isComplete at index 0, not at
     * CONTENT_IS_COMPLETE_COLUMN.
     */
    public static final String[] CONTENT_COMPLETE_PROJECTION = {
    	"isComplete"
    };

	/**
	 * Each index must equal the position of its column name in CONTENT_PROJECTION, because
	 * restore() reads only by these numbers. bodySize (35) and accountId (36) come last, so a new
	 * column should be appended at 37 to keep the others valid.
	 */
	public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_SERVER_ID_COLUMN = 1;
    public static final int CONTENT_FOLDER_ID_COLUMN = 2;
    public static final int CONTENT_TASK_CHANGE_KEY_COLUMN = 3;
    public static final int CONTENT_ORIGINAL_TASK_ID_COLUMN = 4;
    public static final int CONTENT_ORIGINAL_TASK_CHANGE_KEY_COLUMN = 5;
    public static final int CONTENT_CATIDS_COLUMN = 6;
    public static final int CONTENT_PRIMARY_CATEGORY_COLUMN = 7;
    public static final int CONTENT_OPERATION_COLUMN = 8;
    public static final int CONTENT_DIRECTION_COLUMN = 9;
    public static final int CONTENT_STATUS_COLUMN = 10;
    public static final int CONTENT_RETRY_COUNT_COLUMN = 11;
    public static final int CONTENT_SUBJECT_COLUMN = 12;
    public static final int CONTENT_BODY_COLUMN = 13;
    public static final int CONTENT_BODY_FORMAT_COLUMN = 14;
    public static final int CONTENT_START_DATE_COLUMN = 15;
    public static final int CONTENT_DUE_DATE_COLUMN = 16;
    public static final int CONTENT_COMPLETED_DATE_COLUMN = 17;
    public static final int CONTENT_COMPLETE_PERCENT_COLUMN = 18;
    public static final int CONTENT_IS_COMPLETE_COLUMN = 19;
    public static final int CONTENT_IMPORTANCE_COLUMN = 20;
    public static final int CONTENT_SENSITIVITY_COLUMN = 21;
	public static final int CONTENT_REMINDER_AT_COLUMN = 22;
	public static final int CONTENT_REMINDER_STATUS_COLUMN = 23;
	public static final int CONTENT_RECURRENCE_TYPE_COLUMN = 24;
	public static final int CONTENT_RECURRENCE_START_COLUMN = 25;
	public static final int CONTENT_RECURRENCE_UNTIL_COLUMN = 26;
	public static final int CONTENT_RECURRENCE_OCURRENCES_COLUMN = 27;
	public static final int CONTENT_RECURRENCE_INTERVAL_COLUMN = 28;
	public static final int CONTENT_RECURRENCE_DAY_OF_WEEK_COLUMN = 29;
	public static final int CONTENT_RECURRENCE_DAY_OF_MONTH_COLUMN = 30;
	public static final int CONTENT_RECURRENCE_WEEK_OF_MONTH_COLUMN = 31;
	public static final int CONTENT_RECURRENCE_MONTH_OF_YEAR_COLUMN = 32;
	public static final int CONTENT_RECURRENCE_REGENERATE_COLUMN = 33;
	public static final int CONTENT_RECURRENCE_DEAD_OCCUR_COLUMN = 34;
	public static final int CONTENT_BODY_SIZE_COLUMN = 35;
    public static final int CONTENT_ACCOUNT_ID_COLUMN = 36;

    
    /**
     * This list has 37 names, at positions 0 to 36, in the order the CONTENT_*_COLUMN indices
     * expect. Reordering or inserting a name silently shifts what restore() reads into each field.
     */
    public static final String[] CONTENT_PROJECTION = {
        "_id", "serverID", "folderID", "taskChangeKey",
        "originalTaskID", "originalTaskChangeKey", "catIDs", "primaryCategory",
        "operation", "direction", "status", "retryCount",
        "subject", "body", "bodyFormat",
        "startDate", "dueDate",
        "completedDate", "completePercent", "isComplete",
         "importance", "sensitivity",  "reminderAt",
        "reminderStatus", "recurrenceType",
        "recurrenceStart", "recurrenceUntil",
        "recurrenceOcurrences", "recurrenceInterval", 
        "recurrenceDayOfWeek","recurrenceDayOfMonth", 
        "recurrenceWeekOfMonth", "recurrenceMonthOfYear",
        "recurrenceRegenerate", "recurrenceDeadOccur",
        "bodySize", "accountId"
    };

    /**
     * Lets the Parcel framework rebuild a Task; all decoding is done by the Task(Parcel)
     * constructor.
     */
    public static final Creator<Task> CREATOR = new Creator<Task>() {
		public Task createFromParcel(Parcel in) {
			Task obj = null;
			obj = new Task(in);

			return obj;
		}

		public Task[] newArray(int size) {
			return new Task[size];
		}

    };

    /**
     * Every recurrence int starts at -1. toContentValues() always puts these fields, so a task
     * saved without setting them stores -1 in every recurrence column. The date fields are left
     * null.
     */
    public Task(){
    	super();
    	mOperation = OPERATION_NORMAL;
        mBodyFormat = "1";
        mImportance = IMPORTANCE_NORMAL;
        mRecurrenceType = -1;
        mRecurrenceOcurrences = -1;
        mRecurrenceInterval = -1;
        mRecurrenceDayOfWeek = -1;
        mRecurrenceDayOfMonth = -1;
        mRecurrenceWeekOfMonth = -1;
        mRecurrenceMonthOfYear = -1;
        mRecurrenceRegenerate = -1;
        mRecurrenceDeadOccur = -1;
        mAccountID = 0;
    }
    
    /**
     * Sets the same defaults as the no-argument constructor, then reads every field from the
     * parcel in exactly the order writeToParcel() wrote it. Reading one value out of order shifts
     * all the fields after it.
     */
    public Task(Parcel in){
    	super();
    	mOperation = OPERATION_NORMAL;
        mBodyFormat = "1";
        mImportance = IMPORTANCE_NORMAL;
        mRecurrenceType = -1;
        mRecurrenceOcurrences = -1;
        mRecurrenceInterval = -1;
        mRecurrenceDayOfWeek = -1;
        mRecurrenceDayOfMonth = -1;
        mRecurrenceWeekOfMonth = -1;
        mRecurrenceMonthOfYear = -1;
        mRecurrenceRegenerate = -1;
        mRecurrenceDeadOccur = -1;
        mAccountID = 0;
        
        // mId, inherited from EmailContent, comes first because writeToParcel() writes it first.
        mId = in.readLong();
        mServerID = in.readString();
        mFolderID = in.readLong();
        mTaskChangeKey = in.readString();
        mOriginalTaskID = in.readString();
        mOriginalTaskChangeKey = in.readString();
        mCatIDs = in.readString();
        mPrimaryCategory = in.readString();
        mOperation = in.readInt();
        mDirection = in.readInt();
        mStatus = in.readInt();
        mRetryCount= in.readInt();
        mSubject = in.readString();
        mBody = in.readString();
        mBodyFormat = in.readString();
        mBodySize = in.readInt();
        // writeToParcel() sends a null date as 0, so that date returns here as a Date at epoch 0
        // rather than null.
        mStartDate = new Date(in.readLong());
        mDueDate = new Date(in.readLong());
        mCompletedDate = new Date(in.readLong());
        mCompletePercent = in.readInt();
        // Booleans travel as a single byte: 1 means true, and any other value means false.
        mIsComplete = in.readByte() == 1;
        mImportance = in.readInt();
        mSensitivity = in.readInt();
        mReminderAt = new Date(in.readLong());
        mReminderStatus = in.readByte() == 1;
        mRecurrenceType = in.readInt();
        mRecurrenceStart = new Date(in.readLong());
        mRecurrenceUntil = new Date(in.readLong());
        mRecurrenceOcurrences = in.readInt();
        mRecurrenceInterval = in.readInt();
        mRecurrenceDayOfWeek = in.readInt();
        mRecurrenceDayOfMonth = in.readInt();
        mRecurrenceWeekOfMonth = in.readInt();
        mRecurrenceMonthOfYear = in.readInt();
        mRecurrenceRegenerate = in.readInt();
        mRecurrenceDeadOccur = in.readInt();
        mAccountID = in.readLong();
    }


    /**
     * Expects a cursor already positioned on a row queried with CONTENT_PROJECTION, because every
     * read uses the fixed index constants. Every field is overwritten from the row.
     */
    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mServerID = cursor.getString(CONTENT_SERVER_ID_COLUMN);
        mFolderID = cursor.getLong(CONTENT_FOLDER_ID_COLUMN);
        mTaskChangeKey = cursor.getString(CONTENT_TASK_CHANGE_KEY_COLUMN);
        mOriginalTaskID = cursor.getString(CONTENT_ORIGINAL_TASK_ID_COLUMN);
        mOriginalTaskChangeKey = cursor.getString(CONTENT_ORIGINAL_TASK_CHANGE_KEY_COLUMN);
        mCatIDs = cursor.getString(CONTENT_CATIDS_COLUMN);
        mPrimaryCategory = cursor.getString(CONTENT_PRIMARY_CATEGORY_COLUMN);
        mOperation = cursor.getInt(CONTENT_OPERATION_COLUMN);
        mDirection = cursor.getInt(CONTENT_DIRECTION_COLUMN);
        mStatus = cursor.getInt(CONTENT_STATUS_COLUMN);
        mRetryCount= cursor.getInt(CONTENT_RETRY_COUNT_COLUMN);

        mSubject = cursor.getString(CONTENT_SUBJECT_COLUMN);
    	mBody = cursor.getString(CONTENT_BODY_COLUMN);
    	mBodyFormat = cursor.getString(CONTENT_BODY_FORMAT_COLUMN);	
    	// Each date column is wrapped in a new Date even when the stored value is 0, so a restored
    	// task has non-null dates.
    	mStartDate = new Date(cursor.getLong(CONTENT_START_DATE_COLUMN));
    	mDueDate = new Date(cursor.getLong(CONTENT_DUE_DATE_COLUMN));
        mCompletedDate = new Date(cursor.getLong(CONTENT_COMPLETED_DATE_COLUMN));
    	mCompletePercent = cursor.getInt(CONTENT_COMPLETE_PERCENT_COLUMN);
    	// The stored int is compared with 1, so only 1 becomes true.
    	mIsComplete = cursor.getInt(CONTENT_IS_COMPLETE_COLUMN) == 1;
    	mImportance = cursor.getInt(CONTENT_IMPORTANCE_COLUMN);	
    	mSensitivity = cursor.getInt(CONTENT_SENSITIVITY_COLUMN);
		mReminderAt = new Date(cursor.getLong(CONTENT_REMINDER_AT_COLUMN));
    	mReminderStatus = cursor.getInt(CONTENT_REMINDER_STATUS_COLUMN) == 1;
    	mRecurrenceType = cursor.getInt(CONTENT_RECURRENCE_TYPE_COLUMN);
		mRecurrenceStart = new Date(cursor.getLong(CONTENT_RECURRENCE_START_COLUMN));
		mRecurrenceUntil = new Date(cursor.getLong(CONTENT_RECURRENCE_UNTIL_COLUMN));
		mRecurrenceOcurrences = cursor.getInt(CONTENT_RECURRENCE_OCURRENCES_COLUMN);
		mRecurrenceInterval = cursor.getInt(CONTENT_RECURRENCE_INTERVAL_COLUMN);
		mRecurrenceDayOfWeek = cursor.getInt(CONTENT_RECURRENCE_DAY_OF_WEEK_COLUMN);
		mRecurrenceDayOfMonth = cursor.getInt(CONTENT_RECURRENCE_DAY_OF_MONTH_COLUMN);
		mRecurrenceWeekOfMonth = cursor.getInt(CONTENT_RECURRENCE_WEEK_OF_MONTH_COLUMN);
		mRecurrenceMonthOfYear = cursor.getInt(CONTENT_RECURRENCE_MONTH_OF_YEAR_COLUMN);
		mRecurrenceRegenerate = cursor.getInt(CONTENT_RECURRENCE_REGENERATE_COLUMN);
		mRecurrenceDeadOccur = cursor.getInt(CONTENT_RECURRENCE_DEAD_OCCUR_COLUMN);
		mBodySize = cursor.getInt(CONTENT_BODY_SIZE_COLUMN);
		mAccountID = cursor.getLong(CONTENT_ACCOUNT_ID_COLUMN);
    }
    /**
     * mId is not included, so the row id is never part of the values. A null date is skipped
     * instead of written: an update leaves that column unchanged, and an insert leaves it to the
     * table default. All other fields are always put, including null strings.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("serverID", mServerID);
        values.put("folderID", mFolderID);
        values.put("taskChangeKey", mTaskChangeKey);
        values.put("originalTaskID", mOriginalTaskID);
        values.put("originalTaskChangeKey", mOriginalTaskChangeKey);
        values.put("catIDs", mCatIDs);
        values.put("primaryCategory", mPrimaryCategory);
        values.put("operation", mOperation);
        values.put("direction", mDirection);
        values.put("status", mStatus);
        values.put("retryCount", mRetryCount);
        values.put("subject", mSubject);
        values.put("body", mBody);
        values.put("bodyFormat", mBodyFormat);
        if (mStartDate != null) {
            values.put("startDate", mStartDate.getTime());
        }
        if (mDueDate != null) {
            values.put("dueDate", mDueDate.getTime());
        }
        if (mCompletedDate != null) {
            values.put("completedDate", mCompletedDate.getTime());
        }
        values.put("completePercent", mCompletePercent);
        // The boolean is put as a Boolean, which SQLite stores as 1 or 0, the same encoding
        // restore() reads back with == 1.
        values.put("isComplete", mIsComplete);
        values.put("importance", mImportance);
        values.put("sensitivity", mSensitivity);
        if (mReminderAt != null) {
            values.put("reminderAt", mReminderAt.getTime());
        }
        values.put("reminderStatus", mReminderStatus);
        values.put("recurrenceType", mRecurrenceType);
        if (mRecurrenceStart != null) {
            values.put("recurrenceStart", mRecurrenceStart.getTime());
        }
        if (mRecurrenceUntil != null) {
            values.put("recurrenceUntil", mRecurrenceUntil.getTime());
        }
        values.put("recurrenceOcurrences", mRecurrenceOcurrences);
        values.put("recurrenceInterval", mRecurrenceInterval);
        values.put("recurrenceDayOfWeek", mRecurrenceDayOfWeek);
        values.put("recurrenceDayOfMonth", mRecurrenceDayOfMonth);
        values.put("recurrenceWeekOfMonth", mRecurrenceWeekOfMonth);
        values.put("recurrenceMonthOfYear", mRecurrenceMonthOfYear);
        values.put("recurrenceRegenerate", mRecurrenceRegenerate);
        values.put("recurrenceDeadOccur", mRecurrenceDeadOccur);
        values.put("bodySize", mBodySize);
        values.put("accountId", mAccountID);

        return values;
    }
    /**
     * Copies every field, including mId, into a fresh Task. Strings are immutable, so sharing them
     * is harmless, but the Date objects are shared by reference. Calling setTime() on a date in
     * the copy therefore also changes the original.
     */
    public Task lightClone() {
    	Task obj = new Task();
    	obj.mId = mId;
    	obj.mServerID = mServerID;
    	obj.mFolderID = mFolderID;
    	obj.mTaskChangeKey = mTaskChangeKey;
    	obj.mOriginalTaskID = mOriginalTaskID;
    	obj.mOriginalTaskChangeKey = mOriginalTaskChangeKey;
    	obj.mCatIDs = mCatIDs;
    	obj.mPrimaryCategory = mPrimaryCategory;
    	obj.mOperation = mOperation;
    	obj.mDirection = mDirection;
    	obj.mStatus= mStatus;
    	obj.mRetryCount= mRetryCount;

    	obj.mSubject = mSubject;
    	obj.mBody = mBody;
    	obj.mBodyFormat = mBodyFormat;
    	obj.mBodySize = mBodySize;

		obj.mStartDate = mStartDate;
		obj.mDueDate = mDueDate;
		obj.mCompletedDate = mCompletedDate;
		obj.mCompletePercent = mCompletePercent;
		obj.mIsComplete = mIsComplete;
		obj.mImportance = mImportance;	
		obj.mSensitivity = mSensitivity;
		obj.mReminderAt = mReminderAt;
		obj.mReminderStatus = mReminderStatus;
		obj.mRecurrenceType = mRecurrenceType;
		obj.mRecurrenceStart = mRecurrenceStart;
		obj.mRecurrenceUntil = mRecurrenceUntil;
		obj.mRecurrenceOcurrences = mRecurrenceOcurrences;
		obj.mRecurrenceInterval = mRecurrenceInterval;
		obj.mRecurrenceDayOfWeek = mRecurrenceDayOfWeek;
		obj.mRecurrenceDayOfMonth = mRecurrenceDayOfMonth;
		obj.mRecurrenceWeekOfMonth = mRecurrenceWeekOfMonth;
		obj.mRecurrenceMonthOfYear = mRecurrenceMonthOfYear;
		obj.mRecurrenceRegenerate = mRecurrenceRegenerate;
		obj.mRecurrenceDeadOccur = mRecurrenceDeadOccur;
		obj.mAccountID = mAccountID;
		
    	return obj;
    }
    
	/**
	 * Returns 0 because the parcel carries only primitives and strings, with no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in Task(Parcel).

        dest.writeLong(mId);
        dest.writeString(mServerID);
        dest.writeLong(mFolderID);
        dest.writeString(mTaskChangeKey);
        dest.writeString(mOriginalTaskID);
        dest.writeString(mOriginalTaskChangeKey);
        dest.writeString(mCatIDs);
        dest.writeString(mPrimaryCategory);
        dest.writeInt(mOperation);
        dest.writeInt(mDirection);
        dest.writeInt(mStatus);
        dest.writeInt(mRetryCount);
        dest.writeString(mSubject);
        dest.writeString(mBody);
        dest.writeString(mBodyFormat);
        dest.writeInt(mBodySize);
        // A null date is written as 0 so that every field always takes the same number of slots;
        // Task(Parcel) turns that 0 back into Date(0).
        if (mStartDate != null)
            dest.writeLong(mStartDate.getTime());
        else
            dest.writeLong(0);
        if (mDueDate != null)
            dest.writeLong(mDueDate.getTime());
        else
            dest.writeLong(0);
        if (mCompletedDate != null)
            dest.writeLong(mCompletedDate.getTime());
        else
            dest.writeLong(0);
        dest.writeInt(mCompletePercent);
        // true is written as 1 and false as 0, so the reader's == 1 test restores the original
        // value.
        dest.writeByte((byte)(mIsComplete ? 1 : 0));
        dest.writeInt(mImportance);
        dest.writeInt(mSensitivity);	
        if (mReminderAt != null)
            dest.writeLong(mReminderAt.getTime());
        else
            dest.writeLong(0);
        dest.writeByte((byte)(mReminderStatus ? 1 : 0));
        dest.writeInt(mRecurrenceType);
        if (mRecurrenceStart != null)
            dest.writeLong(mRecurrenceStart.getTime());
        else
            dest.writeLong(0);
        if (mRecurrenceUntil != null)
            dest.writeLong(mRecurrenceUntil.getTime());
        else
            dest.writeLong(0);
        dest.writeInt(mRecurrenceOcurrences);
        dest.writeInt(mRecurrenceInterval);
        dest.writeInt(mRecurrenceDayOfWeek);
        dest.writeInt(mRecurrenceDayOfMonth);
        dest.writeInt(mRecurrenceWeekOfMonth);
        dest.writeInt(mRecurrenceMonthOfYear);
        dest.writeInt(mRecurrenceRegenerate);
        dest.writeInt(mRecurrenceDeadOccur);
        // mAccountID is written last, just as the Task(Parcel) constructor reads it last.
        dest.writeLong(mAccountID);
	}
    
}
