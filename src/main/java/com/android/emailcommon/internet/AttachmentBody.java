/*
 * Exposes a stored email attachment record as a mail Body, passing its type, name, size and
 * content id straight through and opening its content as a stream. Content comes from the record's
 * in-memory bytes when present, else from its content URI, which is opened directly as a file or
 * through the context's content resolver. Lookup failures are turned into MessagingException.
 */
package com.android.emailcommon.internet;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class AttachmentBody implements Body {

    EmailContent.Attachment mAttachmentBody;
    
    Context mContext;

    public AttachmentBody(Context context, EmailContent.Attachment attachment) {
        mContext = context;
        mAttachmentBody = attachment;
    }

    public String getMimeType() {
        return mAttachmentBody.mMimeType;
    }

    public String getFileName() {
        return mAttachmentBody.mFileName;
    }

    public long getFileSize() {
        return mAttachmentBody.mSize;
    }

    public String getContentId() {
        return mAttachmentBody.mContentId;
    }

    /**
     * Bit 0x8000 of the flags chooses the disposition: flags of 0x8001 give "inline", and flags of
     * 0x0001 give "attachment".
     */
    public String getDispositionType() {
        return ((mAttachmentBody.mFlags & 0x8000) != 0) ?
                "inline" : "attachment"; 
    }

    @Override
    public InputStream getInputStream() throws MessagingException {

        InputStream inStream = null;
        try
        {
            // In-memory bytes take priority, so the URI is never read when they are set.
            if (mAttachmentBody.mContentBytes != null) {
                inStream = new ByteArrayInputStream(mAttachmentBody.mContentBytes);
            } else {
                Uri fileUri = Uri.parse(mAttachmentBody.mContentUri);
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                // Files on external storage are opened directly, everything else via the resolver
                boolean bDocument = (fileUri == null || !fileUri.toString().startsWith(path)) ? false : true;
                if (bDocument) {
                    inStream = new FileInputStream(fileUri.toString());
                } else {
                    inStream = mContext.getContentResolver().openInputStream(fileUri);
                }
            }
        } catch (FileNotFoundException fileNotFoundException) {
            throw new MessagingException("Attachment not found", fileNotFoundException);
        } catch (NullPointerException np) {
            throw new MessagingException("Attachment has no content", np);
        }
        return inStream;
    }
}
