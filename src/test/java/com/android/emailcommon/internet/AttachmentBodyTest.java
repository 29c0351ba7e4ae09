/*
 * Checks that AttachmentBody serves an attachment's bytes from memory, from a plain file path or
 * through the content resolver, and that it reports the right disposition. Robolectric supplies
 * the application context, external storage and the shadow resolver. The first test reuses one
 * mutable Attachment and builds a new AttachmentBody for each case, so the order in which
 * mContentBytes and mContentUri are set or cleared decides which source each read uses.
 */
package com.android.emailcommon.internet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;

import com.android.emailcommon.mail.AllowedSizeExceedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AttachmentBodyTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] bytes = "attachment bytes".getBytes();

    /**
     * Reads the body's stream to the end and closes it through try-with-resources, so each
     * assertion compares whole contents and no file handle stays open between cases.
     */
    private static byte[] read(AttachmentBody body) throws Exception {
        try (InputStream in = body.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void bytesComeFromMemoryFileOrContentUri() throws Exception {
        EmailContent.Attachment attachment = new EmailContent.Attachment();
        // In-memory bytes are set first, and the assertion expects them back unchanged.
        attachment.mContentBytes = bytes;
        assertArrayEquals(bytes, read(new AttachmentBody(context, attachment)));

        File file = new File(Environment.getExternalStorageDirectory(), "held.bin");
        Files.write(file.toPath(), bytes);
        // Clearing the bytes makes the next body use mContentUri, which here is an absolute file
        // path rather than a content URI.
        attachment.mContentBytes = null;
        attachment.mContentUri = file.getAbsolutePath();
        assertArrayEquals(bytes, read(new AttachmentBody(context, attachment)));

        attachment.mContentUri = "content://com.example.files/att/1";
        // The stream is registered for this exact parsed URI, so a content: scheme value is
        // expected to be read through the resolver and not from the file system.
        shadowOf(context.getContentResolver()).registerInputStream(
                android.net.Uri.parse(attachment.mContentUri), new ByteArrayInputStream(bytes));
        assertArrayEquals(bytes, read(new AttachmentBody(context, attachment)));

        // This path is in the same directory but was never written, and opening it is expected to
        // surface as a MessagingException.
        attachment.mContentUri = new File(file.getParentFile(), "gone.bin").getAbsolutePath();
        assertThrows(MessagingException.class, () -> new AttachmentBody(context, attachment).getInputStream());
        // With neither bytes nor a URI there is no source at all, and this is also expected to
        // throw MessagingException.
        attachment.mContentUri = null;
        assertThrows(MessagingException.class, () -> new AttachmentBody(context, attachment).getInputStream());
    }

    @Test
    public void dispositionAndSizeError() {
        EmailContent.Attachment attachment = new EmailContent.Attachment();
        // A flag word with 0x8000 set next to another bit is expected to give "inline", and the
        // same word without 0x8000 gives "attachment".
        attachment.mFlags = 0x8000 | 1;
        assertEquals("inline", new AttachmentBody(context, attachment).getDispositionType());
        attachment.mFlags = 1;
        assertEquals("attachment", new AttachmentBody(context, attachment).getDispositionType());

        // AllowedSizeExceedException is checked as a MessagingException that carries type code 21
        // and keeps both its message and its cause.
        MessagingException e = new AllowedSizeExceedException("too big", new RuntimeException());
        assertEquals(21, e.getExceptionType());
        assertEquals("too big", e.getMessage());
        assertTrue(e.getCause() instanceof RuntimeException);
    }
}
