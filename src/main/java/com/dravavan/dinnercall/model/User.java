/*
 * Read-only snapshot of the signed-in user's profile, settings and money totals; it has no
 * setters, so only a parser that writes the fields directly fills it. Text fields come back as
 * given, numbers as int or double and the two settings flags through is-getters, and nothing here
 * checks their ranges.
 */
package com.dravavan.dinnercall.model;

/**
 * the user's profile and settings, as the result of a MessageAuth
 */
public class User {
    /**
     * Callers store zip_code, radius, balance, reward, reload_limit and reload_amount as "%s"
     * text. Later readers parse radius, reload_limit and reload_amount as int and balance and
     * reward as double, so the types here keep that text parseable. reminder_time is "HHMM", or
     * "0" when no reminder is set.
     */
    private String id;
    private String email;
    private String first_name;
    private String last_name;
    private String phone;
    private String picture;
    private String share_link;
    private String zip_code;
    /**
     * Whole numbers: as "%s" text, a radius of 10 becomes "10", which an int parse reads back
     * unchanged.
     */
    private int radius;
    /**
     * Doubles keep their cents: 42.5 becomes the text "42.5", which a double parse returns as
     * 42.5.
     */
    private double balance;
    private double reward;
    private int reload_limit;
    private int reload_amount;
    private boolean grown_up_questions;
    private boolean automatic_reload;
    /**
     * Check for "0" before splitting: "1830" gives hour 18 and minute 30.
     */
    private String reminder_time;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPicture() {
        return picture;
    }

    public String getShare_link() {
        return share_link;
    }

    public String getZip_code() {
        return zip_code;
    }

    public int getRadius() {
        return radius;
    }

    public double getBalance() {
        return balance;
    }

    public double getReward() {
        return reward;
    }

    public int getReload_limit() {
        return reload_limit;
    }

    public int getReload_amount() {
        return reload_amount;
    }

    public boolean isGrown_up_questions() {
        return grown_up_questions;
    }

    public boolean isAutomatic_reload() {
        return automatic_reload;
    }

    public String getReminder_time() {
        return reminder_time;
    }
}
