/*
 * Stand-in for Google Play services (com.google.android.gms:play-services-base): the result codes
 * of the availability check (see GoogleApiAvailability, part of the push stand-in).
 */
package com.google.android.gms.common;

/**
 * Result codes of Google Play services.
 */
public final class ConnectionResult {

    /** Google Play services are there and can be used. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
