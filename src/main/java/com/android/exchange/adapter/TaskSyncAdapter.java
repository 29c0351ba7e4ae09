/*
 * Synchronizes task items between the local email provider and an Exchange ActiveSync server.
 * Outgoing, sendLocalChanges reads locally added, updated and deleted tasks through TaskController
 * and writes them as Add, Change and Delete commands, keeping the lists in the adapter's fields.
 * Incoming, the inner parser collects the server's adds, deletes and changes, matches server ids
 * from Add responses to the local tasks, and commit turns all of it into one
 * ContentProviderOperation batch. The batch is applied under the service's synchronizer only while
 * the service is not stopped. When the batch was non-empty, task listeners are notified through
 * AccountServiceProxy.
 */
package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Task;
import com.android.emailcommon.provider.TaskController;
import com.android.emailcommon.service.AccountServiceProxy;
import com.android.emailcommon.utility.LogHelper;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasSyncService;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Adapter for the "Tasks" collection; the outgoing lists it keeps in fields are read back by the
 * parser while the server's response is handled.
 */
public class TaskSyncAdapter extends AbstractSyncAdapter {
    /**
     * Sent as the window size value in sendSyncOptions.
     */
    private static final String TASK_WINDOW_SIZE  = "100";

    /**
     * These three lists are null until sendLocalChanges fills them; the parser's response handling
     * and commit read them, so sendLocalChanges must run first in a sync.
     */
    ArrayList<Task> mAddTasks = null;
    ArrayList<Task> mUpdateTasks = null;
    ArrayList<String> mDeleteTasks = null;

    public TaskSyncAdapter(Mailbox mailbox, EasSyncService service) {
        super(service);
    }

    public TaskSyncAdapter(EasSyncService service) {
        super(service);
    }

    @Override
    public void cleanup() {
    }

    @Override
    public String getCollectionName() {
        return "Tasks";
    }

    /**
     * Syncs only when automatic sync is on for this account under the authority
     * "com.android.exchange.directory.provider".
     */
    @Override
    public boolean isSyncable() {
        return ContentResolver.getSyncAutomatically(mAccountManagerAccount,
                "com.android.exchange.directory.provider");
    }

    /**
     * Hands the whole response stream to a fresh taskSyncParser, so the parser's per-response
     * lists start empty on every call.
     */
    @Override
    public boolean parse(final InputStream is) throws IOException,CommandStatusException {
        LogHelper.d("Email", "Exchange_task_ send task parser result ");
        taskSyncParser tsp=new taskSyncParser(is, this);
        return tsp.parse();
    }

    /**
     * Inner class so that it can reach the adapter's outgoing lists through TaskSyncAdapter.this
     * and update them from the server's responses.
     */
    class taskSyncParser extends AbstractSyncParser {

        /**
         * Server-side commands gathered while parsing; commit turns them into provider operations
         * in the order adds, deletes, changes.
         */
        ArrayList<Task> addTasks = new ArrayList<Task>();
        ArrayList<String> deleteTasks = new ArrayList<String>();
        ArrayList<Task> modifyTasks = new ArrayList<Task>();

        public taskSyncParser(InputStream in, TaskSyncAdapter adapter) throws IOException {
            super(in, adapter);
        }

        @Override
        public void commandsParser() throws IOException {
            // Every Add, Delete or Change counts as one change, whatever it held; other tags under
            // Commands are skipped.
            while (nextTag(Tags.SYNC_COMMANDS) != END) {
                if (tag == Tags.SYNC_ADD) {
                    addParser(addTasks);
                    incrementChangeCount();
                } else if (tag == Tags.SYNC_DELETE) {
                    deleteParser(deleteTasks);
                    incrementChangeCount();
                } else if (tag == Tags.SYNC_CHANGE) {
                    // addTasks is passed too, because a Change for a task with no local copy is
                    // stored as a new task.
                    modifyParser(addTasks, modifyTasks);
                    incrementChangeCount();
                } else
                    skipTag();
            }
        }

