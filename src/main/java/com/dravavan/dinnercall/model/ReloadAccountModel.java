/*
 * Read-only reload reply: the code, balance and reward have no setters and stay 0, the Java
 * default, until a parser writes the fields.
 */
package com.dravavan.dinnercall.model;

/**
 * the reply to an instant reload: a response code (30 means done) and the new balance and reward
 */
public class ReloadAccountModel {
    private int response_code;
    private double balance;
    private double reward;

    public int getResponse_code() {
        return response_code;
    }

    public double getBalance() {
        return balance;
    }

    public double getReward() {
        return reward;
    }
}
