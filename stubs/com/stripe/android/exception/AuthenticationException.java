/*
 * Stand-in for the Stripe Android SDK 2.0.x: the error of a missing key (see Stripe, the billing
 * stand-in).
 */
package com.stripe.android.exception;

/**
 * The publishable key was refused.
 */
public class AuthenticationException extends Exception {

    /**
     * The Branch-free Stripe SDK's class extends StripeException; this one extends Exception
     * directly.
     */
    public AuthenticationException(String message) {
        super(message);
    }
}
