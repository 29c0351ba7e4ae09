/*
 * Holds one note row in memory and moves it between three forms: a database row read by restore, a
 * ContentValues map built by toContentValues, and a Parcel written by writeToParcel and read back
 * by the Parcel constructor. The column-index constants, CONTENT_PROJECTION and restore must agree
 * position by position, so a cursor passed to restore must come from a CONTENT_PROJECTION query.
 * mOperation records a pending change (add, update or delete) that NoteAccess queries select on.
 * OPERATION_NORMAL marks a note with nothing pending.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

 public class Note
    extends EmailContent
    implements NoteColumns, Parcelable 
 {
	    public static final String TABLE_NAME = "Note";
	    
	    public static final String CATAGORY_SPLITE_CHAR = "~";
	    
	    /**
	     * These values are stored in the operation column and NoteAccess selects rows by them; for
	     * example, getAddNotes reads rows whose operation is 0 and getDeletedNotes reads rows
	     * whose operation is 2.
	     */
	    public static final int OPERATION_ADD = 0;
	    public static final int OPERATION_UPDATE = 1;
	    public static final int OPERATION_DELETE = 2;
	    
	    /**
	     * Matched by none of getAddNotes, getUpdatedNotes, getDeletedNotes or havaChangedNote, so
	     * a note in this state, including one just built by the default constructor, is left out
	     * of every pending-change query.
	     */
	    public static final int OPERATION_NORMAL = -1;
	    
	    public long mFolderId;
	    /**
	     * getUpdatedNotes and getDeletedNotes skip rows where this is null, and
	     * getClearGarbageNoteOperation deletes null-valued rows that are marked for update or
	     * delete.
	     */
	    public String mServerId;
	    public long mAccountId;
	    public String mMessageClass;
	    public int mOperation;
	    public String mPrimaryCategory;
	    public String mCategories;
	    
	    public String mCategorie;
	    
	    public String mSubject;
	    public String mBody;
	    public String mBodyFormat;
	    public int mBodySize;
	    
	    public long mLastModifiedDate;
	    
	    
	    public Note(){
	    	mOperation = OPERATION_NORMAL;
	    	mBodyFormat = "1";
	    }
	    
	    /**
	     * Copies every persisted field, mId included, into a new Note. String fields are shared by
	     * reference, which is enough because Java strings cannot change.
	     */
	    public Note lightClone()
	    {
	    	Note result = new Note();
	    	result.mId = this.mId;
	    	result.mServerId = this.mServerId;
	    	result.mAccountId = this.mAccountId;
	    	result.mFolderId = this.mFolderId;
	    	result.mMessageClass = this.mMessageClass;
	    	result.mOperation = this.mOperation;
	    	result.mPrimaryCategory = this.mPrimaryCategory;
	    	result.mCategories = this.mCategories;
	    	result.mCategorie = this.mCategorie;
	    	result.mSubject = this.mSubject;
	    	result.mBody = this.mBody;
	    	result.mBodyFormat = this.mBodyFormat;
	    	result.mBodySize = this.mBodySize;
	    	result.mLastModifiedDate = this.mLastModifiedDate;
	    	
	    	return result;
	    }
	    
	    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/note");
	    
	    public static final String AUTHORITY_NOTE = 
	    		"com.android.exchange.note";
	    
	    
	    /**
	     * Each index is the position of its column in CONTENT_PROJECTION, which restore reads by.
	     * Inserting a column into the projection means shifting every index after it.
	     */
	    public static final int CONTENT_ID_COLUMN = 0;
	    public static final int CONTENT_SERVER_ID_COLUMN = 1;
	    public static final int CONTENT_ACCOUNT_ID_COLUMN = 2;
	    public static final int CONTENT_FOLDER_ID_COLUMN = 3;
	    public static final int CONTENT_MESSAGE_CLASS_COLUMN = 4;
	    public static final int CONTENT_OPERATION_COLUMN = 5;
	    public static final int CONTENT_PRIMARY_CATEGORY_COLUMN = 6;
	    public static final int CONTENT_GATEGORIES_COLUMN = 7;
	    public static final int CONTENT_GATEGORIE_COLUMN = 8;
	    public static final int CONTENT_SUBJECT_COLUMN = 9;
	    public static final int CONTENT_BODY_COLUMN = 10;
	    public static final int CONTENT_BODY_FORMAT_COLUMN = 11;
	    public static final int CONTENT_BODY_SIZE_COLUMN = 12;
	    public static final int CONTENT_LAST_MODIFIED_DATE_COLUMN = 13;
	    
	    
	    public static final String[] CONTENT_PROJECTION = {
	        ID, SERVER_ID, ACCOUNT_ID, FOLDER_ID, MESSAGE_CLASS, OPERATION, PRIMARY_CATEGORY, GATEGORIES, GATEGORIE, SUBJECT, BODY, BODY_FORMAT,
	        BODY_SIZE, LAST_MODIFIED_DATE
	    };
	    
	    /**
	     * ID and SERVER_ID sit at positions 0 and 1, as in CONTENT_PROJECTION, so
	     * CONTENT_SERVER_ID_COLUMN reads the server id from either projection.
	     */
	    public static final String[] CONTENT_SERVER_PROJECTION = {
		        ID, SERVER_ID
		    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor. A new field has to
     * go at the same position in both, or every later field is read as the wrong one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mServerId);
        dest.writeLong(mAccountId);
        dest.writeLong(mFolderId);
        dest.writeString(mMessageClass);
        dest.writeInt(mOperation);
        
        dest.writeString(mPrimaryCategory);
        dest.writeString(mCategories);
        
        dest.writeString(mCategorie);
        dest.writeString(mSubject);
        
        dest.writeString(mBody);
        dest.writeString(mBodyFormat);
        dest.writeInt(mBodySize);
        dest.writeLong(mLastModifiedDate);
    }

    /**
     * Reads the fields in writeToParcel's order.
     */
    public Note(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mServerId = in.readString();
        mAccountId = in.readLong();
        mFolderId = in.readLong();
        mMessageClass = in.readString();
        mOperation = in.readInt();
        mPrimaryCategory = in.readString();
        mCategories = in.readString();
        mCategorie = in.readString();
        mSubject = in.readString();
        mBody = in.readString();
        mBodyFormat = in.readString();
        mBodySize = in.readInt();
        mLastModifiedDate = in.readLong();
    }

    /**
     * Parcelable needs this static field to rebuild notes from a Parcel; it delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };
	
	/**
	 * The row id is left out, so an insert lets the provider assign one and an update never
	 * rewrites the id. Every other column is written, nulls included.
	 */
	@Override
	public ContentValues toContentValues() {
		 ContentValues values = new ContentValues();
		 values.put(SERVER_ID, mServerId);
		 values.put(ACCOUNT_ID, mAccountId);
		 values.put(FOLDER_ID, mFolderId);
		 values.put(MESSAGE_CLASS, mMessageClass);
		 values.put(OPERATION, mOperation);
		 values.put(PRIMARY_CATEGORY, mPrimaryCategory);
		 values.put(GATEGORIES, mCategories);
		 
		 values.put(GATEGORIE, mCategorie);
		 
		 values.put(SUBJECT, mSubject);
		 
		 values.put(BODY, mBody);
		 values.put(BODY_FORMAT, mBodyFormat);
		 values.put(BODY_SIZE, mBodySize);
		 
		 values.put(LAST_MODIFIED_DATE, mLastModifiedDate);
		 
		 return values;
	}

	/**
	 * Reads by fixed index, so the cursor must come from a CONTENT_PROJECTION query;
	 * CONTENT_SERVER_PROJECTION lacks most of these columns.
	 */
	@Override
	public void restore(Cursor cursor) {
		mId = cursor.getLong(CONTENT_ID_COLUMN);
        mServerId = cursor.getString(CONTENT_SERVER_ID_COLUMN);
        mAccountId = cursor.getLong(CONTENT_ACCOUNT_ID_COLUMN);
        mFolderId = cursor.getLong(CONTENT_FOLDER_ID_COLUMN);
        mMessageClass = cursor.getString(CONTENT_MESSAGE_CLASS_COLUMN);
        mOperation = cursor.getInt(CONTENT_OPERATION_COLUMN);
        mPrimaryCategory = cursor.getString(CONTENT_PRIMARY_CATEGORY_COLUMN);
        mCategories = cursor.getString(CONTENT_GATEGORIES_COLUMN);
        
        mCategorie = cursor.getString(CONTENT_GATEGORIE_COLUMN);
        
        mSubject = cursor.getString(CONTENT_SUBJECT_COLUMN);
        
        mBody = cursor.getString(CONTENT_BODY_COLUMN);
        mBodyFormat = cursor.getString(CONTENT_BODY_FORMAT_COLUMN);
        mBodySize = cursor.getInt(CONTENT_BODY_SIZE_COLUMN);
        
        mLastModifiedDate = cursor.getLong(CONTENT_LAST_MODIFIED_DATE_COLUMN);
	}


}
