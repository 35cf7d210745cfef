/*
 * Retrofit interface that posts an image as the string part media_data and hands the returned
 * MediaEntity to a callback.
 */
package com.dravavan.dinnercall.helper.twitter;

import com.twitter.sdk.android.core.models.MediaEntity;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;

/**
 * interface to upload image to twitter
 */
public interface UploadTwitterImage {
    @Multipart
    @POST("/1.1/media/upload.json")
    void upload(@Part("media_data") String data, Callback<MediaEntity> cb);
}
