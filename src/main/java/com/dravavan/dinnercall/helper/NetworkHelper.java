/*
 * Wraps HttpURLConnection for the backend calls. openConnection applies the shared timeouts and
 * turns off caching, the GET and form POST methods set up the request, and readResponse turns a
 * reply of any status into a Response holding the code and a UTF-8 body. Each public call opens
 * and disconnects its own connection, and no state is kept between calls.
 */
package com.dravavan.dinnercall.helper;

import android.content.Context;

import com.dravavan.dinnercall.model.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * NetworkHelper - Blocking HTTP calls to the backend, made from the background step of the
 * network tasks. Each call returns the status code and the body for every status, so callers can
 * read the server's message on 400, 403 or 404 too. An exception means the request never got an
 * answer; callers then use {@code new Response("", 0)}.
 */
public class NetworkHelper {

    /*Time allowed to open the connection, in milliseconds*/
    private static final int CONNECT_TIMEOUT = 15000;
    /*Time allowed to wait for data once connected, in milliseconds*/
    private static final int READ_TIMEOUT = 30000;

    /**
     * Sends a GET to the given URL, which must already hold its query string.
     *
     * @param context the caller; not used by the request itself
     * @param url     the full URL, http or https
     * @return the status code and the body (the error body for codes of 400 and above)
     * @throws IOException when the server cannot be reached or the connection breaks
     */
    public static Response performGetHttpsCall(Context context, String url) throws IOException {
        HttpURLConnection connection = openConnection(url);
        try {
            connection.setRequestMethod("GET");
            // getResponseCode, inside readResponse, is what sends the GET and waits for the reply.
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends a POST whose body is the given fields, form-urlencoded in UTF-8. A null value is
     * sent as an empty one.
     *
     * @param context    the caller; not used by the request itself
     * @param url        the full URL, http or https
     * @param parameters the form fields
     * @return the status code and the body (the error body for codes of 400 and above)
     * @throws IOException when the server cannot be reached or the connection breaks
     */
    public static Response performPostHttpsCall(Context context, String url, HashMap<String, String> parameters)
            throws IOException {
        // Encoding first gives the exact byte count that fixed-length streaming needs before the
        // connection opens.
        byte[] body = encodeForm(parameters).getBytes("UTF-8");

        HttpURLConnection connection = openConnection(url);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // This must be set before getOutputStream. It sends a Content-Length of body.length,
            // and the stream then takes exactly that many bytes.
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // Closing the stream ends the body before the response is read.
                out.close();
            }
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    // A plain HttpURLConnection serves both schemes, so an http:// base URL works as well.
    // MultipartUtility opens its uploads here too, with a longer read timeout.
    static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // Without caching, every reply comes from the server.
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Joins the pairs as key=value separated by &, each side URL-encoded in UTF-8. For example,
     * {"a": "x y", "b": null} gives "a=x+y&b=". Pairs come in HashMap order, which is unspecified,
     * and an empty map gives an empty body.
     */
    private static String encodeForm(HashMap<String, String> parameters) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (form.length() > 0)
                form.append('&');
            String value = entry.getValue() == null ? "" : entry.getValue();
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return form.toString();
    }

    // Below 400 the body is the input stream; from 400 up it is the error stream, which may be
    // absent for an empty body.
    static Response readResponse(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // For codes of 400 and above, getInputStream throws, so the error stream is read instead.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null)
            return new Response("", code);

        // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across two
        // reads is decoded whole. The charset declared by the server is not consulted.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
        } finally {
            // Closed in finally, so a failed read does not leave the stream open.
            in.close();
        }
        return new Response(content.toString("UTF-8"), code);
    }
}
