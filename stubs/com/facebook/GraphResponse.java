/*
 * Stand-in for the Facebook Android SDK 4.x: the answer of a Graph request of the stand-in.
 */
package com.facebook;

import org.json.JSONObject;

/**
 * The answer of a Graph request.
 */
public class GraphResponse {

    private final JSONObject mJsonObject;

    /**
     * @param jsonObject the answer, or null when the request failed
     */
    GraphResponse(JSONObject jsonObject) {
        mJsonObject = jsonObject;
    }

    /**
     * @return the answer, or null when the request failed
     */
    public JSONObject getJSONObject() {
        return mJsonObject;
    }
}
