/*
 * One read-only flag with no setter; it stays false, the Java default, until a parser writes it.
 */
package com.dravavan.dinnercall.model;

/**
 * the plain {"success":bool} reply of the update requests
 */
public class SuccessResponseModel {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
