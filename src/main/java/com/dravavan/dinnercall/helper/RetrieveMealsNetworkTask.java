/*
 * Loads all meals from the server and stores companies, ready-to-cook and ready-to-eat items and
 * stores in GlobalVars, then picks the next screen. The DisplayedActivity value and the
 * progress-dialog flag together choose the mode. MEAL_LIST with the dialog shows a blocking
 * "Loading..." dialog, then opens the meal list or an info dialog. MEAL_DETAILS without the dialog
 * finds the meal id held in GlobalVars and opens its details. MEAL_LIST without the dialog opens
 * the meal list or the main screen. Non-200 statuses and failed calls do nothing.
 */
package com.dravavan.dinnercall.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.activity.ItemDetailsActivity;
import com.dravavan.dinnercall.activity.MainActivity;
import com.dravavan.dinnercall.activity.MealsListActivity;
import com.dravavan.dinnercall.activity.SplashScreenActivity;
import com.dravavan.dinnercall.model.Company;
import com.dravavan.dinnercall.model.ReadyToCook;
import com.dravavan.dinnercall.model.ReadyToEat;
import com.dravavan.dinnercall.model.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

/**
 * AsyncTask - Class used for getting all the meals from the server
 */
public class RetrieveMealsNetworkTask extends AsyncTask<String, Void, Integer> {

    private Context mContext;
    private String mReceivedData;
    private GlobalData mGlobalData;
    private final SplashScreenActivity.DisplayedActivity displayedActivity;
    private ProgressDialog mProgressDialog;
    private boolean mDisplayProgressDialog;

    /**
     * Gson target that mirrors the response shape: a top-level "dinners" object holding a
     * "companies" array.
     */
    public class GlobalData {
        private DinnerModel dinners;

        public DinnerModel getDinners() {
            return dinners;
        }

        public void setDinners(DinnerModel dinners) {
            this.dinners = dinners;
        }

        public class DinnerModel {
            private ArrayList<Company> companies;

            public ArrayList<Company> getCompanies() {
                return companies;
            }

            public void setCompanies(ArrayList<Company> companies) {
                this.companies = companies;
            }
        }
    }

    public RetrieveMealsNetworkTask(Context context, SplashScreenActivity.DisplayedActivity displayedActivity,
                                    boolean displayProgressDialog) {
        mContext = context;
        // The dialog is created in every mode but shown and dismissed only for MEAL_LIST with the
        // flag set.
        mProgressDialog = new ProgressDialog(mContext);
        this.displayedActivity = displayedActivity;
        mDisplayProgressDialog = displayProgressDialog;
    }

