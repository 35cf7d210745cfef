/*
 * Drives one Twilio device for calls to and from stores. A login fetches a token in the
 * background; loggedIn then builds or refreshes the device and places any call queued meanwhile,
 * and connect and the incoming-call methods work only once that device exists. Device and
 * connection events come back through two internal listeners, which drop events from any device or
 * connection that is not the current one and pass the rest to the screen's listeners. State lives
 * in plain fields with no locking, so every method must run on the main thread.
 */
package com.dravavan.dinnercall.twilio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.activity.NewOrderDetailsActivity;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.model.Response;
import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.Twilio;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The app's phone, over Twilio Client: it logs in with a capability token from the DinnerCall
 * server, calls a store and takes incoming calls. One instance serves the application; the screen
 * that shows the call sets itself as the listener.
 * <p>
 * Its methods are called on the main thread, and the listeners hear everything there. Only the
 * token request runs in the background. A call asked for while the login is still running is
 * placed once the login has finished.
 */
public class DinnerCallPhone {

    /**
     * Hears the login to the calling service.
     */
    public interface LoginListener {
        void onLoginStarted();

        void onLoginFinished();

        void onLoginError(Exception exception);
    }

    /**
     * Hears the state of the current call, and the end of a ringing incoming call.
     */
    public interface BasicConnectionListener {
        void onIncomingConnectionDisconnected();

        void onConnectionConnecting();

        void onConnectionConnected();

        void onConnectionFailedConnecting(Exception exception);

        void onConnectionDisconnecting();

        void onConnectionDisconnected();

        void onConnectionFailed(Exception exception);
    }

    /**
     * Hears whether the phone listens for incoming calls.
     */
    public interface BasicDeviceListener {
        void onDeviceStartedListening();

        void onDeviceStoppedListening(Exception exception);
    }

    private static DinnerCallPhone sInstance;

    /**
     * Always the application context, so the phone never holds a screen; it is also cast to
     * GlobalVars for the server address and the access token.
     */
    private final Context mContext;
    /**
     * Each of the three may be null, and events for a null listener are dropped.
     */
    private LoginListener mLoginListener;
    private BasicConnectionListener mConnectionListener;
    private BasicDeviceListener mDeviceListener;

    /**
     * Null until the first login succeeds; after that it is kept and only given new tokens.
     */
    private Device mDevice;
    /** The current call, from connect or an accepted incoming call, until it has ended. */
    private Connection mConnection;
    /** True once the current call has connected. */
    private boolean mConnected;
    /** The incoming call that rings, until it is accepted, ignored or ended. */
    private Connection mIncomingConnection;
    /**
     * Set by login and cleared first thing in loggedIn, so at most one token request runs at a
     * time.
     */
    private boolean mLoggingIn;
    /** The call to place when the running login has finished. */
    private Map<String, String> mPendingCall;

    private DinnerCallPhone(Context context) {
        mContext = context;
    }

