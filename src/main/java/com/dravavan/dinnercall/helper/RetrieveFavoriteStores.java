/*
 * Downloads the user's favorite stores as JSON, keeps them in GlobalVars and starts a logo
 * download for each store. The URL is the first execute argument. In MainActivity the favorites
 * strip is redrawn only when the list changed. In SwitchModuleActivity the activity is told the
 * favorites are downloaded. A non-200 status, a failed call (code 0) or a body of exactly "[]"
 * changes nothing.
 */
package com.dravavan.dinnercall.helper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.activity.MainActivity;
import com.dravavan.dinnercall.activity.SwitchModuleActivity;
import com.dravavan.dinnercall.model.Company;
import com.dravavan.dinnercall.model.MainModel;
import com.dravavan.dinnercall.model.Response;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * AsyncTask - Class used when retrieving the favorite stores list from the server
 */
public class RetrieveFavoriteStores extends AsyncTask<String, Void, Integer> {

    private Context mContext;
    /**
     * Written on the background thread in doInBackground and read afterwards on the UI thread in
     * onPostExecute.
     */
    private String mReceivedData;

    public RetrieveFavoriteStores(Context context) {
        mContext = context;
    }

    protected Integer doInBackground(String... postURL) {

        Response response;
        try {
            response = NetworkHelper.performGetHttpsCall(mContext, postURL[0]);
        } catch (Exception e) {
            response = new Response("", 0);
        }
        mReceivedData = response.getContent();
        return response.getCode();
    }

    @Override
    protected void onPostExecute(Integer result) {

        switch (result) {
            case HttpURLConnection.HTTP_OK:
                /////// Success case ///////
                if (!mReceivedData.equals("[]")) {

                    Gson gson = new Gson();
                    MainModel main = gson.fromJson(mReceivedData, MainModel.class);
                    ArrayList<Company> mFavoriteStores = main.getStores();

                    if (mContext instanceof MainActivity) {

                        // The strip is redrawn only when the favorites change. The same stores in
                        // the same order are neither stored nor redrawn.
                        if (((MainActivity) mContext).getmFavoriteStoresNumber() == mFavoriteStores.size()
                                && sameStores(((GlobalVars) mContext.getApplicationContext()).getFavoriteStores(), mFavoriteStores))
                            break;

                        updateFavoriteStoresList(mFavoriteStores);
                        ((MainActivity) mContext).setmFavoriteStoresNumber(mFavoriteStores.size());

                        DisplayMetrics metrics = new DisplayMetrics();
                        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        float density = metrics.density;

                        int width = metrics.widthPixels;
                        // Each favorite tile is a square a quarter of the screen width, e.g. 270
                        // by 270 px on a 1080 px wide display.
                        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(width / 4, width / 4);

                        int paddingDP = 15;
                        // Converts 15 dp to pixels, rounding to the nearest: at density 1.5 it is
                        // 22.5 + 0.5 = 23, and at 2.0 it is 30.5, truncated to 30.
                        int paddingPx = (int) (paddingDP * density + 0.5f);

                        ((MainActivity) mContext).fillHorizontalListView(parms, paddingPx);
                    } else if (mContext instanceof SwitchModuleActivity) {
                        updateFavoriteStoresList(mFavoriteStores);
                        ((SwitchModuleActivity) mContext).setFavoriteStoresDownloaded(true);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * @return whether the stores shown and the stores fetched, of the same number, have the same
     * ids in the same order
     */
    private static boolean sameStores(ArrayList<Company> shown, ArrayList<Company> fetched) {
        // Walks the fetched list by index and compares ids with equals; the first mismatch ends
        // the check, e.g. ids A,B against A,C return false at index 1.
        for (int i = 0; i < fetched.size(); i++) {
            if (!fetched.get(i).getId().equals(shown.get(i).getId()))
                return false;
        }
        return true;
    }

    private void updateFavoriteStoresList(ArrayList<Company> mFavoriteStores) {
        // Each logo download gets a null view, so DownloadImageTask only writes the bitmap into
        // the Company object when it finishes; the list is placed in GlobalVars before those
        // downloads complete.
        for (Company itrCompany : mFavoriteStores) {
            //Retrieve the company Image
            new DownloadImageTask(mContext, null, itrCompany, DownloadImageTask.ImageType.COMPANY, -1)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itrCompany.getPicture());
        }

        ((GlobalVars) mContext.getApplicationContext()).setFavoriteStores(new ArrayList<Company>());
        ((GlobalVars) mContext.getApplicationContext()).setFavoriteStores(mFavoriteStores);
    }
}
