/*
 * Shows an alert dialog whose message joins the caller's content text, the free-space label and
 * the free internal storage, formatted at the moment the dialog is built. newInstance fills the
 * four text fields; onSaveInstanceState stores them as one array, and onCreateDialog reads them
 * back by position. The array order and the indexes read back must stay in step.
 */
package com.android.emailcommon.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Formatter;

/**
 * Dialog that reports low storage. Its text fields are plain public fields set by newInstance and
 * kept in the saved state, so a fragment recreated by the system shows the same text.
 */
public class MemoryLow extends DialogFragment {

    public String store_low_content = null;
    public String free_memory = null;
    public String store_low_title = null;
    public String okay_action = null;

    static public MemoryLow newInstance(Fragment instance,
            String content, String free, String title, String action) {
        final MemoryLow f = new MemoryLow();

        // The caller fragment is recorded as target with request code 0; the dialog itself never
        // calls back to it.
        f.setTargetFragment(instance, 0);

        f.store_low_content = content;
        f.free_memory = free;
        f.store_low_title = title;
        f.okay_action = action;

        return f;
    }

    public final static String TAG = "MomoryLowFragment";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Order is content, free label, title, action; onCreateDialog reads indexes 0 to 3 in the
        // same order.
        outState.putStringArray(TAG, new String[] {
                store_low_content, free_memory, store_low_title, okay_action });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        if (savedInstanceState != null) {
            // A saved state without this key gives a null array here, and indexing it throws.
            String[] text = savedInstanceState.getStringArray(TAG);
            store_low_content = text[0];
            free_memory = text[1];
            store_low_title = text[2];
            okay_action = text[3];
        }
        // Returns 0 when the storage lookup fails, so the dialog then shows a zero size rather
        // than failing.
        long space = StorageUtilities.getAvailableInternalMemorySize(context);

        // A null field is appended as the text "null" by StringBuilder; the message ends with a
        // period after the formatted size.
        StringBuilder sb = new StringBuilder();
        sb.append(store_low_content); sb.append(free_memory);
        sb.append(Formatter.formatFileSize(context, space));
        sb.append(".");
        String message = sb.toString();
        return new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(store_low_title)
            .setMessage(message)
            .setPositiveButton(okay_action,
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialogInterface, int i){
                            dismiss();
                        }
                }
            ).create();
    }
}
