/*
 * Stand-in for the Facebook Android SDK 4.x: sign-in stand-in (see LocalAccount). It needs no
 * set-up, since nothing reaches Facebook.
 */
package com.facebook;

import android.content.Context;

/**
 * Entry point of the Facebook SDK.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Prepares the SDK. The stand-in holds no connection and reads no application id, so there is
     * nothing to prepare.
     */
    public static void sdkInitialize(Context context) {
    }
}
