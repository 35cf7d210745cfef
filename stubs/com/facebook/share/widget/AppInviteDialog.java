/*
 * Stand-in for the Facebook Android SDK 4.x: the app invite dialog. There are no Facebook friends
 * to invite here, so the invite is only written to the log.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.AppInviteContent;

/**
 * Lets the user invite friends to the app.
 */
public class AppInviteDialog {

    private static final String TAG = "AppInviteDialog";

    private AppInviteDialog() {
    }

    /**
     * @return true: the stand-in can always take an invite
     */
    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        // The activity is ignored; the real show opens the invite dialog from it.
        Log.i(TAG, "Invite sent with the app link " + content.getApplinkUrl());
    }
}
