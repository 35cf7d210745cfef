/*
 * Stand-in for the Twilio Client Android SDK: calling stand-in (see Twilio). Hears the state of a
 * call; called on the main thread.
 */
package com.twilio.client;

/**
 * Hears a call connect and end.
 */
public interface ConnectionListener {

    void onConnecting(Connection connection);

    void onConnected(Connection connection);

    /**
     * @param error why the call failed, or null when it was hung up
     */
    void onDisconnected(Connection connection, String error);
}
