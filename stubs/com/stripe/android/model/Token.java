/*
 * Stand-in for the Stripe Android SDK 2.0.x: a card token made by the billing stand-in (see
 * com.stripe.android.Stripe).
 */
package com.stripe.android.model;

/**
 * A token that stands for a card.
 */
public class Token {

    private final String mId;

    public Token(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
