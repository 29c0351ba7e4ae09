package com.android.exchange.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Writes an ActiveSync WBXML document. Calls chain: start(a).data(b, "x").end().done(); then
 * toByteArray() hands over the bytes to send.
 */
public class Serializer {
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private final ArrayDeque<Integer> mOpen = new ArrayDeque<Integer>();
    private int mPage = 0;
    /** A started element not written yet, since whether it has content is not known; or -1. */
    private int mPending = -1;

    public Serializer() {
        // version 1.3, unknown public id, UTF-8, no string table
        mOut.write(0x03);
        mOut.write(0x01);
        mOut.write(0x6A);
        mOut.write(0x00);
    }

    private void writePending(boolean content) {
        if (mPending < 0) {
            return;
        }
        // The page sits above bit 6: 1157 is page 18, token 5.
        int page = mPending >> 6;
        // SWITCH_PAGE is written only when the page changes, so mPage always mirrors the page the
        // reader is on.
        if (page != mPage) {
            mOut.write(0x00);
            mOut.write(page);
            mPage = page;
        }
        // The 0x40 bit marks content. Without it the reader expects no END token, so end() must
        // write none.
        mOut.write((mPending & 0x3F) | (content ? 0x40 : 0));
        mPending = -1;
    }

    /** Opens an element. */
    public Serializer start(int tag) throws IOException {
        // Opening a child shows that the parent has content, so a pending parent goes out with the
        // content bit.
        writePending(true);
        mPending = tag;
        mOpen.push(tag);
        return this;
    }

    /** Closes the innermost open element. */
    public Serializer end() throws IOException {
        if (mOpen.isEmpty()) {
            throw new IOException("No open element to end");
        }
        mOpen.pop();
        // Still pending means nothing was written inside, so the tag goes out as empty, with no
        // END token.
        if (mPending >= 0) {
            writePending(false);
        } else {
            mOut.write(0x01);
        }
        return this;
    }

    /** Writes an empty element. */
    public Serializer tag(int tag) throws IOException {
        return start(tag).end();
    }

    /** Writes an element holding the text value. */
    public Serializer data(int tag, String value) throws IOException {
        start(tag);
        // This is written before STR_I so that the tag carries the content bit.
        writePending(true);
        mOut.write(0x03);
        // A null value throws NullPointerException here.
        mOut.write(value.getBytes("UTF-8"));
        mOut.write(0x00);
        return end();
    }

    /** Finishes the document; every element must be closed. */
    public void done() throws IOException {
        // This only checks. It writes nothing, and toByteArray gives the same bytes with or
        // without it.
        if (!mOpen.isEmpty()) {
            throw new IOException("Elements left open: " + mOpen.size());
        }
    }

    /** The document written so far. */
    public byte[] toByteArray() {
        return mOut.toByteArray();
    }
}
