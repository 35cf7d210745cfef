/*
 * Stand-in for the Twilio Client Android SDK: calling stand-in. Devices are made from capability
 * tokens and calls connect on this machine; no voice reaches a phone network. The static methods
 * ringListeningDevices and getActiveConnections are for tests.
 */
package com.twilio.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Entry point of Twilio Client: makes devices, and keeps the devices that listen for incoming calls
 * and the calls that have not ended.
 */
public final class Twilio {

    private static final List<Device> sListeningDevices = new ArrayList<Device>();
    private static final List<Connection> sActiveConnections = new ArrayList<Connection>();

    private Twilio() {
    }

    /**
     * @param capabilityToken what the device may do (see {@link Device})
     * @param listener        hears whether the device listens for incoming calls
     * @return a new device
     * @throws IllegalArgumentException when the token is malformed or has expired
     */
    public static Device createDevice(Context context, String capabilityToken, DeviceListener listener) {
        // No initialize step is needed first; the Twilio SDK requires Twilio.initialize to finish
        // before a device can be made.
        return new Device(context, capabilityToken, listener);
    }

    /**
     * For tests: lets an incoming call with the given parameters ring on every device that listens
     * for incoming calls and has an incoming intent.
     *
     * @return how many devices it rings on
     */
    public static int ringListeningDevices(Map<String, String> parameters) {
        int rung = 0;
        for (Device device : copy(sListeningDevices)) {
            if (device.ring(parameters)) {
                rung++;
            }
        }
        return rung;
    }

    /**
     * For tests: the calls that have not ended, outgoing and incoming, oldest first.
     */
    public static List<Connection> getActiveConnections() {
        return copy(sActiveConnections);
    }

    static void addListeningDevice(Device device) {
        synchronized (sListeningDevices) {
            sListeningDevices.add(device);
        }
    }

    static void removeListeningDevice(Device device) {
        synchronized (sListeningDevices) {
            sListeningDevices.remove(device);
        }
    }

    static void addActiveConnection(Connection connection) {
        synchronized (sActiveConnections) {
            sActiveConnections.add(connection);
        }
    }

    static void removeActiveConnection(Connection connection) {
        synchronized (sActiveConnections) {
            sActiveConnections.remove(connection);
        }
    }

    private static <T> List<T> copy(List<T> list) {
        synchronized (list) {
            return new ArrayList<T>(list);
        }
    }
}
