/*
 * Stand-in for Twitter Kit for Android (Fabric era): the media entity model. The app only names the
 * type (helper.twitter.UploadTwitterImage, which nothing calls), so it holds nothing.
 */
package com.twitter.sdk.android.core.models;

/**
 * Media attached to a tweet.
 */
public class MediaEntity {
}
