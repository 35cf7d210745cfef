/*
 * Stand-in for the Instance ID API (com.google.android.gms:play-services-iid): push stand-in. The
 * instance id is made on this machine once per app install and kept in the app's preferences; a
 * token names that id, the sender and the scope. Nothing reaches Google.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

/**
 * The identity of this app install, which push senders address.
 */
public class InstanceID {

    private static final String PREFERENCES = "com.google.android.gms.iid";
    private static final String KEY_ID = "id";

    private final String mId;

    private InstanceID(String id) {
        mId = id;
    }

    public static synchronized InstanceID getInstance(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_ID, id).commit();
        }
        return new InstanceID(id);
    }

    /**
     * @param authorizedEntity the sender that may use the token
     * @param scope            what the sender may do with it
     * @param options          further options; the stand-in takes none
     * @return the token of this install for that sender and scope
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) {
        // Built locally and returned at once; the real getToken blocks on a network call and may
        // throw IOException.
        return String.format("%s:%s:%s", mId, authorizedEntity, scope);
    }
}
