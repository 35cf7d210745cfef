/*
 * Wraps the favorite stores list of a reply; the list is null until filled from outside.
 */
package com.dravavan.dinnercall.model;

import java.util.ArrayList;

/**
 * the user's favorite stores, each given as its Company
 */
public class MainModel {
    private ArrayList<Company> stores;

    public ArrayList<Company> getStores() {
        return stores;
    }
}
