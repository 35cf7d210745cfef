/*
 * Stand-in for the Branch Android SDK 1.x: the properties of a link (see io.branch.referral.Branch,
 * the link-service stand-in).
 */
package io.branch.referral.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The channel, feature and control parameters of a link.
 */
public class LinkProperties {

    private String mChannel;
    private String mFeature;
    private final Map<String, String> mControlParameters = new LinkedHashMap<String, String>();

    public LinkProperties setChannel(String channel) {
        mChannel = channel;
        return this;
    }

    public LinkProperties setFeature(String feature) {
        mFeature = feature;
        return this;
    }

    public LinkProperties addControlParameter(String key, String value) {
        mControlParameters.put(key, value);
        return this;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getFeature() {
        return mFeature;
    }

    /**
     * Returns a read-only view of the parameters in this stub, whereas the Branch SDK hands back
     * its own mutable HashMap.
     */
    public Map<String, String> getControlParams() {
        return Collections.unmodifiableMap(mControlParameters);
    }
}
