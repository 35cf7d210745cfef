/*
 * Stand-in for the Facebook Android SDK 4.x: what a share reports.
 */
package com.facebook.share;

/**
 * Something that shares content on Facebook.
 */
public interface Sharer {

    /**
     * The outcome of a successful share; the app reads nothing from it.
     */
    final class Result {
    }
}