        @Override
        public void commit() throws IOException {
            // All operations go into one batch, so the server's adds, deletes and changes and the
            // refresh of local records are applied together.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            for (Task task: addTasks) {
                ContentProviderOperation operation =
                        TaskController.getSaveTaskOperation(mContext, task);
                ops.add(operation);
            }
            for (String serverId: deleteTasks) {
                ContentProviderOperation operation =
                        TaskController.getDeleteTaskOperation(mContext, serverId);
                ops.add(operation);
            }
            for (Task task: modifyTasks) {
                ContentProviderOperation operation =
                        TaskController.getUpdateTaskOperation(mContext, task);
                ops.add(operation);
            }
            // The refresh steps run only when mReturnStatus is set; otherwise only the server's
            // own commands are applied.
            if (mReturnStatus) {
                // Refresh the locally added tasks that the server has accepted
                for (Task task: TaskSyncAdapter.this.mAddTasks) {
                    // Only local adds that an Add response accepted have a server id here, because
                    // addResponsesParser sets mServerID just for status "1".
                    if (task.mServerID != null && task.mServerID.length() > 0) {
                        final Task newTask;
                        // At protocol 2.5 or lower the refresh starts from a light clone of the
                        // local task; above it, from an empty Task. Either way id, account, server
                        // id, folder and body are copied before the fetch.
                        if (mService.mProtocolVersionDouble <= 2.5) {
                            newTask = task.lightClone();
                        } else {
                            newTask = new Task();
                        }
                        newTask.mId = task.mId;
                        newTask.mAccountID = task.mAccountID;
                        newTask.mServerID = task.mServerID;
                        newTask.mFolderID = task.mFolderID;
                        newTask.mBody = task.mBody;
                        // The copy is handed to mService.getTaskItemInfo; the update operation is
                        // queued only when that call returns true, so a failed fetch leaves the
                        // local row as it was.
                        boolean status = mService.getTaskItemInfo(newTask);
                        if (status) {
                            // The operation marker is set to -1 before saving the refreshed task.
                            newTask.mOperation = -1;
                            ContentProviderOperation operation =
                                    TaskController.getUpdateTaskOperation_New(mContext, newTask);
                            ops.add(operation);
                        }
                    }
                }
                // Locally updated tasks are refreshed the same way, with no server-id check, and
                // saved through the _Updated variant of the update operation.
                for (Task task: TaskSyncAdapter.this.mUpdateTasks) {
                    final Task newTask;
                    if (mService.mProtocolVersionDouble <= 2.5) {
                        newTask = task.lightClone();
                    } else {
                        newTask = new Task();
                    }
                    newTask.mId = task.mId;
                    newTask.mAccountID = task.mAccountID;
                    newTask.mServerID = task.mServerID;
                    newTask.mFolderID = task.mFolderID;
                    newTask.mBody = task.mBody;
                    boolean status = mService.getTaskItemInfo(newTask);
                    if (status) {
                        newTask.mOperation = -1;
                        ContentProviderOperation operation =
                                TaskController.getUpdateTaskOperation_Updated(mContext, newTask);
                        ops.add(operation);
                    }
                }

                // Local tasks that were sent as deletes get a delete operation too.
                for (String serverId: TaskSyncAdapter.this.mDeleteTasks) {
                    ContentProviderOperation operation =
                            TaskController.getDeleteTaskOperation(mContext, serverId);
                    ops.add(operation);
                }

                // Clear leftover task records
                ContentProviderOperation operation = TaskController.getClearGarbageTaskOperation(mContext);
                ops.add(operation);
            }

