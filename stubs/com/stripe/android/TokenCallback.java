/*
 * Stand-in for the Stripe Android SDK 2.0.x: the callback of createToken (see Stripe, the billing
 * stand-in).
 */
package com.stripe.android;

import com.stripe.android.model.Token;

/**
 * The outcome of a token request.
 */
public interface TokenCallback {

    void onError(Exception error);

    void onSuccess(Token token);
}
