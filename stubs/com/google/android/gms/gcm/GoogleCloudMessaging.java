/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm): part of the push
 * stand-in.
 */
package com.google.android.gms.gcm;

/**
 * Google Cloud Messaging constants.
 */
public final class GoogleCloudMessaging {

    /** The scope of a token that receives GCM messages (see com.google.android.gms.iid.InstanceID). */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
