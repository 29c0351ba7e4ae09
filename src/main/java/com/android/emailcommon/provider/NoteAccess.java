/*
 * Runs note reads and writes against the note table through the ContentResolver, turning cursor
 * rows into Note objects with restore and Notes into rows with toContentValues. Selections are
 * built by joining column names and values into SQL strings. The operation column serves as a
 * change log: getAddNotes, getUpdatedNotes and getDeletedNotes gather marked notes, and
 * setNoteOperation changes the mark. Each method that opens a cursor closes it in a finally block,
 * except getNonDeletedNotes, which hands its cursor to the caller.
 */
package com.android.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class NoteAccess {

    /**
     * Builds a selection such as _id=42 and returns the first matching row as a Note, or null when
     * none matches.
     */
    static public Note getNote(Context context, long NoteID) {
        Cursor c = null;
        Note Note = null;
        String sWhere = Note.ID  + "=" ;
        sWhere += Long.toString(NoteID);
        try {
            c = context.getContentResolver().query(Note.CONTENT_URI,
            		Note.CONTENT_PROJECTION,
            		sWhere, null, null);
            if (c.moveToNext()) {
            	Note = new Note();
            	Note.restore(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return Note;
    }
    
    /**
     * Matches on server id and account together, for example serverID='abc' and accountId=5, and
     * returns the first such row or null.
     */
    static public Note getNote(Context context, String serverId, long mAccountID) {
        Cursor c = null;
        Note Note = null;
        String sWhere = Note.SERVER_ID  + "='" ;
        // escape quotes so the server id stays inside the SQL literal
        sWhere += String.valueOf(serverId).replace("'", "''");
        sWhere += "'";
        
        sWhere += " and " + Note.ACCOUNT_ID  + "=" ;
        sWhere += Long.toString(mAccountID);
        try {
            c = context.getContentResolver().query(Note.CONTENT_URI,
            		Note.CONTENT_PROJECTION,
            		sWhere, null, null);
            if (c.moveToNext()) {
            	Note = new Note();
            	Note.restore(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return Note;
    }

    /**
     * Throws if isSaved reports the note as already stored. After the insert, the id is parsed
     * from the second path segment of the returned URI, so a URI with path /note/42 sets mId to
     * 42.
     */
    static public Note saveNote(Context context, Note Note) {
        if (Note.isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri res = context.getContentResolver().insert(Note.CONTENT_URI,
        		Note.toContentValues());
        Note.mId = Long.parseLong(res.getPathSegments().get(1));
        return Note;
    }

    /**
     * Only for a note that isSaved reports as stored; writes every column from toContentValues to
     * the row addressed by mId.
     */
    static public Note updateNote(Context context, Note Note) {
        if (!Note.isSaved()) {
            throw new UnsupportedOperationException();
        }
        ContentValues cv = Note.toContentValues();
        Uri uri = ContentUris.withAppendedId(Note.CONTENT_URI, Note.mId);
        context.getContentResolver().update(uri, cv, null, null);

        return Note;
    }
    
    /**
     * Removes the row outright, unlike setNoteOperation with OPERATION_DELETE, which only marks it
     * for getDeletedNotes.
     */
    static public void deleteNote(Context context, long NoteID) {
        String where = Note.ID + "=" + String.valueOf(NoteID);
        context.getContentResolver().delete(Note.CONTENT_URI, where, null);
    }
    
    /**
     * Removes every row in the folder, whatever its operation mark, including rows with pending
     * changes.
     */
    static public void clearNoteFolder(Context context, long folderID) {
        String where = Note.FOLDER_ID + "=" + String.valueOf(folderID);
        context.getContentResolver().delete(Note.CONTENT_URI, where, null);
    }
    
    /**
     * Has no server-id condition, so notes that have never reached the server are included.
     * Returns an empty list when nothing matches.
     */
    static public ArrayList<Note> getAddNotes(Context context) {
    	ArrayList<Note> result = new ArrayList<Note>();
    	
        Cursor c = null;
        String where = Note.OPERATION + "=" + String.valueOf(Note.OPERATION_ADD);
        try {
            c = context.getContentResolver().query(Note.CONTENT_URI,
            		Note.CONTENT_PROJECTION,
            		where, null, null);
            while(c.moveToNext())
            {
	            Note Note = new Note();
	            Note.restore(c);
	            result.add(Note);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return result;
    }
    
    /**
     * With mailboxId 7 and filter F, the selection becomes (operation<>2 and folderID=7) and (F);
     * the parentheses stop an or inside F from escaping the folder condition. Rows marked add,
     * update or normal are all included. With no sort, the newest LastModifiedDate comes first.
     * Only ids are projected, and the caller must close the returned cursor.
     */
    static public Cursor getNonDeletedNotes(Context context, long mailboxId, String sort, String filter) {
    	String sWhere = Note.OPERATION + "<>" + String.valueOf(Note.OPERATION_DELETE);

    	sWhere += " and " + Note.FOLDER_ID + "=" + String.valueOf(mailboxId);
    	if(null != filter)
    		sWhere = "(" + sWhere + ") and (" + filter + ")";
    	
    	String sortOrder = sort;
    	if(null == sortOrder)
    		sortOrder = Note.LAST_MODIFIED_DATE + " DESC";
    	
        return context.getContentResolver().query(
        		Note.CONTENT_URI, Note.ID_PROJECTION,
        		sWhere,
                null, sortOrder);
    }
    
    /**
     * Skips notes with no server id, so only notes the server already knows are returned as
     * updates.
     */
    static public ArrayList<Note> getUpdatedNotes(Context context) {
    	ArrayList<Note> result = new ArrayList<Note>();
    	
        Cursor c = null;
        String where = Note.OPERATION + "=" + String.valueOf(Note.OPERATION_UPDATE);
        where += " and not(" + Note.SERVER_ID + " is null)";
        try {
            c = context.getContentResolver().query(Note.CONTENT_URI,
            		Note.CONTENT_PROJECTION,
            		where, null, null);
            while(c.moveToNext())
            {
	            Note Note = new Note();
	            Note.restore(c);
	            result.add(Note);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }
    
    /**
     * Returns server ids only, read from index 1 of CONTENT_SERVER_PROJECTION, which is the index
     * CONTENT_SERVER_ID_COLUMN names.
     */
    static public ArrayList<String> getDeletedNotes(Context context) {
    	ArrayList<String> serverIDList = new ArrayList<String>();

        Cursor c = null;
        String where = Note.OPERATION + "=" + String.valueOf(Note.OPERATION_DELETE);
        where += " and not(" + Note.SERVER_ID + " is null)";
        try {
            c = context.getContentResolver().query(Note.CONTENT_URI,
            		Note.CONTENT_SERVER_PROJECTION,
            		where, null, null);
            while(c.moveToNext())
            {
            	String serverID = c.getString(Note.CONTENT_SERVER_ID_COLUMN);
            	serverIDList.add(serverID);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return serverIDList;
    }
    
    static public void setNoteOperation(Context context, long NoteID, int operation) {
        ContentValues cv = new ContentValues();
        cv.put(Note.OPERATION, operation);

        Uri uri = ContentUris.withAppendedId(Note.CONTENT_URI, NoteID);
        context.getContentResolver().update(uri, cv, null, null);
    }
    
    /**
     * Returns true if any row in any account carries an add, update or delete mark; moveToFirst on
     * an empty cursor gives false.
     */
    static public boolean havaChangedNote(Context context) {
    	boolean result = false;
    	
        Cursor c = null;
        String where = Note.OPERATION + "=" + String.valueOf(Note.OPERATION_ADD);
        where += " or " + Note.OPERATION + "=" + String.valueOf(Note.OPERATION_UPDATE);
        where += " or " + Note.OPERATION + "=" + String.valueOf(Note.OPERATION_DELETE);
        try {
            c = context.getContentResolver().query(Note.CONTENT_URI,
            		Note.CONTENT_PROJECTION,
            		where, null, null);
            if(c.moveToFirst())
            {
            	result = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return result;
    }
    
    /**
     * Counts the account's rows not marked for delete, using the cursor's row count. A null or
     * empty cursor leaves the count at 0.
     */
    static public int getCurrentAccountNoteCount(Context context, long mAccountID) {
    	int count = 0;
        Cursor c = null;
        String sWhere = Note.ACCOUNT_ID  + "=" ;
        sWhere += Long.toString(mAccountID);
        sWhere += " and " + Note.OPERATION + " <>" + String.valueOf(Note.OPERATION_DELETE);
        try {
            c = context.getContentResolver().query(Note.CONTENT_URI,
            		Note.CONTENT_PROJECTION,
            		sWhere, null, null);
            if(c != null && c.moveToFirst())
            {
               count = c.getCount();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return count;
    }
}
