/*
 * Stand-in for the Facebook Android SDK 4.x: the callback manager of the sign-in stand-in. The
 * stand-in signs in without starting an activity, so there are no activity results to route.
 */
package com.facebook;

import android.content.Intent;

/**
 * Receives the activity results that a screen forwards to the Facebook SDK.
 */
public interface CallbackManager {

    /**
     * @return true when the result belonged to a Facebook activity
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Makes callback managers.
     */
    class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            // Unlike the SDK's manager, which passes results to callbacks registered by request
            // code, this one registers none.
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Logins and shares of the stand-in report through their callbacks directly,
                    // so no activity result is ever a Facebook one.
                    return false;
                }
            };
        }
    }
}
