/*
 * Fetches the family's dinner pictures from the server and shows them as a four-column grid of
 * rounded thumbnails, with a bottom bar that opens the other dinner screens. onCreate calls
 * initActivity, which wires the views, works out how many cells fit on one screen and starts an
 * AsyncTask that downloads the dinner list with the stored access token. On a 200 reply,
 * onPostExecute parses the JSON into Dinner objects, pads the list with empty Dinner entries so
 * the grid ends on a full screen, stores the list on the GlobalVars application object and binds
 * it to GridViewAdapter. onDestroy clears that shared list.
 */
package com.dravavan.dinnercall.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.DateDeserializer;
import com.dravavan.dinnercall.helper.DownloadImageTask;
import com.dravavan.dinnercall.helper.ImageHelper;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.model.Dinner;
import com.dravavan.dinnercall.model.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FamilyDinnerAlbumActivity extends CustomActionBarActivity {
    private DisplayMetrics displaymetrics;
    private ImageView mInfoImageView;
    private ImageView mPicturesImageView;
    private ImageView mStatImageView;
    private ImageView mLogMealImageView;
    private GridViewAdapter mGridAdapter;
    private TextView mGalleryTextView;
    /**
     * Number of grid cells (4 per row) that fit on one screen; set in initActivity and used only
     * to decide how many filler dinners to append.
     */
    private int mNumberOfCellsPerScreen;
    private GridView mGridView;
    private TextView mTitleTextView;
    private TextView mToolBarTitle;
    private String mBaseURL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_family_dinner);

        initActivity();
    }

    private void initActivity() {
        //Get values
        displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Base URL from the application object; doInBackground appends the endpoint path directly
        // to it, so it must already end with a separator.
        mBaseURL = ((GlobalVars) this.getApplication()).baseURL;

        //Initiates variables with UI Widget IDs
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mInfoImageView = (ImageView) findViewById(R.id.infoImageView);
        mStatImageView = (ImageView) findViewById(R.id.statsImageView);
        mLogMealImageView = (ImageView) findViewById(R.id.logMyMealImageView);
        mPicturesImageView = (ImageView) findViewById(R.id.albumImageView);
        mTitleTextView = (TextView) findViewById(R.id.text1);
        mGalleryTextView = (TextView) findViewById(R.id.galleryText);
        mGridView = (GridView) findViewById(R.id.gridView);

        //Retrieves the references to two widgets inside toolbar layout
        mToolBarTitle = (TextView) toolbar.findViewById(R.id.titleTextView);
        // The title string is parsed as HTML, so any markup in it is rendered rather than shown as
        // text.
        mToolBarTitle.setText(Html.fromHtml(GlobalVars.BFD_TITLE));
        mToolBarTitle.setTextSize(25);
        final ImageView backImageView = (ImageView) toolbar.findViewById(R.id.backImageView);
        // The toolbar layout's right-hand icon is not used on this screen.
        toolbar.findViewById(R.id.rightIcon).setVisibility(View.GONE);

        //Click listeners
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mInfoImageView.setOnClickListener(infoImageViewClick);
        mStatImageView.setOnClickListener(statImageViewClick);
        mLogMealImageView.setOnClickListener(logMealImageViewClick);
        mGridView.setOnItemClickListener(gridViewClick);

        //Get height of the screen to adjust number of rows in the grid
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        // The cast binds to dpHeight before the integer division, so the division truncates: a 640
        // dp screen gives 640 / 70 = 9 rows, minus 3 is 6 rows, times 4 columns is 24 cells.
        // Screens under 280 dp give zero or a negative count.
        mNumberOfCellsPerScreen = (((int) dpHeight / 70) - 3) * 4;

        //Refresh token
        Service.refreshToken(this);

        //Get dinners from the Internet
        String params[] = {((GlobalVars) this.getApplication()).getAccessToken()};
        GetDinnersPicturesNetworkOperation getDinnersPicturesNetworkOperation = new GetDinnersPicturesNetworkOperation();
        // The access token is the task's only parameter, read as params[0] in doInBackground.
        getDinnersPicturesNetworkOperation.execute(params);

        //Set the navigation bar layout
        Service.setNavigationLayout(this, mLogMealImageView, mStatImageView, mInfoImageView, mPicturesImageView);

        applyCustomFont();

        //If no Internet, show the no-connection message shortly after start
        if (!Service.isNetworkAvailable(this)) {
            // Posting with a 100 ms delay makes showLoadingMessage run after onCreate has
            // returned, not while the activity window is still being set up; the banner is added
            // to the window manager on top of this window.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoadingMessage();
                }
            }, 100);
        }

    }

    private void applyCustomFont() {
        // Both typefaces are loaded from the assets folder on every call; the paths must match
        // files packaged in assets/fonts.
        Typeface custom_font = Typeface.createFromAsset(getAssets(),  "fonts/Raleway-Regular.ttf");
        mTitleTextView.setTypeface(custom_font);
        Typeface custom_font1 = Typeface.createFromAsset(getAssets(),  "fonts/Gotham-Bold_21010.ttf");
        mToolBarTitle.setTypeface(custom_font1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((GlobalVars) this.getApplication()).setDinners(null);
        // Only asks the runtime for a collection; it may do nothing.
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause so GlobalVars is told when this screen is in the
        // foreground.
        GlobalVars.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalVars.activityPaused();
        System.gc();
    }

    /**
     * Runs in three steps: onPreExecute shows a blocking progress dialog on the UI thread,
     * doInBackground performs the GET on a worker thread and keeps the body in receivedData, and
     * onPostExecute receives the HTTP status code and handles the body on the UI thread.
     */
    private class GetDinnersPicturesNetworkOperation extends AsyncTask<String, String, Integer> {
        private String receivedData;
        ProgressDialog mProgressDialog;

        public GetDinnersPicturesNetworkOperation() {
            // Created here with the activity as context so it exists before onPreExecute shows it;
            // onPostExecute dismisses it for every result.
            mProgressDialog = new ProgressDialog(FamilyDinnerAlbumActivity.this);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            Response response = null;

            // The token is inserted as-is into the query string, with no URL encoding.
            String url = String.format("%sdinners_pictures?access_token=%s", mBaseURL, params[0]);

            //Calling network operation
            try {
                response = NetworkHelper.performGetHttpsCall(FamilyDinnerAlbumActivity.this, url);
            } catch (Exception e) {
                // A failed call becomes an empty body with code 0; the error dialog has to be
                // posted to the UI thread because this method runs on a worker thread.
                response = new Response("", 0);

                FamilyDinnerAlbumActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Service.displayDialog(FamilyDinnerAlbumActivity.this, R.string.unable_to_connect);
                    }
                });
            }

            //Get the results
            receivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {
            mProgressDialog.dismiss();

            // Only code 200 is handled; any other code, including the 0 set after an exception,
            // only dismisses the progress dialog.
            switch (value) {
                case 200:
                    //Parses received data
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                    Gson gson = gsonBuilder.create();
                    Type type = new TypeToken<List<Dinner>>() {
                    }.getType();
                    // Gson returns null for an empty or null body, which leads to the error dialog
                    // in the else branch below.
                    ArrayList<Dinner> dinners = (ArrayList<Dinner>) gson.fromJson(receivedData, type);

                    //Valid response received?
                    if (dinners != null) {
                        //No dinner to display?
                        if (dinners.size() == 0) {
                            //Displays the message that there is no dinner
                            mGridView.setVisibility(View.INVISIBLE);
                            // With no dinners the grid is hidden and the gallery text is shown
                            // instead, and no list is stored on the application object.
                            mGalleryTextView.setVisibility(View.VISIBLE);
                            mGalleryTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf"));
                        } else {
                            //Fewer dinners than cells available on the screen?
                            if (mNumberOfCellsPerScreen > dinners.size()) {
                                //Adds dummy dinners to fill the remainder
                                int n = mNumberOfCellsPerScreen - dinners.size();
                                // For example, with 24 cells and 10 dinners, 14 empty Dinner
                                // objects are appended so the grid fills exactly one screen.
                                for (int i = 0; i < n; i++) {
                                    Dinner dinner = new Dinner();
                                    dinners.add(dinner);
                                }
                            } else if (mNumberOfCellsPerScreen < dinners.size()) {
                                //Adds additional dummy dinners to fill the last screen
                                double n = (double) dinners.size() / mNumberOfCellsPerScreen;
                                // Rounds the number of screens up: with 24 cells and 50 dinners,
                                // 50 / 24 = 2.08 becomes 3 screens, 72 cells, so m = 22 filler
                                // dinners.
                                int m = (int) Math.ceil(n);

                                m = m * mNumberOfCellsPerScreen;
                                m = m - dinners.size();

                                //The grid has 4 columns: split the dummy dinners into full rows and a remainder
                                int rest = m % 4; //Number of dinners for the partial row
                                int fullRows = m / 4; //Number of full rows

                                // rest + 4*fullRows always equals m (e.g. 18 = 2 + 4*4), so exactly m
                                // fillers are added.
                                for (int i = 0; i < (rest + (4 * fullRows)); i++) {
                                    Dinner dinner = new Dinner();
                                    dinners.add(dinner);
                                }
                            }

                            //Tranfer dinners to the global application context
                            ((GlobalVars) FamilyDinnerAlbumActivity.this.getApplication()).setDinners(dinners);

                            //Inits adapter with the dinners found
                            mGridAdapter = new GridViewAdapter(FamilyDinnerAlbumActivity.this, R.layout.view_grid, ((GlobalVars) FamilyDinnerAlbumActivity.this.getApplication()).getDinners());
                            // The grid draws its cells from the list read back from the
                            // application object, so the click listener's getItemAtPosition
                            // returns these same Dinner objects, fillers included.
                            mGridView.setAdapter(mGridAdapter);
                        }
                    }
                    //An error occurs during the network operation, shows a dialog
                    else
                        Service.displayDialog(FamilyDinnerAlbumActivity.this, R.string.unable_to_connect);
                    break;
            }
        }
    }


    /**
     * Raw ArrayAdapter whose getView reuses recycled rows through a ViewHolder stored in the row
     * tag and picks each cell's image from the dinner at that position.
     */
    public class GridViewAdapter extends ArrayAdapter {
        private int layoutResourceId;
        private ArrayList<Dinner> mDinners;
        private Context context;

        public GridViewAdapter(Context context, int layoutResourceId, ArrayList<Dinner> dinners) {
            super(context, layoutResourceId, dinners);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.mDinners = dinners;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            // A new row is inflated from the layout passed to the constructor and gets the grey
            // placeholder once, before the per-dinner image is chosen below.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                //Holds UI Widgets to improve performance of the grid view
                holder = new ViewHolder();

                //Get widget
                holder.profilePictureImageView = (ImageView) row.findViewById(R.id.profilePictureImageView);
                holder.profilePictureImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(getDefaultBitmap(), 20));

                row.setTag(holder);
            } else {
                //Retrieves references to widgets
                holder = (ViewHolder) row.getTag();
            }

            //Get current dinner to display
            Dinner dinner = mDinners.get(position);

            // Any exception while choosing the image is caught and ignored, so the cell keeps
            // whatever bitmap it already shows.
            try {
                //Is there a picture for this dinner?
                if (dinner.getPictures() != null && !dinner.getPictures().isEmpty()) {
                    // A download starts only when the first picture has a thumbnail URL and the
                    // dinner has no thumbnail bitmap yet; once the dinner has a thumbnail, the
                    // next branch draws it without going back to the network.
                    if (dinner.getPictures().get(0).getThumb_url() != null && dinner.getThumbnail() == null) {
                        //Sets the tag to ensure the same image is displayed (grid view reuses cells)
                        holder.profilePictureImageView.setTag(dinner.getPictures().get(0).getThumb_url());

                        //Lauches the task to download the image
                        DownloadImageTask downloader = new DownloadImageTask(FamilyDinnerAlbumActivity.this, holder.profilePictureImageView, dinner, DownloadImageTask.ImageType.DINNER, -1);
                        downloader.execute(dinner.getPictures().get(0).getThumb_url());
                    } else if (dinner.getThumbnail() != null) {
                        holder.profilePictureImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(dinner.getThumbnail(), 20));
                    }
                    else
                    {
                        // This case covers a first picture with no thumbnail URL and no stored
                        // thumbnail.
                        holder.profilePictureImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(getDefaultBitmap(), 20));
                    }
                }
                else
                {
                    // Dinners with a null or empty picture list get the grey placeholder.
                    holder.profilePictureImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(getDefaultBitmap(), 20));
                }
            }
            catch(Exception e)
            {}


            return row;
        }

        @NonNull
        private Bitmap getDefaultBitmap() {
            // Builds a new 250 x 250 opaque bitmap filled with light grey (232, 232, 232) on every
            // call; the adapter then rounds its corners with a radius of 20.
            Rect rect = new Rect(0, 0, 250, 250);
            Bitmap image = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            int backgroundColor = Color.argb(255, 232, 232, 232);
            Paint paint = new Paint();
            paint.setColor(backgroundColor);

            canvas.drawRect(rect, paint);
            return image;
        }

        //Used to improve the performance of the grid
        class ViewHolder {
            ImageView profilePictureImageView;

        }
    }

    /**
     * Opens the picture details screen only when the tapped dinner has a first picture with a
     * full-size URL, passing the dinner id under the key "id"; taps on other cells, fillers
     * included, do nothing.
     */
    private final AdapterView.OnItemClickListener gridViewClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            //Gets the dinner at that position

            final Dinner item = (Dinner) parent.getItemAtPosition(position);

            //Are there images for this dinner?
            if (item.getPictures() != null && !item.getPictures().isEmpty() && item.getPictures().get(0).getPicture_url() != null) {
                //To pass the reference for the dinner to the next activity
                Bundle bundle = new Bundle();
                // The id is the only value the details screen receives from here; it has to look
                // up the dinner from that id.
                bundle.putString("id", item.getId());

                Service.startActivity(FamilyDinnerAlbumActivity.this, FamilyDinnerPictureDetailsActivity.class, bundle, null, true);
            }
        }
    };

    /**
     * Each of the three bottom-bar listeners starts its screen through Service.startActivity with
     * no bundle, using the same flag as the grid click.
     */
    private final View.OnClickListener statImageViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.startActivity(FamilyDinnerAlbumActivity.this, FamilyDinnerStatsActivity.class, null, null, true);
        }
    };

    private final View.OnClickListener infoImageViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.startActivity(FamilyDinnerAlbumActivity.this, FamilyDinnerInfoActivity.class, null, null, true);
        }
    };

    private final View.OnClickListener logMealImageViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Service.startActivity(FamilyDinnerAlbumActivity.this, FamilyDinnerLogMealActivity.class, null, null, true);
        }
    };

}
