/*
 * Parses a reply whose root is element 1285, reading a status and walking down through response,
 * fetch and properties elements to a message body. The body data goes straight to mOutputStream
 * when the caller set it; otherwise it goes into mMessage's HTML or text fields. Callers set these
 * public fields before calling parse. If neither is set, the body is not stored anywhere. Success
 * is judged on the status value read last.
 */
package com.android.exchange.adapter;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmailFetchParser extends Parser {

    private String mMimeContent = null;
    /**
     * Both the top-level status and each per-fetch status write here, so the value read last
     * decides the result.
     */
    private int mStatus = 0;
    public OutputStream mOutputStream = null;
    public EmailContent.Message mMessage = null;

    public EmailFetchParser(final InputStream in) throws IOException {
        super(in);
    }

    public String getMimeContent() {
        return mMimeContent;
    }
    public int getStatus() {
        return mStatus;
    }
    @Override
    public boolean parse() throws IOException {
        boolean res = false;
        // ItemOperations root
        if (nextTag(START_DOCUMENT) != 1285) {
            throw new IOException();
        }
        while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
            if (tag == 1293) {
                mStatus = getValueInt();
            } else if (tag == 1294) {
                ParserResponse();
            } else {
                skipTag();
            }
        }
        // Success needs status 1. For example, a fetch status of 2 read after a top-level status
        // of 1 leaves mStatus at 2, and parse returns false.
        if (mStatus == 1) {
            res = true;
        }
        return res;
    }
    /**
     * Descends into each child tagged 1286 inside the response element; any other child is skipped
     * whole.
     */
    private void ParserResponse() throws IOException {
        while (nextTag(1294) != END) {
            if (tag == 1286) {
                ParserFetch();
            } else {
                skipTag();
            }
        }
    }
    private void ParserFetch() throws IOException {
        while (nextTag(1286) != END) {
            if (tag == 1293) {
                mStatus = getValueInt();
            } else if (tag == 1291) {
                ParserProperties();
            } else {
                skipTag();
            }
        }
    }
    /**
     * Only the body element is read from the properties; every other property is skipped.
     */
    private void ParserProperties() throws IOException {
        while (nextTag(1291) != END) {
            if (tag == Tags.BASE_BODY) {
                bodyParser();
            }  else {
                skipTag();
            }
        }

    }

    /**
     * Body type defaults to "1" when the reply omits Tags.BASE_TYPE.
     */
    private void bodyParser() throws IOException {
        // body stays null unless data is read into memory below, and that null is what gets stored
        // on mMessage.
        String bodyType = "1";
        String body = null;

        while (nextTag(Tags.BASE_BODY) != END) {
            switch(tag) {
                case Tags.BASE_TYPE:
                    bodyType = getValue();
                    break;
                case Tags.BASE_DATA:
                    // Streaming to mOutputStream takes priority, so the text is not kept in
                    // memory. body then stays null, and a set mMessage gets a null body field
                    // below.
                    if (mOutputStream != null) {
                        getValueToOutStream(mOutputStream);
                    } else {
                        if (mMessage != null) {
                            body = getValue();
                        }
                    }
                    break;
                default:
                    skipTag();
            }
        }
        // Body type "2" is HTML
        if (mMessage != null && bodyType.equals("2")) {
            mMessage.mHtml = body;
            if (body != null && body.length() > 0) {
                mMessage.mText = Utility.filterHtmlString(mMessage.mHtml);
            }
        } else if (mMessage != null) {
            mMessage.mText = body;
        }

    }



}
