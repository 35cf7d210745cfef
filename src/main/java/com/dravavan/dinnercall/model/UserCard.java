/*
 * One row of a payment list. Server cards are read as they came, while the client sets only name
 * and amount, the two fields with setters, so client-built rows cannot change the id, brand,
 * number or default flag.
 */
package com.dravavan.dinnercall.model;

/**
 * a saved payment card, also used for the DinnerBucks, balance and "add card" rows of the lists
 */
public class UserCard {
    /**
     * id, brand, number and is_default come from the server; number is already masked. name and
     * amount are set only on the client for the DinnerBucks and balance rows. A card built with
     * the no-arg constructor has every field empty.
     */
    private String id;
    private String brand;
    private String number;
    private boolean is_default;
    private String name;
    private double amount;

    public String getId() {
        return id;
    }

    public String getBrand() {
        return brand;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The getter keeps the field's name, so callers write card.is_default().
     */
    public boolean is_default() {
        return is_default;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
