/*
 * Stand-in for the Twilio Client Android SDK: calling stand-in (see Twilio). A device of this
 * machine, made from a capability token; no voice reaches a phone network.
 */
package com.twilio.client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Makes calls and takes incoming ones, as far as its capability token allows.
 * <p>
 * A capability token is a JWT whose payload's "scope" holds space-separated scopes: one starting
 * with "scope:client:outgoing" allows outgoing calls, one starting with "scope:client:incoming"
 * allows incoming calls. An "exp" in the payload (seconds since 1970) ends the token. The signature
 * is not checked on the device.
 * <p>
 * An outgoing call needs the parameter "PhoneNumber"; "ExtensionNumber" is optional. A device
 * allowed incoming calls listens for them until {@link #release()}; a ringing call is announced by
 * sending the incoming intent with {@link #EXTRA_CONNECTION}, from which
 * {@link #getIncomingConnection(Intent)} takes the call. The methods are called on the main thread,
 * and listeners hear everything there.
 */
public class Device {

    /** The extra of the incoming intent that names the ringing call. */
    public static final String EXTRA_CONNECTION = "com.twilio.client.EXTRA_CONNECTION";

    private static final String TAG = "Device";

    /**
     * What the capability token allows.
     */
    public enum Capability {
        INCOMING,
        OUTGOING
    }

    private final Context mContext;
    private final DeviceListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Connection> mConnections = new ArrayList<Connection>();
    private final Map<String, Connection> mRinging = new HashMap<String, Connection>();
    private Set<Capability> mCapabilities;
    private PendingIntent mIncomingIntent;
    private boolean mListening;

    /**
     * @throws IllegalArgumentException when the token is malformed or has expired
     */
    Device(Context context, String capabilityToken, DeviceListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
        updateCapabilityToken(capabilityToken);
    }

    /**
     * Replaces the capability token; the calls go on. The device starts or stops listening for
     * incoming calls as the new token allows.
     *
     * @throws IllegalArgumentException when the token is malformed or has expired
     */
    public void updateCapabilityToken(String capabilityToken) {
        mCapabilities = capabilities(capabilityToken);
        setListening(mCapabilities.contains(Capability.INCOMING));
    }

    public boolean hasCapability(Capability capability) {
        return mCapabilities.contains(capability);
    }

    /**
     * @param incomingIntent sent, with {@link #EXTRA_CONNECTION} added, when a call rings
     */
    public void setIncomingIntent(PendingIntent incomingIntent) {
        mIncomingIntent = incomingIntent;
    }

    /**
     * Places a call. It fails, through the listener, when the token allows no outgoing calls or
     * there is no "PhoneNumber".
     *
     * @param parameters "PhoneNumber" and the optional "ExtensionNumber"
     * @param listener   hears the call's state
     * @return the call
     */
    public Connection connect(Map<String, String> parameters, ConnectionListener listener) {
        Connection connection = new Connection(parameters, false, listener);
        mConnections.add(connection);
        String number = parameters.get("PhoneNumber");
        if (!mCapabilities.contains(Capability.OUTGOING)) {
            connection.fail("The capability token allows no outgoing calls");
        } else if (number == null || number.trim().isEmpty()) {
            connection.fail("There is no PhoneNumber to call");
        } else {
            // Nothing is dialled: the call is only logged, then connects locally.
            Log.i(TAG, "Calling " + parameters);
            connection.start();
        }
        return connection;
    }

    /**
     * @param intent the incoming intent as it was received
     * @return the ringing call the intent names, or null when it names none of this device's or
     * the call has ended
     */
    public Connection getIncomingConnection(Intent intent) {
        String id = intent.getStringExtra(EXTRA_CONNECTION);
        Connection connection = id != null ? mRinging.remove(id) : null;
        if (connection == null || connection.getState() == Connection.State.DISCONNECTED) {
            return null;
        }
        return connection;
    }

    /**
     * Stops listening and hangs up this device's calls.
     */
    public void release() {
        for (Connection connection : mConnections) {
            connection.disconnect();
        }
        mConnections.clear();
        mRinging.clear();
        setListening(false);
    }

    /**
     * Lets a call ring on this device, if it listens and has an incoming intent to announce it.
     *
     * @return true when the call rings
     */
    boolean ring(Map<String, String> parameters) {
        if (!mListening || mIncomingIntent == null) {
            return false;
        }
        Connection connection = new Connection(parameters, true, null);
        String id = UUID.randomUUID().toString();
        mConnections.add(connection);
        mRinging.put(id, connection);
        Intent fillIn = new Intent();
        fillIn.putExtra(EXTRA_CONNECTION, id);
        try {
            // A call rings only when a test asks for it, not because any server sent one.
            mIncomingIntent.send(mContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            mRinging.remove(id);
            connection.fail("The incoming intent was cancelled");
            return false;
        }
        return true;
    }

    private void setListening(final boolean listening) {
        if (listening == mListening) {
            return;
        }
        mListening = listening;
        if (listening) {
            Twilio.addListeningDevice(this);
        } else {
            Twilio.removeListeningDevice(this);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (listening) {
                    mListener.onStartListening(Device.this);
                } else {
                    mListener.onStopListening(Device.this, null);
                }
            }
        });
    }

    private static Set<Capability> capabilities(String capabilityToken) {
        String[] parts = capabilityToken != null ? capabilityToken.split("\\.") : new String[0];
        if (parts.length != 3) {
            throw new IllegalArgumentException("The capability token is not a JWT");
        }
        JSONObject payload;
        try {
            byte[] json = Base64.decode(parts[1], Base64.URL_SAFE);
            payload = new JSONObject(new String(json, Charset.forName("UTF-8")));
        } catch (IllegalArgumentException | JSONException e) {
            throw new IllegalArgumentException("The capability token's payload can't be read", e);
        }
        long expiry = payload.optLong("exp", 0);
        if (expiry != 0 && expiry * 1000 <= System.currentTimeMillis()) {
            throw new IllegalArgumentException("The capability token has expired");
        }
        Set<Capability> capabilities = EnumSet.noneOf(Capability.class);
        for (String scope : payload.optString("scope").split("\\s+")) {
            if (scope.startsWith("scope:client:outgoing")) {
                capabilities.add(Capability.OUTGOING);
            } else if (scope.startsWith("scope:client:incoming")) {
                capabilities.add(Capability.INCOMING);
            }
        }
        return capabilities;
    }
}
