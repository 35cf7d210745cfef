/*
 * Sends a multipart/form-data upload over a connection opened by NetworkHelper. The constructor
 * sets the headers and opens the output stream, each addFilePart appends one part, and finish
 * writes the closing boundary and reads the reply through NetworkHelper.readResponse. Calls must
 * come in that order; after finish the stream is closed and the connection released.
 */
package com.dravavan.dinnercall.helper;

import android.content.Context;

import com.dravavan.dinnercall.model.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * MultipartUtility - Sends a multipart/form-data POST. The constructor opens the request, each
 * addFilePart writes one part, and finish() closes the body and reads the answer.
 */
public class MultipartUtility {

    private static final String LINE_END = "\r\n";
    /*Time allowed to wait for data once connected, in milliseconds*/
    private static final int READ_TIMEOUT = 60000;

    private final String mBoundary;
    private final String mCharset;
    private final HttpURLConnection mConnection;
    private final OutputStream mOutputStream;

    /**
     * Opens a POST to the given URL.
     *
     * @param context the caller; not used by the request itself
     * @param url     the full URL, query string included
     * @param charset the charset of the part headers, e.g. "UTF-8"
     * @throws IOException when the server cannot be reached
     */
    public MultipartUtility(Context context, String url, String charset) throws IOException {
        mCharset = charset;
        // The boundary has the form "===<current millis>===". The server splits the body on it, so
        // it must not occur inside any part's bytes.
        mBoundary = "===" + System.currentTimeMillis() + "===";

        mConnection = NetworkHelper.openConnection(url);
        // Set after openConnection, so the upload gets 60 s instead of the 30 s read timeout set
        // there.
        mConnection.setReadTimeout(READ_TIMEOUT);
        mConnection.setDoOutput(true);
        mConnection.setDoInput(true);
        mConnection.setRequestMethod("POST");
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        // Opening the output stream connects, so every request header must already be set; a
        // connect failure throws from here.
        mOutputStream = mConnection.getOutputStream();
    }

    /**
     * Adds a JPEG file part. The name is used both as the field name and as the file name, e.g.
     * "picture.jpeg".
     *
     * @param fileName the field and file name
     * @param data     the JPEG bytes
     */
    public void addFilePart(String fileName, byte[] data) throws IOException {
        String header = "--" + mBoundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + fileName + "\"" + LINE_END
                + "Content-Type: image/jpeg" + LINE_END
                + LINE_END;
        // The header text is encoded with mCharset, while the image bytes go out unchanged,
        // followed by the CRLF that ends the part.
        mOutputStream.write(header.getBytes(mCharset));
        mOutputStream.write(data);
        mOutputStream.write(LINE_END.getBytes(mCharset));
    }

    /**
     * Writes the closing boundary, sends the request and reads the answer.
     *
     * @return the status code and the body (the error body for codes of 400 and above)
     * @throws IOException when the connection breaks
     */
    public Response finish() throws IOException {
        try {
            // The closing delimiter is the boundary with a trailing "--"; without it the server
            // sees an unterminated body.
            mOutputStream.write(("--" + mBoundary + "--" + LINE_END).getBytes(mCharset));
            mOutputStream.close();

            return NetworkHelper.readResponse(mConnection);
        } finally {
            // disconnect runs even when writing or reading throws, so no path leaves the
            // connection open.
            mConnection.disconnect();
        }
    }
}
