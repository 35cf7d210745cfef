/*
 * Binds each MealsResponse of a completed order to a row_order_complete row. Each row shows a
 * cooking-type label and icon chosen by isToCook, a price from Service.formatPrice, and a
 * quantity-and-feeds line. It also shows the address and store picture given to the constructor,
 * which are the same on every row. createCard then fills a nested layout inside the row with one
 * line per item in the meal. Rows are recycled through convertView, so every bind rewrites each
 * field and clears the previous meal's item lines.
 */
package com.dravavan.dinnercall.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.DownloadImageTask;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.Item;
import com.dravavan.dinnercall.model.MealsResponse;

import java.util.List;

public class OrderCompleteListViewAdapter extends BaseAdapter
{

    private Context mContext;

    private List<MealsResponse> mProducts;

    /**
     * One address is shown on every row, whatever the meal.
     */
    private String mAddress;

    /**
     * Handed to DownloadImageTask.execute for every row that is bound.
     */
    private String mStorePicture;

    public OrderCompleteListViewAdapter( Context context, List<MealsResponse> products, String address, String storePicture )
    {
        this.mContext = context;
        this.mProducts = products;
        this.mAddress = address;
        this.mStorePicture = storePicture;
    }

    @Override
    public int getCount()
    {
        return mProducts.size();
    }

    @Override
    public Object getItem( int position )
    {
        return mProducts.get( position );
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        MealsResponse product = mProducts.get( position );
        // A row is inflated only when the list has none to recycle; otherwise the old view is
        // refilled in place.
        if ( convertView == null )
        {
            LayoutInflater inflater = LayoutInflater.from( mContext );
            convertView = inflater.inflate( R.layout.row_order_complete, null );
        }
        ImageView mItemImageView = ( ImageView ) convertView.findViewById( R.id.storeImageView );
        TextView mItemPriceTextView = ( TextView ) convertView.findViewById( R.id.itemPriceTextView );
        TextView mItemNameTextView = ( TextView ) convertView.findViewById( R.id.itemNameTextView );
        TextView mItemAddressTextView = ( TextView ) convertView.findViewById( R.id.itemAddressTextView );
        ImageView mItemTypeImageView = ( ImageView ) convertView.findViewById( R.id.itemTypeImageView );
        TextView mItemTypeTextTextView = ( TextView ) convertView.findViewById( R.id.itemTypeTextView );
        TextView mItemFeedTextView = ( TextView ) convertView.findViewById( R.id.feedTextView );

        // A meal not marked to cook is labelled ready to eat, and one marked to cook is labelled
        // ready to cook; each label has its own white icon.
        if ( !product.isToCook() )
        {
            mItemTypeTextTextView.setText( "Ready to eat" );
            mItemTypeImageView.setImageResource( R.drawable.ic_to_eat_white );
        }
        else
        {
            mItemTypeTextTextView.setText( "Ready to cook" );
            mItemTypeImageView.setImageResource( R.drawable.ic_to_cook_white );
        }
        mItemPriceTextView.setText( Service.formatPrice( product.getPrice() ) );
        mItemAddressTextView.setText( mAddress );
        mItemNameTextView.setText( product.getTitle() );
        // A new download task is started on every bind, including for recycled rows, and always
        // fetches the same shared store picture.
        new DownloadImageTask( mContext, mItemImageView, null, DownloadImageTask.ImageType.NOTHING, -1 ).execute( mStorePicture );
        createCard( product, convertView );
        // The feeds range is the serving count times the per-serving minimum and maximum; for
        // example, serving 2, min_feed 3 and max_feed 4 give "Quantity: 2 (feeds 6-8)".
        mItemFeedTextView.setText( String.format( "Quantity: %s (feeds %s-%s)", product.getServing(), product.getServing() * product.getMin_feed(), product.getServing() * product.getMax_feed() ) );

        mItemNameTextView.setTypeface( Typeface.createFromAsset( mContext.getAssets(), "fonts/Raleway-Regular.ttf" ) );
        mItemTypeTextTextView.setTypeface( Typeface.createFromAsset( mContext.getAssets(), "fonts/Raleway-Regular.ttf" ) );
        mItemPriceTextView.setTypeface( Typeface.createFromAsset( mContext.getAssets(), "fonts/Helvetica Bold.ttf" ) );
        mItemAddressTextView.setTypeface( Typeface.createFromAsset( mContext.getAssets(), "fonts/Arial-Regular.ttf" ) );
        mItemFeedTextView.setTypeface( Typeface.createFromAsset( mContext.getAssets(), "fonts/helvetica-neue-medium.ttf" ) );

        // Removes any listener a recycled row might carry, so tapping a row runs no click action
        // of its own.
        convertView.setOnClickListener( null );

        return convertView;
    }

    /**
     * Fills itemsListLayout with one horizontal row per item, name and size side by side, each
     * followed by a white divider. A meal with no items leaves it empty.
     */
    private void createCard( MealsResponse mealOrder, View mainView )
    {
        int pixels;
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float scale = metrics.density;
        // Converts 10 dp to pixels and rounds to the nearest pixel; at density 2.0 that is 10 × 2
        // + 0.5 = 20.5, truncated to 20.
        pixels = ( int ) ( 10 * scale + 0.5f );
        LinearLayout linesLinearLayout = ( LinearLayout ) mainView.findViewById( R.id.itemsListLayout );
        // A recycled row drops the item rows of the meal it showed before.
        linesLinearLayout.removeAllViews();
        for ( Item item : mealOrder.getItems() )
        {
            LinearLayout layout = new LinearLayout( mContext );
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            // This left margin is 10 raw pixels and is not scaled by density, unlike the dp-based
            // value held in pixels.
            params.setMargins( 10, 0, 0, 0 );
            layout.setLayoutParams( params );
            layout.setOrientation( LinearLayout.HORIZONTAL );

            TextView nameTextView = new TextView( mContext );
            TextView sizeTextView = new TextView( mContext );
            // Widths are 0 with weights 2 and 1, so the name takes two thirds of the row and the
            // size one third, whatever the text lengths.
            params = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f );
            params.setMargins( pixels, 0, 0, 0 );
            nameTextView.setLayoutParams( params );
            nameTextView.setTypeface( Typeface.createFromAsset( mContext.getAssets(), "fonts/Arial-Regular.ttf" ) );
            nameTextView.setText( String.format( "%s:", item.getName() ) );
            nameTextView.setTextSize( 14f );
            params = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f );
            params.setMargins( 0, 0, pixels, 0 );
            sizeTextView.setLayoutParams( params );
            sizeTextView.setTextSize( 16f );
            sizeTextView.setTypeface( Typeface.createFromAsset( mContext.getAssets(), "fonts/Helvetica Bold.ttf" ) );
            sizeTextView.setText( item.getSize() );
            sizeTextView.setGravity( Gravity.LEFT );
            sizeTextView.setTextColor( Color.parseColor( "#000000" ) );

            layout.addView( nameTextView );
            layout.addView( sizeTextView );

            View horizontalLineView = new View( mContext );
            // The divider is 2 raw pixels tall and spans the full width; one follows every item
            // line, including the last.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 2 );
            horizontalLineView.setLayoutParams( lp );

            horizontalLineView.setBackgroundColor( Color.parseColor( "#ffffff" ) );

            linesLinearLayout.addView( layout );
            linesLinearLayout.addView( horizontalLineView );
        }
    }
}
