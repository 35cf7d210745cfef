/*
 * Stand-in for the Branch Android SDK 1.x: a piece of content to link to (see
 * io.branch.referral.Branch, the link-service stand-in).
 */
package io.branch.indexing;

import android.content.Context;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Content with a title and a description. Its short links carry the link properties and, as
 * "$og_title" and "$og_description", the title and the description.
 */
public class BranchUniversalObject {

    /**
     * Whether the content may be indexed publicly.
     */
    public enum CONTENT_INDEX_MODE {
        PUBLIC
    }

    private String mTitle;
    private String mDescription;
    private CONTENT_INDEX_MODE mIndexMode = CONTENT_INDEX_MODE.PUBLIC;

    public BranchUniversalObject setTitle(String title) {
        mTitle = title;
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        mDescription = description;
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        mIndexMode = indexMode;
        return this;
    }

    /**
     * Makes a short link to this content and hands it to the listener on the main thread.
     */
    public void generateShortUrl(Context context, LinkProperties linkProperties,
                                 Branch.BranchLinkCreateListener callback) {
        JSONObject params = new JSONObject();
        try {
            for (Map.Entry<String, String> parameter : linkProperties.getControlParams().entrySet()) {
                params.put(parameter.getKey(), parameter.getValue());
            }
            params.putOpt("$og_title", mTitle);
            params.putOpt("$og_description", mDescription);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Built locally with no stage and no network call; the Branch SDK asks its server for the
        // link and takes the stage from the link properties.
        Branch.getInstance().getShortUrl(linkProperties.getChannel(), linkProperties.getFeature(), null, params,
                callback);
    }
}
