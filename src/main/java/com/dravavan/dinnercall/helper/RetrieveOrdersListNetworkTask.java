/*
 * Loads a list of orders over HTTPS on a background thread, parses the JSON body into
 * FormattedOrder objects and stores them in the application's GlobalVars as new or picked orders.
 * The caller passes the URL to execute(). doInBackground keeps the body in mReceivedData and
 * returns the status code, and onPostExecute reads that field on the main thread. With the dialog,
 * the list is filled into the calling OrderListActivity; without it, the task picks the screen to
 * reopen from the order id kept in GlobalVars.
 */
package com.dravavan.dinnercall.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.activity.MainActivity;
import com.dravavan.dinnercall.activity.NewOrderDetailsActivity;
import com.dravavan.dinnercall.activity.OrderListActivity;
import com.dravavan.dinnercall.adapter.OrderListAdapter;
import com.dravavan.dinnercall.model.FormattedOrder;
import com.dravavan.dinnercall.model.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RetrieveOrdersListNetworkTask extends AsyncTask<String, Void, Integer> {
    /**
     * With the dialog on, or with an order type other than new_orders, this must be an
     * OrderListActivity because onPostExecute casts it; a failed cast is caught and handled as an
     * error.
     */
    private Context mContext;
    private ProgressDialog mProgressDialog;
    /**
     * Chooses both the dialog and the result path: true fills the list in place and shows a toast
     * on error, false navigates to another screen.
     */
    private boolean mDisplayProgressDialog;
    private String mOrderType;
    /**
     * this field is used to hold temporarily received data from server
     */
    private String mReceivedData;

    public RetrieveOrdersListNetworkTask(Context context, String orderType, boolean mDisplayProgressDialog) {
        this.mContext = context;
        this.mDisplayProgressDialog = mDisplayProgressDialog;
        this.mOrderType = orderType;
    }

    @Override
    protected void onPreExecute() {
        if (mDisplayProgressDialog) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }
    }

    @Override
    protected Integer doInBackground(String... url) {
        Response response;
        try {
            response = NetworkHelper.performGetHttpsCall(mContext, url[0]);
        } catch (Exception e) {
            // Any failure becomes code 0 with empty content, which onPostExecute routes to
            // handleError.
            response = new Response("", 0);
        }
        mReceivedData = response.getContent();
        return response.getCode();
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (mDisplayProgressDialog)
            mProgressDialog.dismiss();

        // Codes other than 200 and 0 match no case, so after the dialog closes nothing else
        // happens.
        switch (result) {
            case 200:
                try {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());

                    Gson myGson = gsonBuilder.create();
                    // The anonymous subclass keeps the generic type List<FormattedOrder> at
                    // runtime for Gson; Gson fills a List target with an ArrayList, which the cast
                    // below relies on.
                    Type listType = new TypeToken<List<FormattedOrder>>() {
                    }.getType();
                    ArrayList<FormattedOrder> formattedOrders = Service.linkFormattedOrders((ArrayList<FormattedOrder>) myGson.fromJson(mReceivedData, listType));
                    if (mOrderType.equals("new_orders"))
                        ((GlobalVars) mContext.getApplicationContext()).setNewOrders(formattedOrders);
                    else {
                        ((OrderListActivity) mContext).setIsPickedOrderLoaded(true);
                        ((GlobalVars) mContext.getApplicationContext()).setPickedOrders(formattedOrders);
                    }

                    if (mDisplayProgressDialog)
                        ((OrderListActivity) mContext).fillListView(new OrderListAdapter(mContext, formattedOrders, mOrderType));
                    else {
                        //reopen the displayed order or the order list if there are still new orders, otherwise go to main activity
                        if (formattedOrders.size() == 0)
                            Service.startActivity(mContext, MainActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TASK, true);
                        else {
                            // findOrderById searches the new-orders list in GlobalVars, which for
                            // a new_orders task is the list just stored above, but for picked
                            // orders is whatever was stored there earlier.
                            FormattedOrder formattedOrder = findOrderById(((GlobalVars) mContext.getApplicationContext()).getOrderId());
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("start_previous_activity", true);
                            if (formattedOrder != null) {
                                ((GlobalVars) mContext.getApplicationContext()).setDisplayedOrder(formattedOrder);
                                Service.startActivity(mContext, NewOrderDetailsActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TASK, true);
                            } else {
                                bundle.putBoolean("orders_loaded", true);
                                Service.startActivity(mContext, OrderListActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TASK, true);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while parsing, casting the context or starting a screen ends
                    // here, the same as a failed request.
                    handleError();
                }
                break;
            case 0:
                handleError();
                break;
        }
    }

    /**
     * displays error message, or returns to main activity when no progress dialog is used
     */
    private void handleError() {
        // Mirrors the two result paths: dialog mode keeps the current screen and shows a short
        // toast, silent mode restarts at MainActivity with the task cleared.
        if (mDisplayProgressDialog)
            Toast.makeText(mContext, "An error occurred, please try again!", Toast.LENGTH_SHORT).show();
        else
            Service.startActivity(mContext, MainActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TASK, true);
    }

    /**
     * Finds order with the specified id in list of new orders
     *
     * @param orderId order id
     * @return an order with the specified id if it is presented in list of new orders, null otherwise
     */
    private FormattedOrder findOrderById(String orderId) {
        // Linear scan that returns the first order whose id equals orderId; with no new orders or
        // no match it falls through to null.
        for (FormattedOrder formattedOrder : ((GlobalVars) mContext.getApplicationContext()).getNewOrders()) {
            if (orderId.equals(formattedOrder.getId()))
                return formattedOrder;
        }
        return null;
    }
}
