/*
 * Holds the column names of the task table, which TaskAccess, TaskController and TaskReminderInfo
 * use to build selections, projections and ContentValues. The strings must match the table columns
 * exactly, since the queries refer to columns only through these names.
 */
package com.android.emailcommon.provider;

public interface TaskColumns {
      
    /**
     * The row id that ContentUris.withAppendedId targets in the per-task update URIs.
     */
    public static final String ID = "_id";

    public static final String DUE_DATE = "dueDate";
    public static final String SUBJECT = "subject";
    public static final String DIRECTION = "direction";
    public static final String TASK_CHANGE_KEY = "taskChangeKey";

    public static final String START_DATE = "startDate";

    public static final String STATUS = "status";
    public static final String IMPORTANCE = "importance";
    public static final String SENSITIVITY = "sensitivity";
    public static final String PRIMARY_CATEGORY = "primaryCategory";
    public static final String COMPLETE_PERCENT = "completePercent";
    /**
     * setTaskCompleted writes this as the text "1" or "0".
     */
    public static final String IS_COMPLETE = "isComplete";

    /**
     * Holds milliseconds since the epoch from Date.getTime.
     */
    public static final String COMPLETED_DATE = "completedDate";

    public static final String REMINDER_STATUS = "reminderStatus";
    /**
     * Compared to the current time in milliseconds when due reminders are chosen.
     */
    public static final String REMINDER_AT = "reminderAt";
    /**
     * A NULL value keeps a row out of the update and delete loaders and lets the garbage delete
     * remove rows with operation 1 or 2.
     */
    public static final String SERVER_ID = "serverID";

    public static final String BODY = "body";
    public static final String BODY_FORMAT = "bodyFormat";
    public static final String BODY_SIZE = "bodySize";

    public static final String CATIDS = "catIDs";


    /**
     * TaskAccess queries the values 0, 1 and 2, and setTaskCompleted sets 1 unless the row is at
     * 0.
     */
    public static final String OPERATION = "operation";
    public static final String ACCOUNT_ID = "accountId";
    public static final String FOLDER_ID = "folderID";
    
	public static final String RETRY_COUNT = "retryCount";
	
	public static final String ORIGINAL_TASK_ID = "originalTaskID";
	public static final String ORIGINAL_TASK_CHANGE_KEY = "originalTaskChangeKey";

    public static final String RECURRENCE_TYPE = "recurrenceType";
    public static final String RECURRENCE_START = "recurrenceStart";
    public static final String RECURRENCE_UNTIL = "recurrenceUntil";
    public static final String RECURRENCE_INTERVAL = "recurrenceInterval";
    public static final String RECURRENCE_OCURRENCES = "recurrenceOcurrences";
    public static final String RECURRENCE_DAY_OF_WEEK = "recurrenceDayOfWeek";
    public static final String RECURRENCE_DAY_OF_MONTH = "recurrenceDayOfMonth";
    public static final String RECURRENCE_WEEK_OF_MONTH = "recurrenceWeekOfMonth";
    public static final String RECURRENCE_MONTH_OF_YEAR = "recurrenceMonthOfYear";
    public static final String RECURRENCE_REGENERATE = "recurrenceRegenerate";
    public static final String RECURRENCE_DEAD_OCCUR = "recurrenceDeadOccur";

}
