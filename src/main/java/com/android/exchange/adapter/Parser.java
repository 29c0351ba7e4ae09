package com.android.exchange.adapter;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * Reads an ActiveSync WBXML document: the header, code pages, inline strings and opaque data.
 * Subclasses walk it with nextTag, read element text with getValue and skip what they don't
 * want with skipTag.
 */
public abstract class Parser {
    public static final int START_DOCUMENT = 0;
    public static final int END = 3;
    /**
     * END_DOCUMENT equals END, so nextTag's callers cannot tell them apart by value. Loops stop on
     * either.
     */
    public static final int END_DOCUMENT = 3;

    /** The end of the stream: END_DOCUMENT shares END's code, so nextToken needs its own. */
    private static final int EOF = 1;
    private static final int START = 2;
    private static final int TEXT = 4;

    private static final int SWITCH_PAGE = 0x00;
    private static final int END_TOKEN = 0x01;
    private static final int ENTITY = 0x02;
    private static final int STR_I = 0x03;
    private static final int OPAQUE = 0xC3;

    private final InputStream mIn;
    private int mPage = 0;
    /** The open elements, innermost first. */
    private final ArrayDeque<Integer> mOpen = new ArrayDeque<Integer>();
    /** Set when the last start tag has no content: its end comes next without a token. */
    private boolean mNoContent = false;
    /** The text of the last TEXT token. */
    private byte[] mText;

    /** The last start tag read by nextTag, or the tag whose end was last read. */
    public int tag;

    public Parser(InputStream in) throws IOException {
        mIn = in;
        // The header must be read in this order before the first token: the version byte, then the
        // public id, charset and string-table length as multi-byte integers.
        readByte(); // version
        readInt(); // public id
        readInt(); // charset: UTF-8 is the one ActiveSync uses
        // The string table is skipped. Tokens that refer into it have the high bit set and fail as
        // unsupported.
        for (int length = readInt(); length > 0; length--) {
            readByte(); // string table
        }
    }

    public abstract boolean parse() throws IOException;

    private int readByte() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    /** A multi-byte integer: 7 bits a byte, the high bit set on all but the last. */
    private int readInt() throws IOException {
        int result = 0;
        int b;
        do {
            b = readByte();
            // Example: bytes 0x81 0x20 give (1 << 7) | 0x20 = 160. More than five bytes shift bits
            // out of the int.
            result = (result << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return result;
    }

    /** Reads the next event: START, END, TEXT or EOF. */
    private int nextToken() throws IOException {
        // An element without content has no END token in the stream, so its end is reported here
        // before anything more is read.
        if (mNoContent) {
            mNoContent = false;
            tag = mOpen.pop();
            return END;
        }
        while (true) {
            int b = mIn.read();
            if (b < 0) {
                // Running out of input inside an open element is an error. Only at the top level
                // is it a normal end.
                if (!mOpen.isEmpty()) {
                    throw new EOFException();
                }
                return EOF;
            }
            switch (b) {
                case SWITCH_PAGE:
                    // The page stays in effect for all later tags until the next SWITCH_PAGE.
                    mPage = readByte();
                    break;
                case END_TOKEN:
                    tag = mOpen.pop();
                    return END;
                case ENTITY:
                    // An entity's value is read and dropped, not added to any text.
                    readInt();
                    break;
                case STR_I: {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    // An inline string ends at a 0 byte. The bytes are kept raw and decoded as
                    // UTF-8 by getValue.
                    for (int c = readByte(); c != 0; c = readByte()) {
                        text.write(c);
                    }
                    mText = text.toByteArray();
                    return TEXT;
                }
                case OPAQUE: {
                    // The length comes first. read() may return fewer bytes than asked for, so the
                    // loop keeps filling.
                    mText = new byte[readInt()];
                    for (int read = 0; read < mText.length; ) {
                        int n = mIn.read(mText, read, mText.length - read);
                        if (n < 0) {
                            throw new EOFException();
                        }
                        read += n;
                    }
                    return TEXT;
                }
                default:
                    // Tokens with the high bit set (attributes, other global codes) and token
                    // numbers below 5 (the global codes SWITCH_PAGE to LITERAL) are rejected.
                    if ((b & 0x80) != 0 || (b & 0x3F) < 5) {
                        throw new IOException("Unsupported WBXML token " + b);
                    }
                    // Example: page 17, token 10 gives 17 * 64 + 10 = 1098.
                    tag = (mPage << 6) | (b & 0x3F);
                    mOpen.push(tag);
                    // When bit 0x40 is clear the element has no content, and the next call reports
                    // its END.
                    mNoContent = (b & 0x40) == 0;
                    return START;
            }
        }
    }

    /**
     * The next start tag's number (also left in tag), or END once the element endingTag closes,
     * or END_DOCUMENT at the end of the document.
     */
    public int nextTag(int endingTag) throws IOException {
        // Text tokens and the ends of inner elements are passed over.
        while (true) {
            int type = nextToken();
            if (type == START) {
                return tag;
            } else if (type == EOF) {
                return END_DOCUMENT;
            } else if (type == END && tag == endingTag) {
                return END;
            }
        }
    }

    /** Skips the open element with everything in it. */
    public void skipTag() throws IOException {
        // Call this right after a START. The loop runs until that element is popped, leaving the
        // stack smaller than now.
        int depth = mOpen.size();
        while (mOpen.size() >= depth) {
            if (nextToken() == EOF) {
                // Input ending with nothing open just stops here. Inside an element, nextToken
                // throws EOFException instead.
                return;
            }
        }
    }

    /** The open element's text, or null; its end is consumed. */
    private byte[] readValue() throws IOException {
        byte[] value = null;
        int depth = mOpen.size();
        while (mOpen.size() >= depth) {
            int type = nextToken();
            // Only text directly inside the element counts, so text of nested elements is passed
            // over. With several text tokens the last one wins.
            if (type == TEXT && mOpen.size() == depth) {
                value = mText;
            } else if (type == EOF) {
                break;
            }
        }
        return value;
    }

    /** The open element's text ("" for none); its end is consumed. */
    public String getValue() throws IOException {
        byte[] value = readValue();
        return value == null ? "" : new String(value, "UTF-8");
    }

    /** The open element's text as a number (0 for none); its end is consumed. */
    public int getValueInt() throws IOException {
        String value = getValue().trim();
        // Non-numeric text throws NumberFormatException.
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    /** Copies the open element's text or opaque data to out; its end is consumed. */
    public void getValueToOutStream(OutputStream out) throws IOException {
        byte[] value = readValue();
        if (value != null) {
            out.write(value);
        }
    }
}
