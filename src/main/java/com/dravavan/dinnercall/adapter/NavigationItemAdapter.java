/*
 * Builds the rows of a navigation drawer list. Position 0 is a header with the profile picture,
 * the balance and a name read from shared preferences. Every other position shows the name and
 * drawable icon of its NavigationItem. Clicking such a row closes the drawer and, 200 ms later,
 * logs an event and starts the screen mapped to that position. The mapping depends on whether the
 * migration URL held by the application object is empty: if it is, positions 1 to 6 map to six
 * screens, otherwise positions 1 to 3 map to three. A launch is skipped when the hosting context
 * already is the target activity, and the last argument of each launch comes from closeActivity.
 */
package com.dravavan.dinnercall.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.activity.AccountOverviewActivity;
import com.dravavan.dinnercall.activity.FamilyDinnerHomeActivity;
import com.dravavan.dinnercall.activity.FeedbackActivity;
import com.dravavan.dinnercall.activity.MainActivity;
import com.dravavan.dinnercall.activity.OrderListActivity;
import com.dravavan.dinnercall.activity.RewardActivity;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.helper.widget.CustomTypefaceSpan;
import com.dravavan.dinnercall.helper.widget.RoundedImageView;
import com.dravavan.dinnercall.model.NavigationItem;

import java.util.ArrayList;
import java.util.HashMap;

public class NavigationItemAdapter extends BaseAdapter
{
    /**
     * Serves as the inflater's source, the asset and resource source and the shared-preferences
     * context. It is also the subject of the instanceof and class-name checks that decide which
     * screen is current, so it should be the hosting activity rather than the application context.
     */
    private Context mContext;

    private final LayoutInflater mLayoutInflater;

    private ArrayList<NavigationItem> mNavigationItems;

    /**
     * Every row reports itself disabled, so the list's own item-click handling never fires.
     * Navigation runs only through the click listener that getView sets on each non-header row,
     * and the header at position 0 has no listener, so tapping it does nothing.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    /**
     * Closed on every row click, and also used as the view whose postDelayed schedules each
     * delayed launch.
     */
    private DrawerLayout drawerLayout;

    /**
     * Keeps a reference to the caller's list, not a copy, so later changes to it show once the
     * adapter is notified.
     */
    public NavigationItemAdapter( Context context, ArrayList<NavigationItem> navigationItems, DrawerLayout drawerLayout )
    {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from( mContext );
        this.mNavigationItems = navigationItems;
        this.drawerLayout = drawerLayout;
    }

    @Override
    public int getCount()
    {
        // The count includes the header at index 0, so the list's first element stands in for the
        // header; its name and icon are never shown.
        return mNavigationItems.size();
    }

