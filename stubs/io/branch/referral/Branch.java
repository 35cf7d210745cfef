/*
 * Stand-in for the Branch Android SDK 1.x: link-service stand-in. A short link is built on this
 * machine from the channel, feature and parameters it was given, as query values of a URL under
 * link.example, and such a link that opens the app gives those values back; nothing reaches
 * Branch.
 */
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Entry point of Branch: the link that opened the app, the user's identity, events and short
 * links. Answers are handed to their listener on the main thread after the call has returned.
 */
public class Branch {

    private static final String TAG = "Branch";
    private static final String LINK_HOST = "link.example";
    private static final String LINK_BASE = "https://" + LINK_HOST + "/";

    private static Branch sInstance;

    private String mIdentity;

    /**
     * Receives the parameters of the link that opened the app.
     */
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    /**
     * Receives a new short link.
     */
    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private Branch() {
    }

    public static synchronized Branch getInstance() {
        if (sInstance == null) {
            sInstance = new Branch();
        }
        return sInstance;
    }

    /**
     * Reads the link that opened the app and hands its parameters to the listener on the main
     * thread: the query values of a link made here (under link.example), or none for any other
     * link or no link.
     *
     * @param callback receives the parameters
     * @param data     the link that opened the app, or null
     * @param activity the activity that was opened
     */
    public void initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject referringParams = new JSONObject();
        // Only links under this host give values, read straight from the query; the Branch SDK
        // gets the link's data from its server, and for any other link it still returns keys such
        // as "+clicked_branch_link" where this gives an empty object.
        if (data != null && data.isHierarchical() && LINK_HOST.equals(data.getHost())) {
            try {
                for (String key : data.getQueryParameterNames()) {
                    referringParams.put(key, data.getQueryParameter(key));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(referringParams, null);
            }
        });
    }

    /**
     * @param userId the id of the user whose actions and links follow
     */
    public void setIdentity(String userId) {
        mIdentity = userId;
        // Only logged; the Branch SDK also sends the identity to its server.
        Log.i(TAG, "Identity: " + userId);
    }

    public void userCompletedAction(String action, JSONObject metadata) {
        // Only logged; the Branch SDK sends the event to its server.
        Log.i(TAG, String.format("%s completed %s: %s", mIdentity, action, metadata));
    }

    /**
     * Makes a short link whose query holds the channel, feature, stage and parameters given; the
     * null ones are left out.
     */
    public void getShortUrl(String channel, String feature, String stage, JSONObject params,
                            final BranchLinkCreateListener callback) {
        // The link is built on this device; the Branch SDK asks its server for a short link.
        Uri.Builder builder = Uri.parse(LINK_BASE).buildUpon();
        appendValue(builder, "channel", channel);
        appendValue(builder, "feature", feature);
        appendValue(builder, "stage", stage);
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                appendValue(builder, key, params.optString(key));
            }
        }
        final String url = builder.build().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLinkCreate(url, null);
            }
        });
    }

    private static void appendValue(Uri.Builder builder, String key, String value) {
        if (value != null) {
            builder.appendQueryParameter(key, value);
        }
    }
}
