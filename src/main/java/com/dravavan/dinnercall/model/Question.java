/*
 * Read-only holder for one question's id and text; with no setters, only a parser that writes the
 * fields directly can fill them.
 */
package com.dravavan.dinnercall.model;

/**
 * a conversation question shown during a family dinner
 */
public class Question {
    /**
     * An empty id marks a question that is not sent with the dinner.
     */
    private String id;
    private String question;

    public String getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }
}
