/*
 * Exercises NoteController's static helpers against the email provider under Robolectric: saving
 * notes and reading them back, listing pending sync changes by operation, counting notes per
 * account, and building ContentProviderOperation batches. Each note carries an mOperation marker
 * (normal, add, update or delete) and an optional server id. The assertions show that the
 * pending-change queries, the per-account count and the non-deleted cursor all filter on these two
 * fields. The counts and the derived row id assume that only the notes made inside each test
 * exist.
 */
package com.android.emailcommon.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NoteControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Saves a note in folder 7 with the given server id, account, operation and modification time
     * and returns it with mId filled in. The subject is built from the server id, so a note saved
     * as "k" reads back as "subject k", which the batch test depends on.
     */
    private Note note(String serverId, long accountId, int operation, long modified) {
        Note note = new Note();
        note.mServerId = serverId;
        note.mAccountId = accountId;
        note.mFolderId = 7;
        note.mOperation = operation;
        note.mSubject = "subject " + serverId;
        note.mLastModifiedDate = modified;
        return NoteController.saveNote(context, note);
    }

    @Test
    public void savedNoteReadsBackByIdAndByServerId() {
        Note note = new Note();
        // The apostrophe checks that a lookup by server id copes with a quote inside the value.
        note.mServerId = "it's 1";
        note.mAccountId = 3;
        note.mFolderId = 4;
        note.mMessageClass = "IPM.StickyNote";
        note.mPrimaryCategory = "Work";
        note.mCategories = "Work~Home";
        note.mCategorie = "Work";
        note.mSubject = "Shopping";
        note.mBody = "milk";
        note.mBodySize = 4;
        note.mLastModifiedDate = 1234567890L;
        NoteController.saveNote(context, note);
        // saveNote is expected to assign mId on the note passed in, and isSaved reports this.
        assertTrue(note.isSaved());

        Note byId = NoteController.getNote(context, note.mId);
        assertEquals("it's 1", byId.mServerId);
        assertEquals(3, byId.mAccountId);
        assertEquals(4, byId.mFolderId);
        assertEquals("IPM.StickyNote", byId.mMessageClass);
        // mOperation and mBodyFormat were never set, so these assertions pin the saved defaults:
        // OPERATION_NORMAL and "1".
        assertEquals(Note.OPERATION_NORMAL, byId.mOperation);
        assertEquals("Work", byId.mPrimaryCategory);
        assertEquals("Work~Home", byId.mCategories);
        assertEquals("Work", byId.mCategorie);
        assertEquals("Shopping", byId.mSubject);
        assertEquals("milk", byId.mBody);
        assertEquals("1", byId.mBodyFormat);
        assertEquals(4, byId.mBodySize);
        assertEquals(1234567890L, byId.mLastModifiedDate);

        // A lookup by server id is limited to one account, so the same id under account 4 finds
        // nothing.
        assertEquals(note.mId, NoteController.getNote(context, "it's 1", 3).mId);
        assertNull(NoteController.getNote(context, "it's 1", 4));
        // mId + 1 is an unused id here, and a missing row gives null rather than an exception.
        assertNull(NoteController.getNote(context, note.mId + 1));

        byId.mSubject = "Changed";
        NoteController.updateNote(context, byId);
        assertEquals("Changed", NoteController.getNote(context, note.mId).mSubject);
        NoteController.deleteNote(context, note.mId);
        assertNull(NoteController.getNote(context, note.mId));
    }

    @Test
    public void pendingChangesCountsAndOrder() {
        assertFalse(NoteController.havaChangedNote(context));
        // The update and delete markers are each saved once with a server id and once without.
        // This shows that getUpdatedNotes and getDeletedNotes include only the notes that have a
        // server id, while getAddNotes takes the add with none.
        Note added = note(null, 1, Note.OPERATION_ADD, 30);
        Note updated = note("u", 1, Note.OPERATION_UPDATE, 10);
        note(null, 1, Note.OPERATION_UPDATE, 40);
        note("d", 1, Note.OPERATION_DELETE, 20);
        note(null, 1, Note.OPERATION_DELETE, 50);
        Note normal = note("n", 2, Note.OPERATION_NORMAL, 60);

        assertTrue(NoteController.havaChangedNote(context));
        assertEquals(1, NoteController.getAddNotes(context).size());
        assertEquals(added.mId, NoteController.getAddNotes(context).get(0).mId);
        assertEquals(1, NoteController.getUpdatedNotes(context).size());
        assertEquals(updated.mId, NoteController.getUpdatedNotes(context).get(0).mId);
        // getDeletedNotes returns server ids rather than notes, and only "d" qualifies.
        assertEquals(Arrays.asList("d"), NoteController.getDeletedNotes(context));
        // Account 1 holds five notes but counts three, so both pending deletes are left out of the
        // count. Account 2 has only the normal note.
        assertEquals(3, NoteController.getCurrentAccountNoteCount(context, 1));
        assertEquals(1, NoteController.getCurrentAccountNoteCount(context, 2));

        // Marking the normal note as a pending delete drops account 2's count to zero.
        NoteController.setNoteOperation(context, normal.mId, Note.OPERATION_DELETE);
        assertEquals(Note.OPERATION_DELETE, NoteController.getNote(context, normal.mId).mOperation);
        assertEquals(0, NoteController.getCurrentAccountNoteCount(context, 2));

        // Every note made by the helper is in folder 7, and the row id is read from column 0 of
        // the cursor.
        Cursor c = NoteController.getNonDeletedNotes(context, 7, null, null);
        ArrayList<Long> ids = new ArrayList<Long>();
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        // newest first: 40, 30, 10 (deletes left out)
        assertEquals(3, ids.size());
        // Index 0 holds the update saved at time 40 without a server id, and the test keeps no
        // handle to it, so only the later positions are compared.
        assertEquals(added.mId, (long) ids.get(1));
        assertEquals(updated.mId, (long) ids.get(2));
    }

    @Test
    public void batchOfOperationsLeavesExpectedRows() throws Exception {
        // kept, garbage and gone are saved first. kept and touched are then changed only in
        // memory, so the batch alone decides what their rows end up holding.
        Note kept = note("k", 1, Note.OPERATION_ADD, 1);
        Note garbage = note(null, 1, Note.OPERATION_DELETE, 2);
        Note gone = note("x'y", 1, Note.OPERATION_NORMAL, 3);
        Note fresh = new Note();
        fresh.mSubject = "fresh";
        fresh.mAccountId = 1;

        // The _New operation is expected to write kept's new server id and operation but not its
        // subject, as the assertions after the batch show.
        kept.mServerId = "k2";
        kept.mOperation = Note.OPERATION_NORMAL;
        kept.mSubject = "not written by _New";
        // The _Updated operation is likewise expected to store the operation change but leave the
        // saved subject.
        Note touched = note("t", 1, Note.OPERATION_UPDATE, 4);
        touched.mOperation = Note.OPERATION_NORMAL;
        touched.mSubject = "not written by _Updated";

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // One applyBatch inserts fresh, completes kept's add, completes touched's update, deletes
        // by the server id "x'y" (quote included) and clears the pending delete that has no server
        // id.
        ops.add(NoteController.getSaveNoteOperation(context, fresh));
        ops.add(NoteController.getUpdateNoteOperation_New(context, kept));
        ops.add(NoteController.getUpdateNoteOperation_Updated(context, touched));
        ops.add(NoteController.getDeleteNoteOperation(context, "x'y"));
        ops.add(NoteController.getClearGarbageNoteOperation(context));
        context.getContentResolver().applyBatch(EmailContent.AUTHORITY, ops);

        Note k = NoteController.getNote(context, kept.mId);
        assertEquals("k2", k.mServerId);
        assertEquals(Note.OPERATION_NORMAL, k.mOperation);
        assertEquals("subject k", k.mSubject);
        Note t = NoteController.getNote(context, touched.mId);
        assertEquals(Note.OPERATION_NORMAL, t.mOperation);
        assertEquals("subject t", t.mSubject);
        assertNull(NoteController.getNote(context, gone.mId));
        assertNull(NoteController.getNote(context, garbage.mId));
        // Account 1 keeps kept, touched and fresh, and gone and garbage are removed, which gives
        // three.
        assertEquals(3, NoteController.getCurrentAccountNoteCount(context, 1));

        // The insert's id is not read from the batch results. It is taken as the id after touched,
        // the last note saved before the batch.
        fresh.mId = t.mId + 1;
        assertEquals("fresh", NoteController.getNote(context, fresh.mId).mSubject);
        fresh.mSubject = "whole row";
        // getUpdateNoteOperation writes the whole note, so unlike the _New and _Updated forms it
        // carries the subject change to the row.
        context.getContentResolver().applyBatch(EmailContent.AUTHORITY, new ArrayList<>(
                Arrays.asList(NoteController.getUpdateNoteOperation(context, fresh))));
        assertEquals("whole row", NoteController.getNote(context, fresh.mId).mSubject);
    }
}
