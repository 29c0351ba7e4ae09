/*
 * Names the columns of the note table. Note uses them as ContentValues keys and in its
 * projections, and NoteAccess and NoteController put them into SQL selections, so renaming one
 * affects all of these.
 */
package com.android.emailcommon.provider;

public interface NoteColumns {
	  public static final String ID = "_id";
	  public static final String SERVER_ID = "serverID";
	  public static final String ACCOUNT_ID = "accountId";
	  public static final String FOLDER_ID = "folderID";
	  
	  public static final String MESSAGE_CLASS = "MessageClass";
	  public static final String OPERATION = "operation";
	  
	  public static final String PRIMARY_CATEGORY = "primaryCategory";
	  public static final String GATEGORIES = "Categories";
	  
	  public static final String GATEGORIE = "Category";
	  
	  public static final String SUBJECT = "Subject";
	  
	  public static final String BODY = "body";
	  public static final String BODY_FORMAT = "bodyFormat";
	  public static final String BODY_SIZE = "bodySize";
	  
	  public static final String LAST_MODIFIED_DATE = "LastModifiedDate";
}
