/*
 * Stand-in for the Stripe Android SDK 2.0.x: billing stand-in. It answers unpaid: createToken
 * reports an error unless a test has called setAcceptCards(true); then it makes a token id on this
 * machine. Nothing reaches Stripe.
 */
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

/**
 * Turns cards into tokens that the app's server can charge. The outcome is reported on the main
 * thread after {@link #createToken(Card, TokenCallback)} has returned.
 */
public class Stripe {

    private static boolean sAcceptCards;

    /**
     * @param publishableKey the publishable key of the account
     * @throws AuthenticationException when the key is missing
     */
    public Stripe(String publishableKey) throws AuthenticationException {
        // The real constructor also refuses secret keys, those starting with sk_; here any
        // non-blank key passes.
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            throw new AuthenticationException("Invalid publishable key: the key is empty");
        }
    }

    /**
     * For tests only: tells the stand-in whether to take cards. It takes none until told.
     *
     * @param acceptCards true to make tokens for cards, false to refuse them
     */
    public static synchronized void setAcceptCards(boolean acceptCards) {
        sAcceptCards = acceptCards;
    }

    private static synchronized boolean acceptsCards() {
        return sAcceptCards;
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!acceptsCards()) {
                    callback.onError(new Exception("Card payments are not available"));
                } else if (card.getNumber() == null || card.getNumber().trim().isEmpty()) {
                    callback.onError(new Exception("The card has no number"));
                } else {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
                }
            }
        });
    }
}
