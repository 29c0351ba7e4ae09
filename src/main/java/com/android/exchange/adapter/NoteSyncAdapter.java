/*
 * Syncs notes between the local provider and the server. sendLocalChanges loads the pending local
 * adds, updates and deletes into three fields and writes them as Sync commands. The server's reply
 * goes to noteSyncParser, which gathers server adds, deletes and changes into its own lists and
 * applies everything in one provider batch in commit. The three loaded local lists are shared
 * state: addResponsesParser writes server ids into mAddNotes, and commit uses all three lists to
 * refresh sent notes and remove deleted ones. So sendLocalChanges must run before the reply is
 * parsed.
 */
package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Note;
import com.android.emailcommon.provider.NoteController;
import com.android.emailcommon.utility.LogHelper;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasSyncService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class NoteSyncAdapter extends AbstractSyncAdapter {

    private static final String TAG = "NoteSyncAdapter";
    /**
     * Sent as the window size in sendSyncOptions; kept as a string because Serializer.data takes
     * text.
     */
    private static final String NOTES_WINDOW_SIZE = "100";
    /**
     * These three lists stay null until sendLocalChanges loads them. The parser reads them again
     * in addResponsesParser and commit.
     */
    ArrayList<Note> mAddNotes = null;
    ArrayList<Note> mUpdateNotes = null;
    ArrayList<String> mDeleteNotes = null;

    public NoteSyncAdapter(EasSyncService service) {
        super(service);
    }

    public NoteSyncAdapter(final Mailbox mailbox, final EasSyncService service) {
        super(service);
    }

    @Override
    public void cleanup() {
    }

    @Override
    public String getCollectionName() {
        return "Notes";
    }

    @Override
    public boolean isSyncable() {
        // Follows the system auto-sync switch for this account under the
        // "com.android.exchange.note" authority, so turning that switch off stops note sync.
        boolean isSyncable = ContentResolver.getSyncAutomatically(mAccountManagerAccount, "com.android.exchange.note");
        Log.d(TAG, "isSyncable = " + isSyncable);
        return isSyncable;
    }

    @Override
    public boolean parse(InputStream is) throws IOException, CommandStatusException {
        LogHelper.d("Email", "Exchange_note_ send note parser result ");
        noteSyncParser parser = new noteSyncParser(is, this);
        return parser.parse();
    }

    @Override
    public boolean sendLocalChanges(Serializer s) throws IOException {
        LogHelper.d("Email", "Exchange_note_ send note local info ");
        mAddNotes = NoteController.getAddNotes(mContext);
        mUpdateNotes = NoteController.getUpdatedNotes(mContext);
        mDeleteNotes = NoteController.getDeletedNotes(mContext);
        // The Commands element is written only when at least one list is non-empty, so with
        // nothing pending no Commands element is sent.
        if (mAddNotes.size() > 0 || mUpdateNotes.size() > 0 || mDeleteNotes.size() > 0) {
            s.start(Tags.SYNC_COMMANDS);
            if (mAddNotes.size() > 0) {
                AddNoteLocalChanges(mAddNotes, s);
            }
            // Commands are written in a fixed order: adds first, then deletes, then changes.
            if (mDeleteNotes.size() > 0) {
                DeleteNoteLocalChanges(mDeleteNotes, s);
            }
            if (mUpdateNotes.size() > 0) {
                Iterator<Note> iterator = mUpdateNotes.iterator();
                while (iterator.hasNext()) {
                    Note note = iterator.next();
                    buildNoteData(s, note, false);
                }

            }
            s.end();
        }
        return false;
    }

    private void DeleteNoteLocalChanges(ArrayList<String> deleteNotes, Serializer s)
            throws IOException {
        Iterator<String> iterator = deleteNotes.iterator();
        while (iterator.hasNext()) {
            String noteServerID = iterator.next();
            // Null or blank server ids are skipped, so a note the server never knew produces no
            // Delete command.
            if (noteServerID != null && noteServerID.length() > 0) {
                s.start(Tags.SYNC_DELETE).data(Tags.SYNC_SERVER_ID, noteServerID);
                s.end();
            }
        }
    }

    private void AddNoteLocalChanges(ArrayList<Note> addNotes, Serializer s) throws IOException {
        Iterator<Note> iterator = addNotes.iterator();
        while (iterator.hasNext()) {
            Note note = iterator.next();
            buildNoteData(s, note, true);
        }

    }

    /**
     * isClient picks between Add, keyed by the local row id sent as the client id, and Change,
     * keyed by the server id. A note passed for add that already has a server id, or passed for
     * change without one, is skipped with nothing written, so start and end stay balanced. For
     * example, a new note with mId 42 and no server id writes Add, client id "42", then its
     * application data.
     */
    private void buildNoteData(Serializer s, Note note, boolean isClient) throws IOException {
        if (isClient) {
            if (note.mServerId == null || note.mServerId.length() <= 0) {
                s.start(Tags.SYNC_ADD).data(Tags.SYNC_CLIENT_ID, String.valueOf(note.mId));
            } else {
                return;
            }
        } else {
            if (note.mServerId != null && note.mServerId.length() > 0) {
                s.start(Tags.SYNC_CHANGE).data(Tags.SYNC_SERVER_ID, note.mServerId);
            } else {
                return;
            }
        }

        // The final end().end() closes both this element and the Add or Change element opened
        // above.
        s.start(Tags.SYNC_APPLICATION_DATA);

        // Body: type and data
        if (note.mBody != null && note.mBody.length() > 0) {
            s.start(Tags.BASE_BODY);
            s.data(Tags.BASE_TYPE, note.mBodyFormat);
            s.data(Tags.BASE_DATA, note.mBody);
            s.end();
        }

        // Categories, stored joined by "~"
        if (note.mCategories != null && note.mCategories.length() > 0) {
            s.start(1480);
            String[] Catas = note.mCategories.split("~");
            for (String cata : Catas) {
                s.data(1481, cata);
            }
            s.end();
        }

        // Subject
        if (note.mSubject != null) {
            s.data(1477, note.mSubject);
        }

        // Message class
        if (note.mMessageClass != null) {
            s.data(1478, note.mMessageClass);
        }
        s.end().end();
    }

    /**
     * Collects server changes while the reply is parsed. In commit it writes them in a single
     * batch, together with the results for the changes this adapter sent.
     */
    class noteSyncParser extends AbstractSyncParser {
        ArrayList<Note> addNotes = new ArrayList<Note>();
        ArrayList<String> deleteNotes = new ArrayList<String>();
        ArrayList<Note> modifyNotes = new ArrayList<Note>();

        public noteSyncParser(InputStream in, NoteSyncAdapter adapter) throws IOException {
            super(in, adapter);
        }

        @Override
        public void commit() throws IOException {
            ContentProviderOperation op;
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (Note note : addNotes) {
                op = NoteController.getSaveNoteOperation(mContext, note);
                ops.add(op);
            }
            for (String serverID : deleteNotes) {
                op = NoteController.getDeleteNoteOperation(mContext, serverID);
                ops.add(op);
            }
            for (Note note : modifyNotes) {
                op = NoteController.getUpdateNoteOperation(mContext, note);
                ops.add(op);
            }

            if (mReturnStatus) {
                // Only adds the server acknowledged get a follow-up. addResponsesParser set
                // mServerId on those notes, so an unacknowledged add keeps no server id and is
                // skipped here.
                for (Note note : mAddNotes) {
                    if (note.mServerId != null && note.mServerId.length() > 0) {
                        Note newNote = null;
                        // At protocol 2.5 or lower the copy starts as a light clone of the local
                        // note; later versions start from an empty Note. In both cases the ids,
                        // folder and body are copied before the server is queried.
                        if (mService.mProtocolVersionDouble <= 2.5) {
                            newNote = note.lightClone();
                        } else {
                            newNote = new Note();
                        }
                        newNote.mId = note.mId;
                        newNote.mAccountId = note.mAccountId;
                        newNote.mServerId = note.mServerId;
                        newNote.mFolderId = note.mFolderId;
                        newNote.mBody = note.mBody;
                        // A follow-up update is queued only when getNoteItemInfo returns true. On
                        // false the note gets no update in this batch.
                        boolean status = mService.getNoteItemInfo(newNote);
                        if (status == true) {
                            newNote.mOperation = -1;
                            op = NoteController.getUpdateNoteOperation_New(mContext, newNote);
                            ops.add(op);
                        }
                    }
                }

                // Every sent change is refreshed the same way, with no server id check;
                // buildNoteData had already skipped notes without one.
                for (Note note : mUpdateNotes) {
                    Note newNote = null;
                    if (mService.mProtocolVersionDouble <= 2.5) {
                        newNote = note.lightClone();
                    } else {
                        newNote = new Note();
                    }
                    newNote.mId = note.mId;
                    newNote.mAccountId = note.mAccountId;
                    newNote.mServerId = note.mServerId;
                    newNote.mFolderId = note.mFolderId;
                    newNote.mBody = note.mBody;
                    boolean status = mService.getNoteItemInfo(newNote);
                    if (status == true) {
                        newNote.mOperation = -1;
                        op = NoteController.getUpdateNoteOperation_Updated(mContext, newNote);
                        ops.add(op);
                    }
                }

                // Notes deleted locally are removed from the provider by server id once the reply
                // has been handled.
                for (String serverID : mDeleteNotes) {
                    op = NoteController.getDeleteNoteOperation(mContext, serverID);
                    ops.add(op);
                }

                op = NoteController.getClearGarbageNoteOperation(mContext);
                ops.add(op);
            }

            // The batch runs under the service synchronizer and is dropped if the service has
            // stopped; a batch failure is rethrown as an IOException, so the sync fails.
            synchronized (mService.getSynchronizer()) {
                if (!mService.isStopped()) {
                    try {
                        mContentResolver.applyBatch("com.android.email.provider", ops);
                        userLog(mMailbox.mDisplayName, " SyncKey saved as: ", mMailbox.mSyncKey);
                    } catch (RemoteException e) {
                        throw new IOException(e);
                    } catch (OperationApplicationException e) {
                        throw new IOException(e);
                    }
                }
            }

        }

        @Override
        public void commandsParser() throws IOException {
            // Each Add, Delete or Change command bumps the change count once, whatever its
            // content.
            while (nextTag(Tags.SYNC_COMMANDS) != END) {
                if (tag == Tags.SYNC_ADD) {
                    addParser(addNotes);
                    NoteSyncAdapter.this.incrementChangeCount();
                } else if (tag == Tags.SYNC_DELETE) {
                    deleteParser(deleteNotes);
                    NoteSyncAdapter.this.incrementChangeCount();
                } else if (tag == Tags.SYNC_CHANGE) {
                    // A change for a note not stored locally is saved as a new note, which is why
                    // both lists are passed.
                    modifyParser(addNotes, modifyNotes);
                    NoteSyncAdapter.this.incrementChangeCount();
                } else {
                    skipTag();
                }
            }

        }

        @Override
        public void responsesParser() throws IOException {
            while (nextTag(Tags.SYNC_RESPONSES) != END) {
                if (tag == Tags.SYNC_ADD) {
                    addResponsesParser();
                } else {
                    skipTag();
                }
            }

        }

        /**
         * status defaults to "-1", so a response without a status never counts as success. On
         * status "1", every sent note whose local id equals the client id gets the server id. For
         * example, client id "42" sets the server id on the note with mId 42.
         */
        private void addResponsesParser() throws IOException {
            String serverId = null;
            String clientId = null;
            String status = "-1";
            while (nextTag(Tags.SYNC_ADD) != END) {
                switch (tag) {
                    case Tags.SYNC_SERVER_ID:
                        serverId = getValue();
                        break;
                    case Tags.SYNC_CLIENT_ID:
                        clientId = getValue();
                        break;
                    case Tags.SYNC_STATUS:
                        status = getValue();
                        break;
                    default:
                        skipTag();
                }
            }
            if (status.equalsIgnoreCase("1")) {
                for (Note note : mAddNotes) {
                    if (clientId.equalsIgnoreCase(String.valueOf(note.mId))) {
                        note.mServerId = serverId;
                    }
                }
            }
        }

        private void modifyParser(ArrayList<Note> addNotes, ArrayList<Note> modifyNotes)
                throws IOException {
            String serverId = null;
            Note newNote = null;
            while (nextTag(Tags.SYNC_CHANGE) != END) {
                switch (tag) {
                    case Tags.SYNC_SERVER_ID:
                        serverId = getValue();
                        break;
                    case Tags.SYNC_APPLICATION_DATA:
                        // The lookup uses the server id read so far, so it relies on the server id
                        // element coming before the application data.
                        Note note = NoteController.getNote(mContext, serverId, mAccount.mId);
                        // An unknown server id becomes an insert. A known one becomes an update
                        // that carries the local row id, so the existing row is updated rather
                        // than duplicated.
                        if (note == null) {
                            newNote = new Note();
                            addData(serverId, addNotes, newNote);
                        } else {
                            newNote = new Note();
                            newNote.mId = note.mId;
                            addData(serverId, modifyNotes, newNote);
                        }
                        break;
                    default:
                        skipTag();
                }
            }

        }

        private void deleteParser(ArrayList<String> notes) throws IOException {
            while (nextTag(Tags.SYNC_DELETE) != END) {
                switch (tag) {
                    case Tags.SYNC_SERVER_ID:
                        String serverId = getValue();
                        notes.add(serverId);
                        break;
                    default:
                        skipTag();
                }
            }

        }

        /**
         * Uses the same lookup as modifyParser, so a server add for a note already stored locally
         * is queued as an update instead of a second insert.
         */
        private void addParser(ArrayList<Note> notes) throws IOException {
            String serverId = null;
            Note newNote = null;
            while (nextTag(Tags.SYNC_ADD) != END) {
                switch (tag) {
                    case Tags.SYNC_SERVER_ID:
                        serverId = getValue();
                        break;
                    case Tags.SYNC_APPLICATION_DATA:
                        Note note = NoteController.getNote(mContext, serverId, mAccount.mId);
                        if (note == null) {
                            newNote = new Note();
                            addData(serverId, addNotes, newNote);
                        } else {
                            newNote = new Note();
                            newNote.mId = note.mId;
                            addData(serverId, modifyNotes, newNote);
                        }
                        break;
                    default:
                        skipTag();
                }
            }
        }

        /**
         * The note goes into the list before its children are read and is then filled in place.
         * Its folder and account come from the mailbox being synced.
         */
        private void addData(String serverId, ArrayList<Note> notes, Note note) throws IOException {
            note.mFolderId = mMailbox.mId;
            note.mAccountId = mMailbox.mAccountKey;
            notes.add(note);
            String date = null;
            note.mServerId = serverId;
            while (nextTag(Tags.SYNC_APPLICATION_DATA) != END) {
                LogHelper.d("Email", "Exchange_note_Data_Tag " + tag);
                switch (tag) {
                    // Subject
                    case 1477:
                        note.mSubject = getValue();
                        break;
                    // Last modified date
                    case 1479:
                        date = getValue();
                        // The parsed date is stored in milliseconds, taken from the Date's
                        // getTime.
                        note.mLastModifiedDate = Utility.parseEmailDateTimeToDate2(date).getTime();
                        break;
                    // Categories
                    case 1480:
                        categoriesParser(note);
                        break;
                    // Message class
                    case 1478:
                        note.mMessageClass = getValue();
                        break;
                    // Body
                    case Tags.BASE_BODY:
                        bodyParser(note);
                        break;
                    default:
                        skipTag();
                }
            }

        }

        private void categoriesParser(Note note) throws IOException {
            // Cleared first, so the note's categories reflect only this reply. The first category
            // also becomes the primary one, and later ones are appended with "~"; for example, A
            // then B gives "A~B".
            note.mCategories = null;
            while (nextTag(1480) != END) {
                switch (tag) {
                    case 1481:
                        if (note.mCategories == null) {
                            note.mCategories = getValue();
                            note.mPrimaryCategory = note.mCategories;
                        } else {
                            note.mCategories += "~" + getValue();
                        }
                        break;
                    default:
                        skipTag();
                }
            }
        }

        /**
         * The body stays null if no data element appears. Format and estimated size are stored
         * exactly as the server sends them.
         */
        private void bodyParser(Note note) throws IOException {
            String body = null;
            while (nextTag(Tags.BASE_BODY) != END) {
                switch (tag) {
                    case Tags.BASE_TYPE:
                        note.mBodyFormat = getValue();
                        break;
                    case Tags.BASE_ESTIMATED_DATA_SIZE:
                        note.mBodySize = getValueInt();
                        break;
                    case Tags.BASE_DATA:
                        body = getValue();
                        break;
                    default:
                        skipTag();
                }
            }
            note.mBody = body;
        }

    }

    @Override
    public void sendSyncOptions(Double protocolVersion, Serializer s) throws IOException {
        // Two empty elements are written before the window size.
        s.tag(30);
        s.tag(19);
        // Window size
        s.data(21, NOTES_WINDOW_SIZE);
        // Options
        s.start(23);
        // Protocol 12.0 and later send a body preference block; older versions send the single
        // value "7" instead.
        if (protocolVersion >= 12.0) {
            // Body preference: type "2", truncation size "200000"
            s.start(1093);
            s.data(Tags.BASE_TYPE, "2");
            s.data(1095, "200000");
            s.end();
        } else {
            s.data(25, "7");
        }
        s.end();
    }

    @Override
    public void wipe() {
        // Clears the local notes in this mailbox's folder.
        NoteController.clearNoteFolder(mContext, mMailbox.mId);
    }

}
