/*
 * Immutable pair of body text and status code, both set once in the constructor. Callers test the
 * code first, as the token request does against 200, and read the content only when the code shows
 * success.
 */
package com.dravavan.dinnercall.model;

/**
 * the status code and body of one HTTP call; a code of 0 means the call never reached the server
 */
public class Response {
    /**
     * Not parsed from JSON: NetworkHelper builds it, and callers build ("", 0) on a transport
     * failure.
     */
    private String content;
    private int code;

    public Response(String content, int code) {
        this.content = content;
        this.code = code;
    }

    public String getContent() {
        return content;
    }

    public int getCode() {
        return code;
    }
}
