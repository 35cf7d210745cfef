/*
 * Stand-in for the Facebook Android SDK 4.x: sign-in stand-in. A login completes for the local
 * account (see com.facebook.LocalAccount) and is reported on the main thread; nothing reaches
 * Facebook.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalAccount;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Logs the user in and out. A login grants the permissions asked for; entries holding several
 * names separated by commas are split, as the login service reads its scope. The login completes
 * on the main thread after the call has returned: the token becomes the current one and the
 * callback last registered hears onSuccess. Logins asked for before that moment join the pending
 * one, so back-to-back read and publish logins complete once, with all their permissions. A user
 * who logs in again keeps the permissions granted before.
 */
public class LoginManager {

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;
    private Set<String> mPendingPermissions;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * @param callbackManager the manager of the screen that logs in
     * @param callback        hears the outcome of the next logins
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callbackManager is ignored; in the real SDK the outcome reaches the callback only
        // when the activity hands onActivityResult to that manager.
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The activity is ignored and publish names are not refused, whereas the real read login
        // opens the login screen and throws on publish permissions.
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        boolean pending = mPendingPermissions != null;
        if (!pending) {
            mPendingPermissions = new LinkedHashSet<String>();
        }
        for (String permission : permissions) {
            for (String name : permission.split(",")) {
                if (!name.trim().isEmpty()) {
                    mPendingPermissions.add(name.trim());
                }
            }
        }
        if (!pending) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    complete();
                }
            });
        }
    }

    private void complete() {
        AccessToken token = LocalAccount.newAccessToken(mPendingPermissions);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && current.getUserId().equals(token.getUserId())) {
            Set<String> granted = new LinkedHashSet<String>(current.getPermissions());
            granted.addAll(mPendingPermissions);
            token = LocalAccount.newAccessToken(granted);
        }
        mPendingPermissions = null;

        AccessToken.setCurrentAccessToken(token);
        if (mCallback != null) {
            mCallback.onSuccess(new LoginResult(token));
        }
    }
}
