/*
 * Read-only holder for the create-dinner reply. success defaults to false and number to null when
 * nothing fills them, so a missing flag reads as failure.
 */
package com.dravavan.dinnercall.model;

/**
 * the reply to logging a family dinner: whether it was created and its number
 */
public class CreateDinnerResponse {
    /**
     * number is the dinner's display number, which the picture upload sends back as "dinner".
     */
    private boolean success;
    private String number;

    public boolean isSuccess() {
        return success;
    }

    public String getNumber() {
        return number;
    }
}
