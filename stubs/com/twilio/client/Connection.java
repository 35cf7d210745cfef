/*
 * Stand-in for the Twilio Client Android SDK: calling stand-in (see Twilio). A call of this machine;
 * no voice reaches a phone network.
 */
package com.twilio.client;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One call, outgoing or incoming, and its state. State changes happen on the main thread, each
 * right before the listener hears it, after the call that caused it has returned.
 */
public class Connection {

    /**
     * The states of a call.
     */
    public enum State {
        /** Made, or ringing when incoming, and not yet connecting. */
        PENDING,
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    private final Map<String, String> mParameters;
    private final boolean mIncoming;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private State mState = State.PENDING;
    private ConnectionListener mListener;

    Connection(Map<String, String> parameters, boolean incoming, ConnectionListener listener) {
        mParameters = Collections.unmodifiableMap(new HashMap<String, String>(parameters));
        mIncoming = incoming;
        mListener = listener;
        Twilio.addActiveConnection(this);
    }

    public State getState() {
        return mState;
    }

    /**
     * @return the parameters of the call: for an outgoing call the ones given to
     * {@link Device#connect(Map, ConnectionListener)}, for an incoming call the caller's
     */
    public Map<String, String> getParameters() {
        return mParameters;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public void setConnectionListener(ConnectionListener listener) {
        mListener = listener;
    }

    /**
     * Answers a ringing incoming call.
     */
    public void accept() {
        if (mIncoming) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mState == State.PENDING) {
                        connect();
                    }
                }
            });
        }
    }

    /**
     * Turns down a ringing incoming call, which ends it.
     */
    public void ignore() {
        if (mIncoming) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mState == State.PENDING) {
                        end(null);
                    }
                }
            });
        }
    }

    /**
     * Hangs up. A test may call it on a connection of {@link Twilio#getActiveConnections()} to hang
     * up from the far end.
     */
    public void disconnect() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                end(null);
            }
        });
    }

    /**
     * Goes through connecting to connected, unless the call ends in between.
     */
    void start() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState == State.PENDING) {
                    connect();
                }
            }
        });
    }

    /**
     * Ends the call on the main thread with the given error.
     */
    void fail(final String error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                end(error);
            }
        });
    }

    private void connect() {
        mState = State.CONNECTING;
        if (mListener != null) {
            mListener.onConnecting(this);
        }
        // Connected follows on the next main-loop turn with nothing sent anywhere; the Twilio SDK
        // reaches connected only after its server answers.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState == State.CONNECTING) {
                    mState = State.CONNECTED;
                    if (mListener != null) {
                        mListener.onConnected(Connection.this);
                    }
                }
            }
        });
    }

    private void end(String error) {
        if (mState == State.DISCONNECTED) {
            return;
        }
        mState = State.DISCONNECTED;
        Twilio.removeActiveConnection(this);
        if (mListener != null) {
            mListener.onDisconnected(this, error);
        }
    }
}