            // The synchronizer lock and the isStopped check together keep a stopped service from
            // writing; when stopped, the batch is dropped with no error.
            synchronized (mService.getSynchronizer()) {
                if (!mService.isStopped()) {
                    try {
                        mContentResolver.applyBatch("com.android.email.provider", ops);
                        // The sync key is logged only when applyBatch did not throw. Remote and
                        // operation exceptions are rethrown as an IOException, so the sync fails.
                        userLog(mMailbox.mDisplayName, " SyncKey saved as: ", mMailbox.mSyncKey);
                    } catch (RemoteException e) {
                        throw new IOException(e);
                    } catch (OperationApplicationException e) {
                        throw new IOException(e);
                    }
                    // Listeners get notified whenever any operation was queued and applied.
                    if (ops.size() > 0) {
                        AccountServiceProxy proxy = new AccountServiceProxy(mContext);
                        try {
                            proxy.notifyTaskChanged(mAccount.mId);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void responsesParser() throws IOException {
            // Only Add responses are handled; a response to a Change or Delete is skipped.
            while (nextTag(Tags.SYNC_RESPONSES) != END) {
                if (tag == Tags.SYNC_ADD) {
                    addResponsesParser();
                } else
                    skipTag();
            }
        }

        /**
         * Reads one Add response and, on status "1", stores the server id on the matching local
         * add task. The lookup compares the client id with String.valueOf(task.mId), ignoring
         * case: a client id "42" matches the task whose mId is 42.
         */
        private void addResponsesParser() throws IOException {
            String serverId = null;
            String clientId = null;
            // "-1" stands when the response carries no status, and then nothing is matched.
            String status = "-1";
            while (nextTag(Tags.SYNC_ADD) != END) {
                switch (tag) {
                    case 12: // client id
                        clientId = getValue();
                        break;
                    case 13: // server id
                        serverId = getValue();
                        break;
                    case Tags.SYNC_STATUS:
                        status = getValue();
                        break;
                    default:
                        skipTag();
                }
            }
            // Every task in mAddTasks with that id is updated, not only the first.
            if (status.equalsIgnoreCase("1")) {
                for (Task task: mAddTasks) {
                    if (clientId.equalsIgnoreCase(String.valueOf(task.mId))) {
                        task.mServerID = serverId;
                    }
                }
            }
        }

        /**
         * Handles a Change; the result goes to one of two lists depending on whether the task
         * exists locally.
         */
        private void modifyParser(ArrayList<Task> addTasks, ArrayList<Task> modifyTasks) throws IOException {
            String serverId = null;
            while (nextTag(Tags.SYNC_CHANGE) != END) {
                switch (tag) {
                    case 13: // server id
                        serverId = getValue();
                        break;
                    case Tags.SYNC_APPLICATION_DATA:
                        // serverId is only set when the server-id tag comes before
                        // ApplicationData; in the other order the lookup runs with null.
                        Task update = TaskController.getTask(mContext, serverId, mAccount.mId);
                        // No local copy of this task yet; treat it as a new one
                        if (update == null) {
                            update = new Task();
                            addData(serverId, addTasks, update);
                        } else {
                            // A known task is rebuilt from a new Task carrying only the local id,
                            // so its stored fields come from the server data alone.
                            Task updatePart = new Task();
                            updatePart.mId = update.mId;
                            addData(serverId, modifyTasks, updatePart);
                        }
                        break;
                    default:
                        skipTag();
                }
            }
        }

        /**
         * Collects only server ids; commit turns each into a delete operation.
         */
        private void deleteParser(ArrayList<String> tasks) throws IOException {
            while (nextTag(Tags.SYNC_DELETE) != END) {
                switch (tag) {
                    case 13: // server id
                        String serverId = getValue();
                        tasks.add(serverId);
                        break;
                    default:
                        skipTag();
                }
            }
        }

        /**
         * A server Add for a task that already exists locally is stored as a modification of that
         * row, with the same split as modifyParser.
         */
        private void addParser(ArrayList<Task> tasks) throws IOException {
            String serverId = null;
            while (nextTag(Tags.SYNC_ADD) != END) {
                switch (tag) {
                    case 13: // server id
                        serverId = getValue();
                        break;
                    case Tags.SYNC_APPLICATION_DATA:
                        Task add = TaskController.getTask(mContext, serverId, mAccount.mId);
                        if (add == null) {
                            add = new Task();
                            addData(serverId, addTasks, add);
                        } else {
                            Task addPart = new Task();
                            addPart.mId = add.mId;
                            addData(serverId, modifyTasks, addPart);
                        }
                        break;
                    default:
                        skipTag();
                }
            }
        }

        /**
         * Fills in folder and account from the current mailbox, then reads the ApplicationData
         * fields into task. Fields absent from the data keep whatever the new Task had.
         */
        private void addData (String serverId, ArrayList<Task> tasks, Task task) throws IOException {
            task.mFolderID = mMailbox.mId;
            task.mAccountID = mMailbox.mAccountKey;
            // The task goes into the list before its fields are read; the list holds the
            // reference, so values parsed below still reach commit.
            tasks.add(task);
            task.mServerID = serverId;

            // Loop through the top level application data
            while (nextTag(Tags.SYNC_APPLICATION_DATA) != END) {
                LogHelper.d("Email", "Exchange_task_Data_Tag " + tag);
                switch (tag) {
                    case 584:
                        categoriesParser(task);
                        break;
                    case 586:
                        // Only the value 1 gives true; any other number gives false.
                        task.mIsComplete = getValueInt() == 1;
                        break;
                    case 587:
                        task.mCompletedDate =
                                Utility.parseEmailDateTimeToDate(getValue());
                        break;
                    case 589:
                        task.mDueDate =
                                Utility.parseEmailDateTimeToDate(getValue());
                        break;
                    case 590:
                        task.mImportance = getValueInt();
                        break;
                    case 591:
                        recurrenceParser(task);
                        break;
                    case 603:
                        task.mReminderStatus = getValueInt() == 1;
                        break;
                    case 604:
                        task.mReminderAt =
                                Utility.parseEmailDateTimeToDate(getValue());
                        break;
                    case 605:
                        task.mSensitivity = getValueInt();
                        break;
                    case 607:
                        task.mStartDate =
                                Utility.parseEmailDateTimeToDate(getValue());
                        break;
                    case 608:
                        task.mSubject = getValue();
                        break;
                    case Tags.BASE_BODY:
                        bodyParser(task);
                        break;
                    default:
                        skipTag();
                }
            }
        }

        /**
         * Reads the body container; format is stored as the raw string and size as an int.
         */
        private void bodyParser(Task task) throws IOException {
            String body = null;
            while (nextTag(Tags.BASE_BODY) != END) {
                switch(tag) {
                    case Tags.BASE_DATA:
                        body = getValue();
                        break;
                    case Tags.BASE_TYPE:
                        task.mBodyFormat = getValue();
                        break;
                    case Tags.BASE_ESTIMATED_DATA_SIZE:
                        task.mBodySize = getValueInt();
                        break;
                    default:
                        skipTag();
                }
            }
            // Assigned after the loop, so a body container with no data tag leaves mBody null even
            // if it held text before.
            task.mBody = body;
        }

        /**
         * Each recurrence value is copied as an int, except start and until, which are parsed to
         * milliseconds and wrapped in a Date.
         */
        private void recurrenceParser(Task task) throws IOException {
            while (nextTag(591) != END) {
                switch(tag) {
                    case 592:
                        task.mRecurrenceType =
                                getValueInt();
                        break;
                    case 593:
                        task.mRecurrenceStart =
                                new Date(Utility.parseEmailDateTimeToMillis(getValue()));
                        break;
                    case 594:
                        task.mRecurrenceUntil =
                                new Date(Utility.parseEmailDateTimeToMillis(getValue()));
                        break;
                    case 595:
                        task.mRecurrenceOcurrences =
                                getValueInt();
                        break;
                    case 596:
                        task.mRecurrenceInterval =
                                getValueInt();
                        break;
                    case 597:
                        task.mRecurrenceDayOfMonth =
                                getValueInt();
                        break;
                    case 598:
                        task.mRecurrenceDayOfWeek =
                                getValueInt();
                        break;
                    case 599:
                        task.mRecurrenceWeekOfMonth =
                                getValueInt();
                        break;
                    case 600:
                        task.mRecurrenceMonthOfYear =
                                getValueInt();
                        break;
                    case 601:
                        task.mRecurrenceRegenerate =
                                getValueInt();
                        break;
                    case 602:
                        task.mRecurrenceDeadOccur =
                                getValueInt();
                        break;
                    default:
                        skipTag();
                }
            }
        }

        /**
         * Flattens all entries of the category container into one "~"-separated string.
         */
        private void categoriesParser(Task task) throws IOException {
            // Reset first, so the first entry read starts a new string instead of appending to old
            // values.
            task.mCatIDs = null;
            while (nextTag(584) != END) {
                switch(tag) {
                    case 585:
                        if (task.mCatIDs == null){
                            task.mCatIDs = getValue();
                            task.mPrimaryCategory = task.mCatIDs;
                        }else {
                            // For entries "A" then "B", mCatIDs becomes "A~B" and mPrimaryCategory
                            // stays "A".
                            task.mCatIDs += "~"+getValue();
                        }
                        break;
                    default:
                        skipTag();
                }
            }
        }
    }

    /**
     * Writes pending local task changes into the Commands block and notifies listeners. It always
     * returns false.
     */
    @Override
    public boolean sendLocalChanges(final Serializer s) throws IOException {
        LogHelper.d("Email", "Exchange_task_ send task local info ");

        // Snapshots are kept in fields so that the response handling and commit can refer to the
        // same tasks.
        mAddTasks = TaskController.getAddTasks(mContext);
        mUpdateTasks = TaskController.getUpdatedTasks(mContext);
        mDeleteTasks = TaskController.getDeletedTasks(mContext);

        // With no local changes, no Commands element is written and no notification is sent.
        if (mAddTasks.size() > 0 || mUpdateTasks.size() > 0 || mDeleteTasks.size() > 0) {
            // There are local task changes to send
            s.start(Tags.SYNC_COMMANDS);
            // Adds are written first, then deletes, then changes.
            if (mAddTasks.size() > 0) {
                AddTaskLocalChanges(mAddTasks, s);
            }
            if (mDeleteTasks.size() > 0) {
                DeleteTaskLocalChanges(mDeleteTasks, s);
            }
            if (mUpdateTasks.size() > 0) {
                for (Task task: mUpdateTasks) {
                    buildTaskData(s, task, false);
                }
            }
            s.end();
            // Notification happens when the commands are written, before any server reply.
            AccountServiceProxy proxy = new AccountServiceProxy(mContext);
            try {
                proxy.notifyTaskChanged(mAccount.mId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        return false;
    }


    /**
     * Writes one Delete per server id, using the same tag 13 that the parser reads as the server
     * id.
     */
    private void DeleteTaskLocalChanges(final ArrayList<String> todel,
            final Serializer s) throws IOException {
        for (String taskServerID : todel) {
            // A null or empty id is skipped, since such a task has nothing to delete on the
            // server.
            if(taskServerID==null || taskServerID.length()<=0) continue;
            s.start(Tags.SYNC_DELETE).data(13, taskServerID);
            s.end();
        }
    }


    /**
     * Each task gets a full Add element from buildTaskData; ones that already have a server id are
     * skipped there.
     */
    private void AddTaskLocalChanges(final ArrayList<Task> tosend, final Serializer s)
            throws IOException {
        for (Task task : tosend) {
            buildTaskData(s, task, true);
        }
    }

    /**
     * Writes one Add or Change with all its application data; the isAdd flag picks the element,
     * its id tag and which tasks are skipped.
     */
    private void buildTaskData(final Serializer s, Task task, boolean isAdd)
            throws IOException {
        if (isAdd) {
            // An add already holding a server id is skipped, so a task is not added twice.
            if(task.mServerID!=null && task.mServerID.length()>0) return;
            s.start(Tags.SYNC_ADD);
            // The local row id is sent as the client id, which addResponsesParser later compares
            // against task.mId.
            s.data(12, String.valueOf(task.mId));
        } else {
            // A change needs a server id to name the item, so tasks without one are skipped.
            if(task.mServerID==null || task.mServerID.length()<=0) return;
            s.start(Tags.SYNC_CHANGE);
            s.data(13, task.mServerID);
        }
        s.start(Tags.SYNC_APPLICATION_DATA);
        // The body element is written only for non-empty text.
        if (task.mBody!=null && task.mBody.length()>0) {
            s.start(Tags.BASE_BODY);
            s.data(Tags.BASE_TYPE, task.mBodyFormat);
            s.data(Tags.BASE_DATA, task.mBody);
            s.end(); // body
        }
        if (task.mCatIDs!=null && task.mCatIDs.length()>0) {
            s.start(584);
            // Inverse of categoriesParser: "A~B" is sent as two 585 entries, "A" and "B".
            String categoris[]=task.mCatIDs.split("~");
            for(String c :categoris ) {
                s.data(585, c);
            }
            s.end(); // categories
        }
        // The pattern quotes ".000Z", so milliseconds are always written as 000. With the GMT zone
        // set below, a Date of 86,400,000 ms becomes "1970-01-02T00:00:00.000Z".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.'000Z'");
        // No time zone is set on this one, so it formats in the JVM default zone; it is used only
        // for tags 588 and 606.
        SimpleDateFormat longformatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.'000Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The epoch is the cutoff for every date below: a date is sent only when it is strictly
        // after it, so a Date of 0 counts as unset.
        Date dv=new Date(0l);
        // Completion flag and importance are always sent; the completion date only for complete
        // tasks.
        s.data(586, task.mIsComplete?"1":"0");
        if(task.mIsComplete && task.mCompletedDate!=null && task.mCompletedDate.compareTo(dv)>0)
            s.data(587,
                    formatter.format(task.mCompletedDate));
        // The due date is written twice, under 588 with the default-zone format and under 589 with
        // the GMT format.
        if (task.mDueDate!=null && task.mDueDate.compareTo(dv)>0)
            s.data(588, longformatter.format(task.mDueDate));

        if (task.mDueDate!=null && task.mDueDate.compareTo(dv)>0)
            s.data(589, formatter.format(task.mDueDate));

        s.data(590, String.valueOf(task.mImportance));
        s.data(603, task.mReminderStatus?"1":"0");
        if (task.mReminderStatus && task.mReminderAt!=null && task.mReminderAt.compareTo(dv)>0)
            s.data(604, formatter.format(task.mReminderAt));

        s.data(605, String.valueOf(task.mSensitivity));
        // Start date follows the same pattern as the due date, under 606 and 607.
        if (task.mStartDate!=null && task.mStartDate.compareTo(dv)>0)
            s.data(606, longformatter.format(task.mStartDate));

        if (task.mStartDate!=null && task.mStartDate.compareTo(dv)>0)
            s.data(607, formatter.format(task.mStartDate));
        if (task.mSubject!=null)
            s.data(608, task.mSubject);
        // A negative recurrence type leaves out the whole recurrence element; inside it, any
        // negative int field is left out.
        if (task.mRecurrenceType>=0) {
            s.start(591);
            s.data(592, String.valueOf(task.mRecurrenceType));
            if (task.mRecurrenceStart!=null && task.mRecurrenceStart.compareTo(dv)>0)
                s.data(593, formatter.format(task.mRecurrenceStart));
            if (task.mRecurrenceUntil!=null && task.mRecurrenceUntil.compareTo(dv)>0)
                s.data(594, formatter.format(task.mRecurrenceUntil));
            if (task.mRecurrenceOcurrences>=0)
                s.data(595, String.valueOf(task.mRecurrenceOcurrences));
            if (task.mRecurrenceInterval>=0)
                s.data(596, String.valueOf(task.mRecurrenceInterval));
            if (task.mRecurrenceDayOfMonth>=0)
                s.data(597, String.valueOf(task.mRecurrenceDayOfMonth));
            if (task.mRecurrenceDayOfWeek>=0)
                s.data(598, String.valueOf(task.mRecurrenceDayOfWeek));
            if (task.mRecurrenceWeekOfMonth>=0)
                s.data(599, String.valueOf(task.mRecurrenceWeekOfMonth));
            if (task.mRecurrenceMonthOfYear>=0)
                s.data(600, String.valueOf(task.mRecurrenceMonthOfYear));
            if (task.mRecurrenceRegenerate>=0)
                s.data(601, String.valueOf(task.mRecurrenceRegenerate));
            if (task.mRecurrenceDeadOccur>=0)
                s.data(602, String.valueOf(task.mRecurrenceDeadOccur));
            s.end();
        }
        // Closes ApplicationData and then the Add or Change element opened above.
        s.end().end(); // ApplicationData & Add/Change
    }

    /**
     * Writes the collection options, with window size TASK_WINDOW_SIZE.
     */
    @Override
    public void sendSyncOptions(
            final Double protocolVersion,
            final Serializer s
            ) throws IOException {

        s.tag(30);
        s.tag(19);
        s.data(21, TASK_WINDOW_SIZE);

        s.start(Tags.SYNC_OPTIONS);
        // From protocol 12.0 a body preference is sent with type "1" and truncation 200000; older
        // versions get tag 25 with "7".
        if (protocolVersion >= 12.0) {
            s.start(Tags.BASE_BODY_PREFERENCE);
            s.data(Tags.BASE_TYPE, "1");
            s.data(Tags.BASE_TRUNCATION_SIZE, "200000");
            s.end();
        } else {
            s.data(25, "7");
        }
        s.end();
    }

    /**
     * Removes all local tasks stored for this mailbox's id.
     */
    @Override
    public void wipe() {
        TaskController.clearTaskFolder(mContext, mMailbox.mId);
    }
}
