/*
 * Stand-in for the Stripe Android SDK 2.0.x: the card details given to the billing stand-in (see
 * com.stripe.android.Stripe).
 */
package com.stripe.android.model;

/**
 * A payment card with its billing address.
 */
public class Card {

    private final String mNumber;
    private final Integer mExpMonth;
    private final Integer mExpYear;
    private final String mCvc;
    private final String mName;
    private final String mAddressLine1;
    private final String mAddressLine2;
    private final String mAddressCity;
    private final String mAddressState;
    private final String mAddressZip;
    private final String mAddressCountry;
    private final String mCurrency;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this(number, expMonth, expYear, cvc, null, null, null, null, null, null, null, null);
    }

    public Card(String number, Integer expMonth, Integer expYear, String cvc, String name, String addressLine1,
                String addressLine2, String addressCity, String addressState, String addressZip,
                String addressCountry, String currency) {
        mNumber = number;
        mExpMonth = expMonth;
        mExpYear = expYear;
        mCvc = cvc;
        mName = name;
        mAddressLine1 = addressLine1;
        mAddressLine2 = addressLine2;
        mAddressCity = addressCity;
        mAddressState = addressState;
        mAddressZip = addressZip;
        mAddressCountry = addressCountry;
        mCurrency = currency;
    }

    /**
     * Only the number can be read back in this stub, while the Stripe SDK's Card also has getters
     * for expiry, CVC, name and address, and offers validateCard.
     */
    public String getNumber() {
        return mNumber;
    }
}
