/*
 * Stand-in for the Branch Android SDK 1.x: the error of a link request (see Branch, the link-service
 * stand-in).
 */
package io.branch.referral;

/**
 * Why a Branch request failed.
 */
public class BranchError {

    private final String mMessage;

    public BranchError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
