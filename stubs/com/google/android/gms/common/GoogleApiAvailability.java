/*
 * Stand-in for Google Play services (com.google.android.gms:play-services-base): part of the push
 * stand-in. The stand-in's push service is always there.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Tells whether Google Play services can be used.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    /**
     * @return {@link ConnectionResult#SUCCESS}: the stand-in needs nothing installed
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
