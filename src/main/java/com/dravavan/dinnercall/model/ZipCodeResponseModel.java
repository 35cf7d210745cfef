/*
 * Read-only flag with no setter; found stays false until a parser writes it.
 */
package com.dravavan.dinnercall.model;

/**
 * the {"found":bool} reply of the zip code check
 */
public class ZipCodeResponseModel {
    private boolean found;

    public boolean isFound() {
        return found;
    }
}
