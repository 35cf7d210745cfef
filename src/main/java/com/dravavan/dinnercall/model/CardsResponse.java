/*
 * Read-only holder for the cards reply. No field is assigned here, so the amounts read 0 and the
 * card list reads null until filled from outside.
 */
package com.dravavan.dinnercall.model;

import java.util.ArrayList;

/**
 * the user's balance, reward and saved payment cards
 */
public class CardsResponse {
    /**
     * balance and reward are stored by callers as "%s" text and parsed back as double.
     */
    private double balance;
    private double reward;
    private ArrayList<UserCard> cards;

    public double getBalance() {
        return balance;
    }

    public double getReward() {
        return reward;
    }

    public ArrayList<UserCard> getCards() {
        return cards;
    }
}
