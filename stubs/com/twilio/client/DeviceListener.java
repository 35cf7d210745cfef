/*
 * Stand-in for the Twilio Client Android SDK: calling stand-in (see Twilio). Hears whether a device
 * listens for incoming calls; called on the main thread.
 */
package com.twilio.client;

/**
 * Hears when a device starts and stops listening for incoming calls.
 */
public interface DeviceListener {

    void onStartListening(Device device);

    /**
     * @param error why it stopped, or null when it was released
     */
    void onStopListening(Device device, String error);
}
