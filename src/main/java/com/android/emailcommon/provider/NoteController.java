/*
 * Gives callers one static entry point for notes. Most methods pass straight to NoteAccess. The
 * get...Operation methods instead build ContentProviderOperation objects that write nothing until
 * a caller applies them, for example in a batch. The update variants differ only in which columns
 * they write.
 */
package com.android.emailcommon.provider;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class NoteController{

	
    static public Note getNote(Context context, long NoteID) {
    	return NoteAccess.getNote(context, NoteID);
    }
    
    static public Note getNote(Context context, String serverId, long mAccountID) {
    	return NoteAccess.getNote(context, serverId, mAccountID);
    }
    
    static public Note saveNote(Context context, Note Note) {
    	return NoteAccess.saveNote(context, Note);
    }
    
    /**
     * Unlike saveNote, this neither checks isSaved nor sets mId; the new id appears only in the
     * result of applying the operation.
     */
    public static ContentProviderOperation getSaveNoteOperation(Context context, Note Note) {
        ContentValues cv = Note.toContentValues();
        return ContentProviderOperation
                .newInsert(Note.CONTENT_URI)
                .withValues(cv)
                .build();
    }
    
    static public Note updateNote(Context context, Note Note) {
    	return NoteAccess.updateNote(context, Note);
    }
    
    /**
     * Writes every column from toContentValues to the row addressed by mId, with no isSaved check.
     */
    public static ContentProviderOperation getUpdateNoteOperation(Context context, Note Note) {
        ContentValues cv = Note.toContentValues();
        return ContentProviderOperation
                .newUpdate(ContentUris.withAppendedId(Note.CONTENT_URI, Note.mId))
                .withValues(cv)
                .build();
    }
    
    /**
     * Writes only serverID and operation, so the stored subject, body and other columns stay as
     * they are.
     */
    public static ContentProviderOperation getUpdateNoteOperation_New(Context context, Note Note) {
        ContentValues cv = new ContentValues();
        cv.put(Note.SERVER_ID, Note.mServerId);
        cv.put(Note.OPERATION, Note.mOperation);
        return ContentProviderOperation
                .newUpdate(ContentUris.withAppendedId(Note.CONTENT_URI, Note.mId))
                .withValues(cv)
                .build();
    }
    
    /**
     * Writes only the operation column of the row addressed by mId.
     */
    public static ContentProviderOperation getUpdateNoteOperation_Updated(Context context, Note Note) {
        ContentValues cv = new ContentValues();
        cv.put(Note.OPERATION, Note.mOperation);
        return ContentProviderOperation
                .newUpdate(ContentUris.withAppendedId(Note.CONTENT_URI, Note.mId))
                .withValues(cv)
                .build();
    }
    
    /**
     * Builds serverID is null and (operation=2 or operation=1). The parentheses make the
     * null-server condition apply to both marks, so only rows that never reached the server and
     * are marked for update or delete are removed.
     */
    static public ContentProviderOperation getClearGarbageNoteOperation(Context context) {
    	String where = "";
    	where += Note.SERVER_ID + " is null and ";
    	where += "(" + Note.OPERATION + "=";
    	where += String.valueOf(Note.OPERATION_DELETE);
    	
    	where += " or ";
    	
    	where += Note.OPERATION + "=";
    	where += String.valueOf(Note.OPERATION_UPDATE);
    	where += ")";
    	
    	return ContentProviderOperation.newDelete(Note.CONTENT_URI)
    			.withSelection(where, null)
    			.build();
    }
    
    /**
     * Deletes the row at once instead of marking it; setNoteOperation is the path that only marks.
     */
    static public void deleteNote(Context context, long NoteID) {
        NoteAccess.deleteNote(context, NoteID);
    }
    
    static public void setNoteOperation(Context context, long NoteID, int operation) {
    	NoteAccess.setNoteOperation(context, NoteID, operation);
    }

    
    /**
     * Matches by server id alone, with no account condition, so every row carrying that server id
     * is deleted whatever its account.
     */
    public static ContentProviderOperation getDeleteNoteOperation(Context context, String serverID) {
    	// escape quotes so the server id stays inside the SQL literal
    	String where = Note.SERVER_ID + "='" + String.valueOf(serverID).replace("'", "''") + "'";
    	
    	return ContentProviderOperation.newDelete(Note.CONTENT_URI)
    			.withSelection(where, null)
    			.build();
    }
    
    static public void clearNoteFolder(Context context, long folderID) {
    	NoteAccess.clearNoteFolder(context, folderID);
    }
    
    static public ArrayList<Note> getAddNotes(Context context) {
    	return NoteAccess.getAddNotes(context);
    }
    
    static public ArrayList<Note> getUpdatedNotes(Context context) {
    	return NoteAccess.getUpdatedNotes(context);
    }
    
    static public ArrayList<String> getDeletedNotes(Context context) {
    	return NoteAccess.getDeletedNotes(context);
    }
    
    static public boolean havaChangedNote(Context context) {
    	return NoteAccess.havaChangedNote(context);
    }    
    
    static public int getCurrentAccountNoteCount(Context context, long mAccountID) {
    	return NoteAccess.getCurrentAccountNoteCount(context, mAccountID);
    }

    static public Cursor getNonDeletedNotes(Context context, long mailboxId, String sort, String filter) {
        return NoteAccess.getNonDeletedNotes(context, mailboxId, sort, filter);
    }
    
}
