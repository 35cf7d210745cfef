/*
 * Stand-in for the Facebook Android SDK 4.x: the method of a Graph request.
 */
package com.facebook;

/**
 * HTTP methods of Graph requests.
 */
public enum HttpMethod {
    GET,
    POST
}
