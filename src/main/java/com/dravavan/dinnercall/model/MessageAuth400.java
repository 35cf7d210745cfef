/*
 * Read-only holder for a reply whose result field is a plain string.
 */
package com.dravavan.dinnercall.model;

/**
 * a register reply whose result is an error message
 */
public class MessageAuth400 {
    private String result;

    public String getResult() {
        return result;
    }
}