    @Override
    protected void onPreExecute() {
        if (displayedActivity == SplashScreenActivity.DisplayedActivity.MEAL_LIST && mDisplayProgressDialog) {
            // Not cancelable, so the user cannot dismiss it while the request runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }
    }

    protected Integer doInBackground(String... postURL) {

        Response response;

        try {
            response = NetworkHelper.performGetHttpsCall(mContext, postURL[0]);
        } catch (Exception e) {
            // A failed call becomes status 0 with empty content, which the default branch of
            // onPostExecute ignores.
            response = new Response("", 0);
        }

        mReceivedData = response.getContent();
        return response.getCode();

    }

    @Override
    protected void onPostExecute(Integer result) {

        if (displayedActivity == SplashScreenActivity.DisplayedActivity.MEAL_LIST && mDisplayProgressDialog) {
            // Dismissed before the status is checked, so the dialog also closes when the request
            // fails.
            mProgressDialog.dismiss();
        }

        Bundle bundle;

        switch (result) {
            case HttpURLConnection.HTTP_OK:
                try {
                    ///////// When we come back with an OK response from the server proceed here /////////

                    //Convert JSON string to JAVA ArrayList of Companies
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Dates in the JSON are parsed by DateDeserializer instead of Gson's default
                    // date handling.
                    gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                    Gson gson = gsonBuilder.create();
                    mGlobalData = gson.fromJson(mReceivedData, GlobalData.class);

                    if (mGlobalData.getDinners() != null && mGlobalData.getDinners().getCompanies().size() > 0) {
                        ArrayList<Company> mCompanies = mGlobalData.getDinners().getCompanies();
                        ArrayList<Company> mFavoriteStores = ((GlobalVars) mContext.getApplicationContext()).getFavoriteStores();

                        for (Company itrCompany : mCompanies) {
                            //Retrieve the company Image

                            if (displayedActivity == SplashScreenActivity.DisplayedActivity.MEAL_LIST && mDisplayProgressDialog) {
                                // In the dialog mode, a company that is also a favorite reuses the
                                // favorite's bitmap when Service.findCompanyById returns it, which
                                // saves a download. Otherwise, and in every other mode, the logo
                                // is fetched in the background with no view to update.
                                Company companyObj = Service.findCompanyById(itrCompany.getId(), mFavoriteStores);

                                if (companyObj != null) {
                                    itrCompany.setBitmapImage(companyObj.getBitmapImage());
                                } else {
                                    new DownloadImageTask(mContext, null, itrCompany, DownloadImageTask.ImageType.COMPANY, -1)
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itrCompany.getPicture());
                                }

                            } else {
                                new DownloadImageTask(mContext, null, itrCompany, DownloadImageTask.ImageType.COMPANY, -1)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itrCompany.getPicture());
                            }
                        }

                        //We want to get the ready to eat and ready to cook items from dinner calls

                        ArrayList<ReadyToCook> readyToCooks = Service.linkDataReadyToCook(mCompanies);
                        ArrayList<ReadyToEat> readyToEats = Service.linkDataReadyToEat(mCompanies);

                        // GlobalVars is overwritten only when at least one ready-to-cook or
                        // ready-to-eat item was linked; otherwise the lists from an earlier load
                        // stay and the checks below read them.
                        if (readyToCooks.size() != 0 || readyToEats.size() != 0) {
                            ((GlobalVars) mContext.getApplicationContext()).setCompanies(mCompanies);
                            ((GlobalVars) mContext.getApplicationContext()).setReadyToCooks(readyToCooks);
                            ((GlobalVars) mContext.getApplicationContext()).setReadyToEats(readyToEats);
                            ((GlobalVars) mContext.getApplicationContext()).setStores(Service.linkDataStores(mCompanies));
                        }

                    } else {
                        if (displayedActivity == SplashScreenActivity.DisplayedActivity.MEAL_LIST && mDisplayProgressDialog) {
                            Service.displayDialog(mContext, R.string.visit_us_online);
                            // This break leaves the switch, so in the dialog mode an empty
                            // response shows only the "visit us online" dialog. In the other modes
                            // it falls through to the checks below with the earlier global lists.
                            break;
                        }
                    }

                    // Only three mode combinations navigate; MEAL_DETAILS with the dialog flag set
                    // starts nothing.
                    if (displayedActivity == SplashScreenActivity.DisplayedActivity.MEAL_LIST && mDisplayProgressDialog) {

                        if (((GlobalVars)mContext.getApplicationContext()).getReadyToCooks().size() == 0 && ((GlobalVars)mContext.getApplicationContext()).getReadyToEats().size() ==0)
                            Service.displayDialog(mContext, R.string.no_meals_are_available);
                        else
                            Service.startActivity(mContext, MealsListActivity.class, null, null, false);
                    } else if (displayedActivity == SplashScreenActivity.DisplayedActivity.MEAL_DETAILS && !mDisplayProgressDialog) {
                        // With no meals at all, the details mode goes to MainActivity and clears
                        // the task.
                        if (((GlobalVars)mContext.getApplicationContext()).getReadyToCooks().size() == 0 && ((GlobalVars)mContext.getApplicationContext()).getReadyToEats().size() ==0)
                            Service.startActivity(mContext, MainActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TASK, true);
                        else {

                            // Stores the matching item in GlobalVars; ready-to-cook items are
                            // searched before ready-to-eat ones.
                            findMeal();
                            bundle = new Bundle();
                            bundle.putBoolean("start_previous_activity", true);

                            // When no selected item is set, the meal list opens with a flag asking
                            // it to show a "meal not found" dialog, and the break skips the
                            // details screen.
                            if (((GlobalVars) mContext.getApplicationContext()).getReadyToEat() == null && ((GlobalVars) mContext.getApplicationContext()).getReadyToCook() == null) {
                                bundle.putBoolean("meal_not_found_dialog", true);
                                Service.startActivity(mContext, MealsListActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TASK, true);
                                break;
                            }

                            // Ready-to-eat wins when both selections are set, so
                            // ItemDetailsActivity then gets "ready_to_eat" as meal_type.
                            if (((GlobalVars)mContext.getApplicationContext()).getReadyToEat() != null) {
                                bundle.putString("meal_type", "ready_to_eat");
                            } else if (((GlobalVars)mContext.getApplicationContext()).getReadyToCook() != null) {
                                bundle.putString("meal_type", "ready_to_cook");
                            }

                            Service.startActivity(mContext, ItemDetailsActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TASK, true);
                        }
                    } else if (displayedActivity == SplashScreenActivity.DisplayedActivity.MEAL_LIST && !mDisplayProgressDialog) {
                        if (((GlobalVars)mContext.getApplicationContext()).getReadyToCooks().size() == 0 && ((GlobalVars)mContext.getApplicationContext()).getReadyToEats().size() ==0)
                            Service.startActivity(mContext, MainActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TASK, true);
                        else {
                            bundle = new Bundle();
                            bundle.putBoolean("start_previous_activity", true);
                            Service.startActivity(mContext, MealsListActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TASK, true);
                        }
                    }

                }
                catch (Exception e) {
                    // String.valueOf logs "null" for an exception without a message instead of
                    // throwing.
                    Log.d("DinnerCallLog",String.valueOf(e.getMessage()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the meal id held in GlobalVars, first among ready-to-cook items and then among
     * ready-to-eat items, and stores the first match as the selection; with no match the
     * selections stay as they were. Ready-to-eat ids are trimmed before comparing and
     * ready-to-cook ids are not, so for meal id "42" an item id " 42 " matches only as
     * ready-to-eat.
     */
    private void findMeal() {
        for (ReadyToCook itrReadyToCook : ((GlobalVars)mContext.getApplicationContext()).getReadyToCooks()) {
            if (((GlobalVars)mContext.getApplicationContext()).getMealId().equals(itrReadyToCook.getId())) {
                ((GlobalVars)mContext.getApplicationContext()).setReadyToCook(itrReadyToCook);
                return;
            }
        }

        for (ReadyToEat itrReadyToEat : ((GlobalVars)mContext.getApplicationContext()).getReadyToEats()) {
            if (((GlobalVars)mContext.getApplicationContext()).getMealId().equals(itrReadyToEat.getId().trim())) {
                ((GlobalVars)mContext.getApplicationContext()).setReadyToEat(itrReadyToEat);
                return;
            }
        }
    }
}
