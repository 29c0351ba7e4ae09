/*
 * Reads and writes task rows through the content resolver at Task.CONTENT_URI, as static helpers
 * with no state of their own. Every query builds a SQL selection from TaskColumns names, then
 * copies rows into Task or TaskReminderInfo objects or reads one column directly, and closes the
 * cursor in a finally block. Rows are sorted for sync by the integer in the operation column: 0 is
 * read by getAddTasks, 1 by getUpdatedTasks and 2 by getDeletedTasks. saveTask needs an unsaved
 * task and fills its mId, which updateTask then needs, so a task is inserted once and updated
 * after that.
 */
package com.android.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("UnusedDeclaration")
public class TaskAccess {

    /**
     * Returns the row whose _id equals taskID, or null when there is none; only the first row is
     * read.
     */
    public static Task getTask(Context context, long taskID) {

        String where = TaskColumns.ID + "=" + Long.toString(taskID);

        Cursor c = null;
        Task theTask = null;
        try {
            c = context.getContentResolver().query(Task.CONTENT_URI,
                    Task.CONTENT_PROJECTION, where, null, null);
            if (c.moveToNext()) {
                theTask = new Task();
                theTask.restore(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return theTask;
    }

    public static Task getTask(Context context, String serverId,
            long mAccountID) {

        // The server id is bound as a selection argument, while the account id is joined into the
        // text.
        String where = TaskColumns.SERVER_ID + "=?";
        where += " and " + TaskColumns.ACCOUNT_ID + "="
                + Long.toString(mAccountID);

        Cursor c = null;
        Task theTask = null;
        try {
            // String.valueOf on a null serverId gives the text "null", so it matches only rows
            // holding that text, never rows where the column is NULL.
            c = context.getContentResolver().query(Task.CONTENT_URI,
                    Task.CONTENT_PROJECTION, where,
                    new String[] { String.valueOf(serverId) }, null);
            if (c.moveToNext()) {
                theTask = new Task();
                theTask.restore(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return theTask;
    }

    /**
     * Returns -1 when no row has this id; otherwise the first column of
     * CONTENT_COMPLETE_PROJECTION, which TaskController reads as complete when it is above 0.
     */
    public static int getTaskCompleteStatus(Context context,
            long taskID) {

        String where = TaskColumns.ID + "=" + Long.toString(taskID);

        Cursor c = null;
        int isCompleteStatus = -1;
        try {
            c = context.getContentResolver().query(Task.CONTENT_URI,
                    Task.CONTENT_COMPLETE_PROJECTION, where, null, null);
            if (c.moveToFirst()) {
                isCompleteStatus = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return isCompleteStatus;
    }

    public static Task saveTask(Context context, Task task) {

        // Only a task that has not been saved yet may be inserted.
        if (task.isSaved()) {
            throw new UnsupportedOperationException();
        }

        Uri res = context.getContentResolver().insert(Task.CONTENT_URI,
                task.toContentValues());
        // The new row id is taken from the second path segment of the returned URI, so a result
        // path of /x/42 sets mId to 42 on the same object that is returned.
        task.mId = Long.parseLong(res.getPathSegments().get(1));

        return task;
    }

    public static Task updateTask(Context context, Task task) {

        // The update URI is built from mId, so the task must already have one from saveTask or
        // restore.
        if (!task.isSaved()) {
            throw new UnsupportedOperationException();
        }

        ContentValues cv = task.toContentValues();
        Uri uri = ContentUris.withAppendedId(Task.CONTENT_URI, task.mId);

        context.getContentResolver().update(uri, cv, null, null);

        return task;
    }

    /**
     * Deletes the local row at once, with no operation marker left for the delete loader to find.
     */
    public static void deleteTask(Context context, long TaskID) {
        context.getContentResolver().delete(Task.CONTENT_URI,
                TaskColumns.ID + "=" + String.valueOf(TaskID), null);
    }

    /**
     * Removes every row in the folder, whatever its operation value.
     */
    public static void clearTaskFolder(Context context, long folderID) {
        context.getContentResolver().delete(Task.CONTENT_URI,
                TaskColumns.FOLDER_ID + "=" + String.valueOf(folderID), null);
    }

    public static ArrayList<Task> getAddTasks(Context context) {

        ArrayList<Task> tasks = new ArrayList<Task>();

        // Rows with operation 0, whether or not they have a server id.
        String where = TaskColumns.OPERATION + "="
                + String.valueOf(0);

        Cursor c = null;
        Task theTask = null;
        try {
            c = context.getContentResolver().query(Task.CONTENT_URI,
                    Task.CONTENT_PROJECTION, where, null, null);
            while (c.moveToNext()) {
                theTask = new Task();
                theTask.restore(c);
                tasks.add(theTask);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return tasks;
    }

    public static ArrayList<Task> getUpdatedTasks(Context context) {

        ArrayList<Task> tasks = new ArrayList<Task>();

        // Operation 1 rows that still lack a server id are skipped here and are removed by
        // TaskController.getClearGarbageTaskOperation.
        String where = TaskColumns.OPERATION + "="
                + String.valueOf(1) + " and not("
                + TaskColumns.SERVER_ID + " is null)";

        Cursor c = null;
        Task theTask = null;
        try {
            c = context.getContentResolver().query(Task.CONTENT_URI,
                    Task.CONTENT_PROJECTION, where, null, null);
            while (c.moveToNext()) {
                theTask = new Task();
                theTask.restore(c);
                tasks.add(theTask);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return tasks;
    }

    public static ArrayList<String> getDeletedTasks(Context context) {

        ArrayList<String> taskIDs = new ArrayList<String>();

        // Returns server ids, not Task objects, because a deleted row only needs its server id to
        // be named.
        String where = TaskColumns.OPERATION + "="
                + String.valueOf(2) + " and not("
                + TaskColumns.SERVER_ID + " is null)";

        Cursor c = null;
        try {
            c = context.getContentResolver().query(Task.CONTENT_URI,
                    Task.CONTENT_SERVER_PROJECTION, where, null, null);
            while (c.moveToNext()) {
                // Reads the second column of CONTENT_SERVER_PROJECTION.
                String serverID = c.getString(1);
                taskIDs.add(serverID);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return taskIDs;
    }

    /**
     * Writes only the operation column and leaves every other field as it is.
     */
    public static void setTaskOperation(Context context, long taskID,
            int operation) {
        ContentValues cv = new ContentValues();
        cv.put(TaskColumns.OPERATION, operation);
        Uri uri = ContentUris.withAppendedId(Task.CONTENT_URI, taskID);
        context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Marks the task as updated (operation 1) so that it is picked up by getUpdatedTasks; a
     * pending add (operation 0) stays an add and goes to the server complete. The completed date
     * is stamped with the current time even when the task is being un-completed.
     */
    public static void setTaskCompleted(Context context, long taskID,
            boolean complete) {
        ContentValues cv = new ContentValues();
        cv.put(TaskColumns.OPERATION, 1);

        if (complete) {
            // The flag is stored as the text "1" or "0", not as an integer.
            cv.put(TaskColumns.IS_COMPLETE, "1");
        } else {
            cv.put(TaskColumns.IS_COMPLETE, "0");
        }

        cv.put(TaskColumns.COMPLETED_DATE, (new Date()).getTime());

        Uri uri = ContentUris.withAppendedId(Task.CONTENT_URI, taskID);
        // The first update skips rows whose operation is 0, so if it changes nothing the fields
        // are written again without OPERATION; a missing id also reaches this second update, which
        // then changes nothing as well.
        if (context.getContentResolver().update(uri, cv, TaskColumns.OPERATION + "<>?",
                new String[] { "0" }) == 0) {
            cv.remove(TaskColumns.OPERATION);
            context.getContentResolver().update(uri, cv, null, null);
        }
    }

    /**
     * True when at least one row has operation 0, 1 or 2; only the first match is looked at.
     */
    public static boolean havaChangedTask(Context context) {

        boolean ret = false;

        String where = TaskColumns.OPERATION + "="
                + String.valueOf(0) + " or "
                + TaskColumns.OPERATION + "="
                + String.valueOf(1) + " or "
                + TaskColumns.OPERATION + "="
                + String.valueOf(2);

        Cursor c = null;
        try {
            c = context.getContentResolver().query(Task.CONTENT_URI,
                    Task.CONTENT_PROJECTION, where, null, null);
            ret = c.moveToFirst();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    public static int getCurrentAccountTaskCount(Context context, long mAccountID) {

        int count = 0;

        // Counts the account's rows that do not have operation 2; returns 0 when none match, since
        // moveToFirst fails on an empty cursor.
        String where = TaskColumns.ACCOUNT_ID + "="
                + Long.toString(mAccountID) + " and "
                + TaskColumns.OPERATION + " <>"
                + String.valueOf(2);

        Cursor c = null;
        try {
            c = context.getContentResolver().query(Task.CONTENT_URI,
                    Task.CONTENT_PROJECTION, where, null, null);
            if (c != null && c.moveToFirst()) {
                count = c.getCount();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    public static ArrayList<TaskReminderInfo> getReminderTasks(Context context,
            int maxNumber) {

        long currentTime = (new Date()).getTime();

        ArrayList<TaskReminderInfo> taskIDs = new ArrayList<TaskReminderInfo>();

        // Keeps rows whose reminder status is 1 and whose reminder time is strictly later than now
        // in milliseconds; a reminder due at exactly this moment is left out.
        String where = TaskColumns.REMINDER_STATUS + "="
                + String.valueOf(1) + " and "
                + TaskColumns.REMINDER_AT + "-" + String.valueOf(currentTime)
                + ">0";

        // Ascending by reminder time, so the earliest upcoming reminders come first.
        String sort = TaskColumns.REMINDER_AT;

        Cursor c = null;
        try {
            c = context.getContentResolver().query(Task.CONTENT_URI,
                    TaskReminderInfo.CONTENT_PROJECTION, where, null, sort);
            int number = 0;
            // Stops after maxNumber rows; zero or a negative maxNumber yields an empty list.
            while (c.moveToNext() && (number < maxNumber)) {
                TaskReminderInfo theTask = new TaskReminderInfo();
                theTask.restore(c);
                taskIDs.add(theTask);
                number++;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return taskIDs;
    }

}