    @Override
    public NavigationItem getItem( int position )
    {
        return mNavigationItems.get( position );
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent )
    {
        // Fetched for every position, though the header branch never reads it.
        final NavigationItem navigationItem = mNavigationItems.get( position );
        final View view;
        // Read when the row is bound and captured by the click listener, so the URL value at bind
        // time, not at click time, picks which position-to-screen mapping the row uses.
        final String migrationUrl = ( ( GlobalVars ) mContext.getApplicationContext() ).getMigrationUrl();
        // A fresh view is inflated on every call and convertView is ignored, so a header layout
        // and a menu-row layout can never be handed back in each other's place.
        if ( position == 0 )
        {
            view = mLayoutInflater.inflate( R.layout.row_navigation_header, null );
            RoundedImageView mProfileImageView = ( RoundedImageView ) view.findViewById( R.id.profileImageView );
            // Without a stored profile bitmap, the header falls back to the default profile icon.
            if ( ( ( GlobalVars ) mContext.getApplicationContext() ).getProfilePicture() != null )
            {
                mProfileImageView.setImageBitmap( ( ( GlobalVars ) mContext.getApplicationContext() ).getProfilePicture() );
            }
            else
            {
                mProfileImageView.setImageResource( R.drawable.ic_profile_icon );
            }
            TextView nameTextView = ( TextView ) view.findViewById( R.id.itemNameTextView );
            TextView balanceTextView = ( TextView ) view.findViewById( R.id.balanceTextView );

            // The balance is kept as text and reformatted with two decimals; for example a stored
            // "12.5" becomes "Balance $12.50".
            double balance = Double.parseDouble( Service.getFromSharedPreferences( mContext.getApplicationContext(), "balance" ) );
            balanceTextView.setText( String.format( "Balance $%.2f", balance ) );

            // The email is shown only when both the first and last names are empty; if either is
            // set, both are joined with a space.
            if ( Service.getFromSharedPreferences( mContext, "first_name" ).equals( "" ) && Service.getFromSharedPreferences( mContext, "last_name" ).equals( "" ) )
            {
                nameTextView.setText( Service.getFromSharedPreferences( mContext, "user_email" ) );
            }
            else
            {
                nameTextView.setText( String.format( "%s %s", Service.getFromSharedPreferences( mContext, "first_name" ), Service.getFromSharedPreferences( mContext, "last_name" ) ) );
            }
            Typeface type = Typeface.createFromAsset( mContext.getAssets(), "fonts/Raleway-Regular.ttf" );
            nameTextView.setTypeface( type );
            // Must run after setText above, because applyCustomFont styles the text already in the
            // view by fixed character offsets.
            applyCustomFont( balanceTextView );
        }
        else
        {
            view = mLayoutInflater.inflate( R.layout.row_navigation, null );
            TextView nameTextView = ( TextView ) view.findViewById( R.id.itemNameTextView );
            nameTextView.setText( navigationItem.getName() );
            Typeface type = Typeface.createFromAsset( mContext.getAssets(), "fonts/Raleway-Regular.ttf" );
            nameTextView.setTypeface( type );

            ImageView iconImageView = ( ImageView ) view.findViewById( R.id.itemIconImageView );
            // The icon is looked up by name among the app's drawables at runtime; getIdentifier
            // returns 0 when no drawable has that name.
            iconImageView.setImageResource( mContext.getResources().getIdentifier( navigationItem.getResourceName(), "drawable", mContext.getPackageName() ) );

            view.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // The drawer starts closing first. Each launch below is posted 200 ms later on
                    // the drawer's message queue, so it runs after this handler returns.
                    drawerLayout.closeDrawers();
                    // An empty URL selects the six-entry mapping below. These case numbers must
                    // match the order of items in the list the caller supplies, and a position
                    // with no case only closes the drawer.
                    if ( migrationUrl.length() == 0 )
                    {
                        switch ( position )
                        {
                            case 1:
                                // Guarding on the current activity's type keeps a row from
                                // relaunching the screen the user is already on; the same check is
                                // repeated in every case.
                                if ( !( mContext instanceof OrderListActivity ) )
                                {
                                    drawerLayout.postDelayed( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Each launch logs an event whose segmentation always
                                            // holds from=menu; only the event name differs per
                                            // destination.
                                            HashMap<String, String> segmentation = new HashMap<String, String>();
                                            segmentation.put( "from", "menu" );
                                            Service.setCountlyEvent( "myorders", segmentation, mContext );
                                            // Passes no flags; the final argument is whatever
                                            // closeActivity reports for the current screen at the
                                            // moment the runnable runs.
                                            Service.startActivity( mContext, OrderListActivity.class, null, null, closeActivity() );
                                        }
                                    }, 200L );
                                }
                                break;
                            case 2:
                                if ( !( mContext instanceof RewardActivity ) )
                                {
                                    drawerLayout.postDelayed( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            HashMap<String, String> segmentation = new HashMap<String, String>();
                                            segmentation.put( "from", "menu" );
                                            Service.setCountlyEvent( "rewards", segmentation, mContext );
                                            Service.startActivity( mContext, RewardActivity.class, null, null, closeActivity() );
                                        }
                                    }, 200L );
                                }
                                break;
                            case 3:
                                if ( !( mContext instanceof MainActivity ) )
                                {
                                    drawerLayout.postDelayed( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            HashMap<String, String> segmentation = new HashMap<String, String>();
                                            segmentation.put( "from", "menu" );
                                            Service.setCountlyEvent( "DC_open", segmentation, mContext );
                                            // The NEW_TASK and CLEAR_TASK flags together clear the
                                            // existing task, so MainActivity becomes its root;
                                            // FamilyDinnerHomeActivity is launched the same way.
                                            Service.startActivity( mContext, MainActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, closeActivity() );
                                        }
                                    }, 200L );
                                }
                                break;
                            case 4:
                                if ( !( mContext instanceof FamilyDinnerHomeActivity ) )
                                {
                                    drawerLayout.postDelayed( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            HashMap<String, String> segmentation = new HashMap<String, String>();
                                            segmentation.put( "from", "menu" );
                                            Service.setCountlyEvent( "BD_open", segmentation, mContext );
                                            Service.startActivity( mContext, FamilyDinnerHomeActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, closeActivity() );
                                        }
                                    }, 200L );
                                }
                                break;
                            case 5:
                                if ( !( mContext instanceof AccountOverviewActivity ) )
                                {
                                    drawerLayout.postDelayed( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            HashMap<String, String> segmentation = new HashMap<String, String>();
                                            segmentation.put( "from", "menu" );
                                            Service.setCountlyEvent( "account", segmentation, mContext );
                                            Service.startActivity( mContext, AccountOverviewActivity.class, null, null, closeActivity() );
                                        }
                                    }, 200L );
                                }
                                break;
                            case 6:
                                if ( !( mContext instanceof FeedbackActivity ) )
                                {
                                    drawerLayout.postDelayed( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            HashMap<String, String> segmentation = new HashMap<String, String>();
                                            segmentation.put( "from", "menu" );
                                            Service.setCountlyEvent( "help", segmentation, mContext );
                                            Service.startActivity( mContext, FeedbackActivity.class, null, null, closeActivity() );
                                        }
                                    }, 200L );
                                }
                                break;
                        }
                    }
                    else
                    {
                        // A non-empty URL shrinks the menu to three entries, so positions 1 to 3
                        // here map to family dinner, account and feedback, and no orders, rewards
                        // or main entry exists.
                        switch ( position )
                        {
                            case 1:
                                if ( !( mContext instanceof FamilyDinnerHomeActivity ) )
                                {
                                    drawerLayout.postDelayed( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            HashMap<String, String> segmentation = new HashMap<String, String>();
                                            segmentation.put( "from", "menu" );
                                            Service.setCountlyEvent( "BD_open", segmentation, mContext );
                                            Service.startActivity( mContext, FamilyDinnerHomeActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, closeActivity() );
                                        }
                                    }, 200L );
                                }
                                break;
                            case 2:
                                if ( !( mContext instanceof AccountOverviewActivity ) )
                                {
                                    drawerLayout.postDelayed( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            HashMap<String, String> segmentation = new HashMap<String, String>();
                                            segmentation.put( "from", "menu" );
                                            Service.setCountlyEvent( "account", segmentation, mContext );
                                            Service.startActivity( mContext, AccountOverviewActivity.class, null, null, closeActivity() );
                                        }
                                    }, 200L );
                                }
                                break;
                            case 3:
                                if ( !( mContext instanceof FeedbackActivity ) )
                                {
                                    drawerLayout.postDelayed( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            HashMap<String, String> segmentation = new HashMap<String, String>();
                                            segmentation.put( "from", "menu" );
                                            Service.setCountlyEvent( "help", segmentation, mContext );
                                            Service.startActivity( mContext, FeedbackActivity.class, null, null, closeActivity() );
                                        }
                                    }, 200L );
                                }
                                break;
                        }
                    }
                }
            } );

        }
        return view;
    }

    /**
     * The result is decided by the runtime class's simple name. For OrderListActivity it is true
     * unless its launching intent carries the extra "start_previous_activity". For
     * FeedbackActivity, AccountOverviewActivity and RewardActivity it is true, and for any other
     * class, such as MainActivity, it is false. Because simple names are compared, a subclass with
     * a different name falls to false.
     */
    private boolean closeActivity()
    {
        if ( mContext.getClass().getSimpleName().equals( "OrderListActivity" ) )
        {
            return ( !( ( OrderListActivity ) mContext ).getIntent().hasExtra( "start_previous_activity" ) );
        }
        else if ( mContext.getClass().getSimpleName().equals( "FeedbackActivity" ) || mContext.getClass().getSimpleName().equals( "AccountOverviewActivity" ) || mContext.getClass().getSimpleName().equals( "RewardActivity" ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void applyCustomFont( TextView textView )
    {
        // Both fonts are loaded from assets again on every call, once for each header that is
        // bound.
        Typeface tf = Typeface.createFromAsset( mContext.getAssets(), "fonts/Raleway-Regular.ttf" );
        Typeface tfB = Typeface.createFromAsset( mContext.getAssets(), "fonts/helvetica-neue-medium.ttf" );

        // Copies the view's current text. This assumes it begins "Balance $" and has at least nine
        // characters, since the span offsets below are fixed.
        SpannableStringBuilder str = new SpannableStringBuilder( textView.getText().toString() );

        // Indices 0 to 8 cover "Balance " in the regular font, and indices 9 to the end cover the
        // amount in the medium font. The dollar sign at index 8 gets neither span and keeps the
        // view's own typeface. With EXCLUSIVE_INCLUSIVE, text inserted at a span's end is absorbed
        // into that span.
        str.setSpan( new CustomTypefaceSpan( "", tf ), 0, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
        str.setSpan( new CustomTypefaceSpan( "", tfB ), 9, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE );

        textView.setText( str );
    }
}
