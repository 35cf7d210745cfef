/*
 * Stand-in for the Facebook Android SDK 4.x: Graph requests answered on this machine. "me" answers
 * with the local account (see LocalAccount) and "me/feed" takes posts of a token holding
 * "publish_actions"; nothing reaches Facebook.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Graph API request. It is answered asynchronously: the callback runs on the main thread after
 * {@link #executeAsync()} has returned. A failed request answers a response without a JSON object.
 */
public class GraphRequest {

    private static final String TAG = "GraphRequest";
    private static final AtomicInteger sPostCount = new AtomicInteger();

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;
    private Bundle mParameters;

    /**
     * Receives the answer of a request.
     */
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    /**
     * Receives the answer of a request for one object.
     */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mHttpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        mCallback = callback;
    }

    /**
     * @return a GET request for the profile of the token's user
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters != null ? parameters : new Bundle();
    }

    /**
     * Answers the request and hands the answer to the callback on the main thread.
     */
    public void executeAsync() {
        // Nothing is sent and the answer is worked out on the main thread; the real SDK runs the
        // request over the network, off that thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        if (!LocalAccount.isValid(mAccessToken)) {
            Log.w(TAG, "No valid access token for " + mGraphPath);
            // The real SDK reports a failure through an error object on the response; here the
            // caller sees only a null JSON object.
            return new GraphResponse(null);
        }
        String path = mGraphPath.startsWith("/") ? mGraphPath.substring(1) : mGraphPath;
        if (path.equals("me") && mHttpMethod == HttpMethod.GET) {
            return new GraphResponse(LocalAccount.profile(fields(), mAccessToken));
        }
        if (path.equals("me/feed") && mHttpMethod == HttpMethod.POST) {
            return post();
        }
        // The real SDK sends any path to the Graph API; here only GET me and POST me/feed get an
        // answer.
        Log.w(TAG, "Not served by the stand-in: " + mHttpMethod + " " + mGraphPath);
        return new GraphResponse(null);
    }

    /**
     * The "fields" parameter as a list; without it "me" answers the id and the name.
     */
    private List<String> fields() {
        String fields = mParameters.getString("fields");
        if (fields == null) {
            return Arrays.asList("id", "name");
        }
        List<String> names = new ArrayList<String>();
        for (String name : fields.split(",")) {
            names.add(name.trim());
        }
        return names;
    }

    private GraphResponse post() {
        String message = mParameters.getString("message");
        if (!mAccessToken.getPermissions().contains("publish_actions") || message == null || message.isEmpty()) {
            Log.w(TAG, "Post refused: it needs the publish_actions permission and a message");
            return new GraphResponse(null);
        }
        String postId = String.format("%s_%d", mAccessToken.getUserId(), sPostCount.incrementAndGet());
        Log.i(TAG, "Posted " + postId + ": " + message);
        JSONObject answer = new JSONObject();
        try {
            answer.put("id", postId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new GraphResponse(answer);
    }
}
