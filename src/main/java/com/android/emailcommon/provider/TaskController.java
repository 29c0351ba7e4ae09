/*
 * Gives callers one static entry point for tasks: most methods pass straight to TaskAccess, and
 * the rest build ContentProviderOperation objects for batched writes instead of writing at once.
 * The operation builders never touch mId, so a task inserted through getSaveTaskOperation gets its
 * id only from the batch results.
 */
package com.android.emailcommon.provider;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

public class TaskController {

    public static Task getTask(Context context, long mId) {
        return TaskAccess.getTask(context, mId);
    }

    public static Task getTask(Context context, String serverId,
            long mAccountID) {
        return TaskAccess.getTask(context, serverId, mAccountID);
    }

    public static boolean getTaskCompleteStatus(Context context,
            long mId) {
        // Turns TaskAccess's integer into a flag, so a missing row (-1) and 0 both read as not
        // complete.
        return (TaskAccess.getTaskCompleteStatus(context, mId) > 0);
    }

    public static Task saveTask(Context context, Task task) {
        return TaskAccess.saveTask(context, task);
    }

    /**
     * Unlike saveTask, this does not check isSaved and does not set mId on the task.
     */
    public static ContentProviderOperation getSaveTaskOperation(Context context,
            Task task) {
        ContentValues cv = task.toContentValues();
        return ContentProviderOperation
                .newInsert(Task.CONTENT_URI).withValues(cv).build();
    }

    public static Task updateTask(Context context, Task task) {
        return TaskAccess.updateTask(context, task);
    }

    public static ContentProviderOperation getUpdateTaskOperation(
            Context context, Task task) {
        ContentValues cv = task.toContentValues();
        // Targets the row by mId, so the task must already have a row id.
        return ContentProviderOperation.newUpdate(
                ContentUris.withAppendedId(Task.CONTENT_URI, task.mId))
                .withValues(cv).build();
    }

    /**
     * Builds the same update as getUpdateTaskOperation.
     */
    public static ContentProviderOperation getUpdateTaskOperation_New(
            Context context, Task task) {
        ContentValues cv = task.toContentValues();
        return ContentProviderOperation
                .newUpdate(
                        ContentUris.withAppendedId(Task.CONTENT_URI,
                                task.mId)).withValues(cv).build();
    }

    /**
     * Builds the same update as getUpdateTaskOperation.
     */
    public static ContentProviderOperation getUpdateTaskOperation_Updated(
            Context context, Task task) {
        ContentValues cv = task.toContentValues();
        return ContentProviderOperation
                .newUpdate(
                        ContentUris.withAppendedId(Task.CONTENT_URI,
                                task.mId)).withValues(cv).build();
    }

    public static ContentProviderOperation getClearGarbageTaskOperation(
            Context context ) {

        // Chooses rows with no server id and operation 1 or 2, the rows that the update and delete
        // loaders skip.
        String where = TaskColumns.SERVER_ID + " is null and "
                + "(" + TaskColumns.OPERATION + "="
                + String.valueOf(2) + " or "
                + TaskColumns.OPERATION + "="
                + String.valueOf(1) + ")";

        return ContentProviderOperation
                .newDelete(Task.CONTENT_URI).withSelection(where, null)
                .build();
    }

    public static void deleteTask(Context context, long mTaskID) {
        TaskAccess.deleteTask(context, mTaskID);
    }

    public static void setTaskOperation(Context context, long mTaskID,
            int operation) {
        TaskAccess.setTaskOperation(context, mTaskID, operation);
    }

    public static void setTaskCompleted(Context context, long mTaskID,
            boolean complete) {
        TaskAccess.setTaskCompleted(context, mTaskID, complete);
    }

    public static ContentProviderOperation getDeleteTaskOperation(
            Context context, String serverID) {
        // Matches on server id alone, with no account condition; a null serverID is bound as the
        // text "null".
        ContentProviderOperation op = ContentProviderOperation
                .newDelete(Task.CONTENT_URI)
                .withSelection(
                        TaskColumns.SERVER_ID + "=?",
                        new String[] { String.valueOf(serverID) }).build();
        return op;
    }

    public static void clearTaskFolder(Context context, long folderID) {
        TaskAccess.clearTaskFolder(context, folderID);
    }

    public static ArrayList<Task> getAddTasks(Context context) {
        return TaskAccess.getAddTasks(context);
    }

    public static ArrayList<Task> getUpdatedTasks(Context context) {
        return TaskAccess.getUpdatedTasks(context);
    }

    public static ArrayList<String> getDeletedTasks(Context context) {
        return TaskAccess.getDeletedTasks(context);
    }

    public static  boolean havaChangedTask(Context context) {
        return TaskAccess.havaChangedTask(context);
    }

    public static int getCurrentAccountTaskCount(Context context,
            long mAccountID) {
        return TaskAccess.getCurrentAccountTaskCount(context, mAccountID);
    }

    public static ArrayList<TaskReminderInfo> getReminderTasks(Context context,
            int maxNumber) {
        return TaskAccess.getReminderTasks(context, maxNumber);
    }

}
