/*
 * Sends the logged-in user's Twitter data to the app's own server as a POST on a background thread
 * and ignores the resulting status code.
 */
package com.dravavan.dinnercall.helper.twitter;

import android.content.Context;
import android.os.AsyncTask;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.model.Response;

import java.util.HashMap;

/**
 * async task to update twitter information of logged in user
 */
public class UpdateTwitterUserInfo extends AsyncTask<String, String, Integer> {
    private String mUrlPart;
    private Context mContext;

    public UpdateTwitterUserInfo(Context context, String urlPart) {
        mUrlPart = urlPart;
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... params) {
        // The base URL and mUrlPart are joined with nothing between them, so any slash must
        // already end one or start the other.
        String url = String.format("%s%s", ((GlobalVars) mContext.getApplicationContext()).baseURL, mUrlPart);
        HashMap<String, String> postData = new HashMap<>();
        // execute() must receive five strings in this order: id, screen name, token, secret,
        // access token.
        postData.put("id", params[0]);
        postData.put("screen_name", params[1]);
        postData.put("token", params[2]);
        postData.put("secret", params[3]);
        postData.put("access_token", params[4]);
        Response response;
        try {
            response = NetworkHelper.performPostHttpsCall(mContext, url, postData);
        } catch (Exception e) {
            response = new Response("", 0);
        }
        return response.getCode();
    }

    @Override
    protected void onPostExecute(Integer result) {

    }
}
