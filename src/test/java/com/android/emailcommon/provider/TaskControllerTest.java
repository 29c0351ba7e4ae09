/*
 * Tests TaskController, the static helper layer for task rows. It covers saving tasks and reading
 * them back, the pending-change queries, toggling completion, choosing reminders and building
 * ContentProviderOperation batches. As with notes, each task carries an mOperation marker and an
 * optional server id, and the queries and counts are expected to filter on both. The helpers save
 * rows directly, and the batch test relies on row ids being handed out in save order.
 */
package com.android.emailcommon.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TaskControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Saves a task for account 1 with the given server id and operation. The subject is "subject "
     * followed by the server id, so a task saved with a null id gets "subject null".
     */
    private Task task(String serverId, int operation) {
        Task task = new Task();
        task.mServerID = serverId;
        task.mAccountID = 1;
        task.mOperation = operation;
        task.mSubject = "subject " + serverId;
        return TaskController.saveTask(context, task);
    }

    /**
     * Saves a task with only a subject, a reminder time and an on/off flag, which are the fields
     * the reminder query is tested on.
     */
    private Task reminder(String subject, long at, boolean on) {
        Task task = new Task();
        task.mSubject = subject;
        task.mReminderAt = new Date(at);
        task.mReminderStatus = on;
        return TaskController.saveTask(context, task);
    }

    @Test
    public void savedTaskReadsBackByIdAndByServerId() {
        Task task = new Task();
        // The apostrophe checks that the lookup by server id copes with a quote inside the value.
        task.mServerID = "a'b";
        task.mAccountID = 5;
        task.mFolderID = 6;
        task.mSubject = "Report";
        task.mBody = "write it";
        task.mCatIDs = "Work~Home";
        task.mPrimaryCategory = "Work";
        task.mStartDate = new Date(1000);
        task.mDueDate = new Date(2000);
        task.mImportance = Task.IMPORTANCE_HIGH;
        task.mSensitivity = Task.SENSITIVITY_PRIVATE;
        task.mRecurrenceType = Task.RECURRENCE_TYPE_WEEKLY;
        // Recurrence days are OR-ed flags, and the stored value for this pair is expected to read
        // back as 34.
        task.mRecurrenceDayOfWeek = Task.DAY_OF_WEEK_MONDAY | Task.DAY_OF_WEEK_FRIDAY;
        task.mRecurrenceUntil = new Date(9000);
        TaskController.saveTask(context, task);

        Task back = TaskController.getTask(context, task.mId);
        assertEquals("a'b", back.mServerID);
        assertEquals(5, back.mAccountID);
        assertEquals(6, back.mFolderID);
        assertEquals("Report", back.mSubject);
        assertEquals("write it", back.mBody);
        assertEquals("Work~Home", back.mCatIDs);
        assertEquals("Work", back.mPrimaryCategory);
        assertEquals(1000, back.mStartDate.getTime());
        assertEquals(2000, back.mDueDate.getTime());
        assertEquals(Task.IMPORTANCE_HIGH, back.mImportance);
        assertEquals(Task.SENSITIVITY_PRIVATE, back.mSensitivity);
        assertEquals(Task.RECURRENCE_TYPE_WEEKLY, back.mRecurrenceType);
        assertEquals(34, back.mRecurrenceDayOfWeek);
        assertEquals(9000, back.mRecurrenceUntil.getTime());
        // The interval was never set, so the saved default reads back as -1. mOperation likewise
        // defaults to OPERATION_NORMAL.
        assertEquals(-1, back.mRecurrenceInterval);
        assertEquals(Task.OPERATION_NORMAL, back.mOperation);

        assertEquals(task.mId, TaskController.getTask(context, "a'b", 5).mId);
        // The lookup by server id is limited to one account, and 6 is this task's folder rather
        // than its account, so nothing matches.
        assertNull(TaskController.getTask(context, "a'b", 6));

        back.mSubject = "Final report";
        TaskController.updateTask(context, back);
        assertEquals("Final report", TaskController.getTask(context, task.mId).mSubject);
        TaskController.deleteTask(context, task.mId);
        assertNull(TaskController.getTask(context, task.mId));
    }

    @Test
    public void pendingChangesAndCompletion() {
        assertFalse(TaskController.havaChangedTask(context));
        // The five tasks for account 1 are an add, updates with and without a server id, a delete
        // with a server id, and a normal task.
        Task added = task(null, Task.OPERATION_ADD);
        Task updated = task("u", Task.OPERATION_UPDATE);
        task(null, Task.OPERATION_UPDATE);
        task("d", Task.OPERATION_DELETE);
        Task normal = task("n", Task.OPERATION_NORMAL);

        assertTrue(TaskController.havaChangedTask(context));
        assertEquals(added.mId, TaskController.getAddTasks(context).get(0).mId);
        // getUpdatedTasks leaves out the update that has no server id, and getDeletedTasks returns
        // server ids rather than tasks.
        assertEquals(1, TaskController.getUpdatedTasks(context).size());
        assertEquals(updated.mId, TaskController.getUpdatedTasks(context).get(0).mId);
        assertEquals(Arrays.asList("d"), TaskController.getDeletedTasks(context));
        // Four of the five tasks count, because the pending delete is expected to be left out.
        assertEquals(4, TaskController.getCurrentAccountTaskCount(context, 1));

        // Marking the add as a delete removes it from the count as well, which leaves three.
        TaskController.setTaskOperation(context, added.mId, Task.OPERATION_DELETE);
        assertEquals(3, TaskController.getCurrentAccountTaskCount(context, 1));

        // normal has a server id, so completing it is expected to set mIsComplete and a completed
        // date and to mark the task for update at the next sync.
        assertFalse(TaskController.getTaskCompleteStatus(context, normal.mId));
        TaskController.setTaskCompleted(context, normal.mId, true);
        assertTrue(TaskController.getTaskCompleteStatus(context, normal.mId));
        Task done = TaskController.getTask(context, normal.mId);
        assertTrue(done.mIsComplete);
        assertEquals(Task.OPERATION_UPDATE, done.mOperation);
        assertTrue(done.mCompletedDate.getTime() > 0);
        // Clearing completion reads back as false, and an id with no row also gives false rather
        // than an error.
        TaskController.setTaskCompleted(context, normal.mId, false);
        assertFalse(TaskController.getTaskCompleteStatus(context, normal.mId));
        assertFalse(TaskController.getTaskCompleteStatus(context, 999));

        // a task not yet on the server stays a pending add when completed
        Task fresh = task(null, Task.OPERATION_ADD);
        TaskController.setTaskCompleted(context, fresh.mId, true);
        // Completing the task does not change OPERATION_ADD, and the completion flag is still
        // stored.
        assertEquals(Task.OPERATION_ADD, TaskController.getTask(context, fresh.mId).mOperation);
        assertTrue(TaskController.getTaskCompleteStatus(context, fresh.mId));
    }

    @Test
    public void remindersAreEnabledFutureSoonestFirstAndCapped() {
        // Times are relative to the current time, so "past" is already due and the other four lie
        // in the future when the query runs.
        long now = System.currentTimeMillis();
        reminder("later", now + 300000, true);
        reminder("soon", now + 100000, true);
        reminder("off", now + 50000, false);
        reminder("past", now - 100000, true);
        reminder("middle", now + 200000, true);

        // With a limit of 2, the two soonest enabled future reminders come back in time order.
        // "off" is sooner but disabled, and "past" has already passed.
        ArrayList<TaskReminderInfo> two = TaskController.getReminderTasks(context, 2);
        assertEquals(2, two.size());
        assertEquals("soon", two.get(0).mSubject);
        assertEquals("middle", two.get(1).mSubject);
        assertEquals(now + 100000, two.get(0).mReminderAt.getTime());
        // A larger limit returns only the three eligible reminders: soon, middle and later.
        assertEquals(3, TaskController.getReminderTasks(context, 10).size());
    }

    @Test
    public void batchOfOperationsLeavesExpectedRows() throws Exception {
        // kept and touched are changed in memory after saving, so the batch alone decides what
        // their rows hold.
        Task kept = task(null, Task.OPERATION_ADD);
        Task garbage = task(null, Task.OPERATION_DELETE);
        Task gone = task("s1", Task.OPERATION_NORMAL);
        Task touched = task("t", Task.OPERATION_UPDATE);
        Task fresh = new Task();
        fresh.mSubject = "fresh";
        // The _New operation is expected to write only kept's server id and operation, so the
        // saved subject "subject null" is left in place.
        kept.mServerID = "k";
        kept.mOperation = Task.OPERATION_NORMAL;
        touched.mOperation = Task.OPERATION_NORMAL;
        touched.mSubject = "written by the full update";

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // One applyBatch inserts fresh, completes kept's add, rewrites touched in full, deletes by
        // the server id "s1" and removes the pending delete that has no server id.
        ops.add(TaskController.getSaveTaskOperation(context, fresh));
        ops.add(TaskController.getUpdateTaskOperation_New(context, kept));
        ops.add(TaskController.getUpdateTaskOperation(context, touched));
        ops.add(TaskController.getDeleteTaskOperation(context, "s1"));
        ops.add(TaskController.getClearGarbageTaskOperation(context));
        context.getContentResolver().applyBatch(EmailContent.AUTHORITY, ops);

        Task k = TaskController.getTask(context, kept.mId);
        assertEquals("k", k.mServerID);
        assertEquals(Task.OPERATION_NORMAL, k.mOperation);
        assertEquals("subject null", k.mSubject);
        assertEquals("written by the full update", TaskController.getTask(context, touched.mId).mSubject);
        assertNull(TaskController.getTask(context, gone.mId));
        assertNull(TaskController.getTask(context, garbage.mId));
        // fresh's row id is taken as the one after touched, the last task saved before the batch.
        assertEquals("fresh", TaskController.getTask(context, touched.mId + 1).mSubject);

        // Only the marker changes now, and the _Updated operation is expected to write it to the
        // row.
        touched.mOperation = Task.OPERATION_DELETE;
        context.getContentResolver().applyBatch(EmailContent.AUTHORITY, new ArrayList<>(
                Arrays.asList(TaskController.getUpdateTaskOperation_Updated(context, touched))));
        assertEquals(Task.OPERATION_DELETE, TaskController.getTask(context, touched.mId).mOperation);
    }
}
