/*
 * Gets a cloud-messaging instance token for the app's sender id on the IntentService worker
 * thread. It then posts that token, with the user's access token, to the server's "android_token"
 * endpoint through an AsyncTask. If getting the token fails, the exception is swallowed and
 * nothing is sent.
 */
package com.dravavan.dinnercall.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.model.Response;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.HashMap;

public class RegistrationIntentService extends IntentService {

    private static final String DINNER_CALL_LOG = "DinnerCallLog";

    public RegistrationIntentService() {
        super(DINNER_CALL_LOG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            synchronized (DINNER_CALL_LOG) {

                InstanceID instanceID = InstanceID.getInstance(this);
                // The sender id comes from the gcm_defaultSenderId string resource; getToken
                // blocks, so it runs here in onHandleIntent rather than on the main thread.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                sendRegistrationToDCServer(token);

            }

        } catch (Exception e) {

            //some exception when getting token

        }
    }


    private void sendRegistrationToDCServer(String token) {

        UpdateTokenNetworkTask updateTokenNetworkTask = new UpdateTokenNetworkTask();
        // The access token is read from GlobalVars when the task starts and reaches doInBackground
        // as params[1], after the instance token in params[0].
        updateTokenNetworkTask.execute(token, ((GlobalVars) getApplication()).getAccessToken());

    }

    private class UpdateTokenNetworkTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {

            Response response;

            // The path is appended directly to the base URL, so a base of "X/" gives
            // "X/android_token".
            String mURL = String.format("%sandroid_token", ((GlobalVars) getApplication()).getBaseURL());

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("token", params[0]);
            parameters.put("access_token", params[1]);

            try {
                response = NetworkHelper.performPostHttpsCall(getApplicationContext(), mURL, parameters);
            } catch (Exception e) {
                // A failed call is reported as status code 0 with empty content.
                response = new Response("", 0);
            }

            return response.getCode();

        }

    }

}