    /**
     * @return the phone of the context's application
     */
    public static synchronized DinnerCallPhone getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Comparing application objects, not only testing for null, makes a fresh phone when the
        // application object is replaced; the new phone starts with no device, listeners or calls.
        if (sInstance == null || sInstance.mContext != application) {
            // A new application object means a new app; the old phone has nobody to serve.
            if (sInstance != null && sInstance.mDevice != null) {
                sInstance.mDevice.release();
            }
            sInstance = new DinnerCallPhone(application);
        }
        return sInstance;
    }

    /**
     * Sets who hears the phone; null stops them hearing it.
     */
    public void setListeners(LoginListener loginListener, BasicConnectionListener connectionListener,
                             BasicDeviceListener deviceListener) {
        // Replaces all three at once, so a screen that passes null for one also stops the old
        // listener of that kind.
        mLoginListener = loginListener;
        mConnectionListener = connectionListener;
        mDeviceListener = deviceListener;
    }

    /**
     * Gets a capability token from GET {baseURL}capability_token?access_token={token}, answered
     * with {"token": "..."}, and makes the phone's device from it, or gives the existing device the
     * new token. While a login runs, another one only adds its call.
     *
     * @param call the call to place once logged in (see {@link #connect(Map)}), or null
     */
    public void login(Map<String, String> call) {
        // Only a non-null call replaces the queued one, so login(null) during a login keeps a call
        // queued earlier, and the newest non-null call wins.
        if (call != null) {
            mPendingCall = call;
        }
        if (mLoggingIn) {
            return;
        }
        // Set before the listener runs, so a login started from within onLoginStarted returns
        // early.
        mLoggingIn = true;
        if (mLoginListener != null) {
            mLoginListener.onLoginStarted();
        }
        GlobalVars globalVars = (GlobalVars) mContext;
        // encode turns a null token into an empty parameter and escapes characters such as + or /
        // in the token.
        new CapabilityTokenTask().execute(String.format("%scapability_token?access_token=%s",
                globalVars.getBaseURL(), encode(globalVars.getAccessToken())));
    }

    /**
     * Calls a number. A call in progress is hung up first.
     *
     * @param parameters "PhoneNumber", and "ExtensionNumber" when there is one
     */
    public void connect(Map<String, String> parameters) {
        if (mDevice == null) {
            if (mLoggingIn) {
                mPendingCall = parameters;
            } else if (mConnectionListener != null) {
                mConnectionListener.onConnectionFailedConnecting(new IllegalStateException("Not logged in"));
            }
            return;
        }
        // The old call is hung up, but mConnection then points at the new one, so the old call's
        // disconnect event matches nothing and reaches no listener.
        if (mConnection != null) {
            mConnection.disconnect();
        }
        // Reset so that a failure of the new call counts as failing to connect until onConnected
        // sets it.
        mConnected = false;
        mConnection = mDevice.connect(parameters, mTwilioConnectionListener);
    }

    /**
     * Hangs up the current call.
     */
    public void disconnect() {
        if (mConnection == null) {
            return;
        }
        // The listener hears "disconnecting" at once; mConnection stays set until the device
        // reports onDisconnected.
        if (mConnectionListener != null) {
            mConnectionListener.onConnectionDisconnecting();
        }
        mConnection.disconnect();
    }

    /**
     * @return true while there is a call, from its start until it has ended
     */
    public boolean isConnected() {
        return mConnection != null;
    }

    /**
     * @return the state of the current call; DISCONNECTED when there is none
     */
    public Connection.State getConnectionState() {
        return mConnection != null ? mConnection.getState() : Connection.State.DISCONNECTED;
    }

    /**
     * Takes the incoming call that the intent announces. The intent loses the announcement, so it
     * is taken once. A call that rings while the phone is busy is ignored.
     *
     * @return true when an incoming call now rings, waiting for {@link #acceptConnection()} or
     * {@link #ignoreIncomingConnection()}
     */
    public boolean handleIncomingIntent(Intent intent) {
        if (mDevice == null || intent == null) {
            return false;
        }
        Connection incoming = mDevice.getIncomingConnection(intent);
        // With the extra removed, a redelivered or reused intent finds no call the second time.
        intent.removeExtra(Device.EXTRA_CONNECTION);
        if (incoming == null) {
            return false;
        }
        // Busy means a current call or another ringing one; either way the new call is refused and
        // not kept.
        if (mConnection != null || mIncomingConnection != null) {
            incoming.ignore();
            return false;
        }
        mIncomingConnection = incoming;
        // From here on, an incoming call that stops ringing is reported through
        // onIncomingConnectionDisconnected.
        incoming.setConnectionListener(mTwilioConnectionListener);
        return true;
    }

    /**
     * Answers the ringing incoming call, which becomes the current call.
     */
    public void acceptConnection() {
        if (mIncomingConnection == null) {
            return;
        }
        // Moved before accept, so the shared listener already matches it as mConnection;
        // mConnected stays false until onConnected.
        mConnection = mIncomingConnection;
        mIncomingConnection = null;
        mConnected = false;
        mConnection.accept();
    }

    /**
     * Turns down the ringing incoming call.
     */
    public void ignoreIncomingConnection() {
        if (mIncomingConnection == null) {
            return;
        }
        Connection incoming = mIncomingConnection;
        // Cleared before ignore, so any disconnect event that ignore causes matches no call and
        // sends no onIncomingConnectionDisconnected.
        mIncomingConnection = null;
        incoming.ignore();
    }

    /**
     * Both capabilities come from the token, so they can change after a login refreshes it;
     * without a device both are false.
     */
    public boolean canMakeOutgoing() {
        return mDevice != null && mDevice.hasCapability(Device.Capability.OUTGOING);
    }

    public boolean canAcceptIncoming() {
        return mDevice != null && mDevice.hasCapability(Device.Capability.INCOMING);
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always available in Java, so the catch only turns the checked exception
            // into an unchecked one.
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends a login: makes or updates the device, then places the call that waited for it.
     */
    private void loggedIn(String token, Exception error) {
        // Cleared before any listener runs, so a listener that calls login starts a new request
        // instead of being ignored.
        mLoggingIn = false;
        if (error == null) {
            try {
                if (mDevice == null) {
                    // A token the SDK rejects with IllegalArgumentException becomes the login's
                    // error, just like a failed request.
                    mDevice = Twilio.createDevice(mContext, token, mTwilioDeviceListener);
                    mDevice.setIncomingIntent(incomingIntent());
                } else {
                    mDevice.updateCapabilityToken(token);
                }
            } catch (IllegalArgumentException e) {
                error = e;
            }
        }
        // Taken and cleared before the callbacks, so a call queued by a listener during them
        // survives for the next login.
        Map<String, String> call = mPendingCall;
        mPendingCall = null;
        if (error != null) {
            if (mLoginListener != null) {
                mLoginListener.onLoginError(error);
            }
            // A queued call fails as well, so its screen also hears the outcome through the
            // connection listener.
            if (call != null && mConnectionListener != null) {
                mConnectionListener.onConnectionFailedConnecting(error);
            }
            return;
        }
        if (mLoginListener != null) {
            mLoginListener.onLoginFinished();
        }
        // connect now finds the device, so the queued call is placed, not queued again.
        if (call != null) {
            connect(call);
        }
    }

    /**
     * The intent that announces an incoming call to the order screen, which takes it in
     * onNewIntent.
     */
    private PendingIntent incomingIntent() {
        Intent intent = new Intent(mContext, NewOrderDetailsActivity.class);
        // NEW_TASK is needed to start an activity from the application context; SINGLE_TOP lets a
        // screen already on top get the call in onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // UPDATE_CURRENT keeps one PendingIntent for request code 0 and refreshes its extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) {
            // The device adds the call to the intent, so it must stay mutable.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getActivity(mContext, 0, intent, flags);
    }

    private final DeviceListener mTwilioDeviceListener = new DeviceListener() {
        @Override
        public void onStartListening(Device device) {
            // Events from any device other than the current one are dropped.
            if (device == mDevice && mDeviceListener != null) {
                mDeviceListener.onDeviceStartedListening();
            }
        }

        @Override
        public void onStopListening(Device device, String error) {
            if (device == mDevice && mDeviceListener != null) {
                mDeviceListener.onDeviceStoppedListening(error != null ? new Exception(error) : null);
            }
        }
    };

    private final ConnectionListener mTwilioConnectionListener = new ConnectionListener() {
        @Override
        public void onConnecting(Connection connection) {
            if (connection == mConnection && mConnectionListener != null) {
                mConnectionListener.onConnectionConnecting();
            }
        }

        @Override
        public void onConnected(Connection connection) {
            // Only the current call is marked connected; an outgoing call that connect replaced is
            // ignored.
            if (connection == mConnection) {
                mConnected = true;
                if (mConnectionListener != null) {
                    mConnectionListener.onConnectionConnected();
                }
            }
        }

        @Override
        public void onDisconnected(Connection connection, String error) {
            // The ringing call is checked first; since a call rings only while there is no current
            // call, it is never mConnection.
            if (connection == mIncomingConnection) {
                mIncomingConnection = null;
                if (mConnectionListener != null) {
                    mConnectionListener.onIncomingConnectionDisconnected();
                }
            } else if (connection == mConnection) {
                // Cleared before the listener runs, so isConnected is false there and a listener
                // may start a new call.
                mConnection = null;
                boolean wasConnected = mConnected;
                mConnected = false;
                if (mConnectionListener == null) {
                    return;
                }
                // With an error, wasConnected picks the callback: a call that dropped after
                // onConnected gets onConnectionFailed, and one that never got that far gets
                // onConnectionFailedConnecting.
                if (error == null) {
                    mConnectionListener.onConnectionDisconnected();
                } else if (wasConnected) {
                    mConnectionListener.onConnectionFailed(new Exception(error));
                } else {
                    mConnectionListener.onConnectionFailedConnecting(new Exception(error));
                }
            }
        }
    };

    /**
     * Fetches a capability token in the background; the outcome goes to loggedIn on the main
     * thread.
     */
    private class CapabilityTokenTask extends AsyncTask<String, Void, String> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the main thread.
         */
        private Exception mError;

        @Override
        protected String doInBackground(String... url) {
            try {
                Response response = NetworkHelper.performGetHttpsCall(mContext, url[0]);
                // Any status but 200 is an error: 401, for example, gives "The server answered
                // 401", and a code of 0 fails the same way.
                if (response.getCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("The server answered " + response.getCode());
                }
                // A body that is not JSON or lacks "token" throws a JSONException, which is caught
                // below like any other failure.
                return new JSONObject(response.getContent()).getString("token");
            } catch (Exception e) {
                mError = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String token) {
            // Runs on the main thread, so loggedIn may touch the phone's fields; the token is null
            // whenever mError is set.
            loggedIn(token, mError);
        }
    }
}
