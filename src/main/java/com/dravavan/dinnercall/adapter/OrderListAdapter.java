/*
 * Binds a list of FormattedOrder objects to rows that show the order's meal titles and its
 * formatted pickup time. getView reuses recycled rows through a ViewHolder kept in the view tag.
 * It starts an image download for orders without a store bitmap. Each row gets a click listener
 * that stores the tapped order in the GlobalVars application object and then opens a details
 * screen. mOrderType picks that screen: "new_orders" opens NewOrderDetailsActivity, and any other
 * value opens OrderDetailsActivity.
 */
package com.dravavan.dinnercall.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.activity.NewOrderDetailsActivity;
import com.dravavan.dinnercall.activity.OrderDetailsActivity;
import com.dravavan.dinnercall.helper.DownloadImageTask;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.FormattedOrder;

import java.util.ArrayList;
import java.util.Date;

public class OrderListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * The caller's list is kept by reference, not copied, and getCount and getView read it
     * directly.
     */
    private ArrayList<FormattedOrder> mOrders;
    private String mOrderType;

    public OrderListAdapter(Context context, ArrayList<FormattedOrder> orders, String orderType) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mOrders = orders;
        mOrderType = orderType;
    }

    @Override
    public int getCount() {
        return mOrders.size();
    }

    @Override
    public Object getItem(int position) {
        return mOrders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        final FormattedOrder order = mOrders.get(position);

        // Only a freshly inflated row has its views looked up and its typefaces set. A recycled
        // row keeps both, and its holder comes back from the tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.row_new_ticket, null);
            viewHolder = new ViewHolder();
            viewHolder.mOrderDescriptionTextView = (TextView) convertView.findViewById(R.id.orderDescriptionTextView);
            viewHolder.mOrderDateTextView = (TextView) convertView.findViewById(R.id.orderDateTextView);

            viewHolder.mOrderDescriptionTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.ttf"));
            viewHolder.mOrderDateTextView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.ttf"));

            convertView.setTag(viewHolder);
        }

        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        Date date = mOrders.get(position).getPickup_time();
        StringBuilder productRows = getMealsDescription(position);

        viewHolder.mOrderDescriptionTextView.setText(productRows.toString());
        // Shows "Pickup: " followed by whatever Service.formatDate returns for the order's pickup
        // time.
        viewHolder.mOrderDateTextView.setText(String.format("Pickup: %s", Service.formatDate(date)));

        // The download runs only while the order has no store bitmap. It gets the order itself
        // rather than an image view, and the order's picture as its argument.
        if (order.getStoreBitmapImage() == null) {
            DownloadImageTask imageTask = new DownloadImageTask(mContext, null, order, DownloadImageTask.ImageType.ORDER, -1);
            imageTask.execute(order.getPicture());
        }


        // The listener is set on every bind, not just at inflation, so a recycled row opens the
        // order now at this position rather than the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the "viewticket" event, then stores the order in GlobalVars before
                // either activity starts.
                Service.setCountlyEvent("viewticket", mContext);
                ((GlobalVars) mContext.getApplicationContext()).setDisplayedOrder(order);

                if (mOrderType.equals("new_orders")) {
                    Service.startActivity(mContext, NewOrderDetailsActivity.class, null, null, false);
                }

                else {
                    Service.startActivity(mContext, OrderDetailsActivity.class, null, null, false);
                }
            }
        });
        return convertView;
    }

    /**
     * Joins meal titles with ", " and no trailing separator: meals A, B, C give "A, B, C", and no
     * meals give "".
     */
    @NonNull
    private StringBuilder getMealsDescription(int position) {
        StringBuilder productRows = new StringBuilder();

        for (int i = 0; i < mOrders.get(position).getMeals().size(); i++) {
            // Every title but the last gets a trailing ", ". The check compares against size() -
            // 1, so a single meal gets no separator.
            if (i < mOrders.get(position).getMeals().size() - 1) {
                productRows.append(String.format("%s, ", mOrders.get(position).getMeals().get(i).getTitle()));
            }

            else {
                productRows.append(String.format("%s", mOrders.get(position).getMeals().get(i).getTitle()));
            }
        }
        return productRows;
    }

    /**
     * Caches the two text views of row_new_ticket so findViewById runs once per inflated row.
     */
    class ViewHolder {
        TextView mOrderDescriptionTextView;
        TextView mOrderDateTextView;
    }
}
