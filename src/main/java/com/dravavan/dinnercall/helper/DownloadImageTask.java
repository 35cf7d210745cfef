package com.dravavan.dinnercall.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.activity.ItemDetailsActivity;
import com.dravavan.dinnercall.model.Company;
import com.dravavan.dinnercall.model.Dinner;
import com.dravavan.dinnercall.model.DinnerPictureModel;
import com.dravavan.dinnercall.model.FormattedOrder;
import com.dravavan.dinnercall.model.ReadyToCook;
import com.dravavan.dinnercall.model.ReadyToEat;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * DownloadImageTask - Class used into a thread to retrieve the image from the given link
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    /*Bitmap image will be displayed in this Image Display*/
    private ImageView mImageView;
    /*Used to use the application*/
    private Context mContext;
    /*This type of image represents what type of model will be updated with that image*/
    private ImageType mImageType;
    /*Company model*/
    private Company mCompany;
    /*Ready To Eat model*/
    private ReadyToEat mReadyToEat;
    /*Ready To Cook model*/
    private ReadyToCook mReadyToCook;
    /*Album pictures*/
    private ArrayList<DinnerPictureModel> mPictures;
    /*Item details pictures*/
    private ArrayList<ItemDetailsActivity.ItemPictureModel> mPicturesItemDetails;
    /*FormattedOrder model*/
    private FormattedOrder mFormattedOrder;
    /*Dinner model*/
    private Dinner mDinner;
    /*Index - used in case of an ArrayList of models*/
    private int mIndex;

    /*
    COSTRUCTOR - DownloadImageTask
    @imageView - imageView where we want to set the picture
    @object - can be of different types based on the imageType argument
    @imageType - type of the image
    @index - used in case of an ArrayList of models
     */
    public DownloadImageTask(Context context, ImageView imageView, Object object, ImageType imageType,
                             int index) {

        mImageType = imageType;

        // Only the field matching imageType is filled, and the others stay null. onPostExecute
        // must switch on the same type to reach the right model. PROFILE and NOTHING ignore the
        // object argument, and the index is kept only for the two list types.
        switch (mImageType) {
            case COMPANY:
                mCompany = (Company) object;
                break;
            case RTE:
                mReadyToEat = (ReadyToEat) object;
                break;
            case RTC:
                mReadyToCook = (ReadyToCook) object;
                break;
            case ORDER:
                mFormattedOrder = (FormattedOrder) object;
                break;
            case DINNER:
                mDinner = (Dinner) object;
                break;
            case ALBUM:
                // These are unchecked casts, so passing a list of the wrong element type fails
                // only later, when setImage is called on an element.
                mPictures = (ArrayList<DinnerPictureModel>) object;
                mIndex = index;
                break;
            case PICTURES_ITEM:
                mPicturesItemDetails = (ArrayList<ItemDetailsActivity.ItemPictureModel>) object;
                mIndex = index;
                break;
            default:
                break;
        }

        mContext = context;
        mImageView = imageView;
    }

    //Method invoked on the background thread immediately after executed
    protected Bitmap doInBackground(String... urls) {

        Bitmap bitmap;

        String urldisplay = urls[0].toString();

        try {
            // Only spaces are percent-encoded. Any other character not allowed in a URL is passed
            // through unchanged.
            InputStream in = new URL(urldisplay.replace(" ", "%20")).openStream();
            // decodeStream returns null for data it cannot decode. Only exceptions lead to the
            // placeholder below; an undecodable body yields a null bitmap.
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any exception here, such as a malformed URL or a network error, falls back to the
            // bundled "not available" image.
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_not_available);
        }
        return bitmap;
    }

    //Method invoked on the UI thread after the background computation finishes
    protected void onPostExecute(Bitmap result) {

        // Single-model types get rounded corners of radius 20. Album and item pictures are shown
        // unmodified in the last branch.
        if (mImageView != null && result != null && !mImageType.equals(ImageType.DINNER) &&
                !mImageType.equals(ImageType.ALBUM)
                && !mImageType.equals(ImageType.PICTURES_ITEM)) {
            // A view tagged with another model than this task's company now shows that model, so
            // the logo is left out of it.
            if (!mImageType.equals(ImageType.COMPANY) || mImageView.getTag() == null || mImageView.getTag() == mCompany)
                mImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(result, 20));
        } else if (mImageView != null && result != null && mImageType.equals(ImageType.DINNER)){
            try {
                // The view's tag must hold the URL it is currently meant to show. The bitmap is
                // applied only if that still equals the dinner's first thumbnail URL, so a view
                // rebound to another dinner keeps its image. A missing tag or an empty picture
                // list just skips the display.
                String url = (String) mImageView.getTag();
                if (url.equals(mDinner.getPictures().get(0).getThumb_url()))
                    mImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(result, 20));
            }
            catch (Exception e) {}
        }
        else if (mImageView != null && result != null && (mImageType.equals(ImageType.ALBUM) || mImageType.equals(ImageType.PICTURES_ITEM))){
            mImageView.setImageBitmap(result);
        }

        // Models are updated even when no view was passed and even when the result is null.
        switch (mImageType) {
            case COMPANY:
                mCompany.setBitmapImage(result);
                break;
            case RTE:
                mReadyToEat.setImage(result);
                break;
            case RTC:
                mReadyToCook.setImage(result);
                break;
            case ORDER:
                mFormattedOrder.setStoreBitmapImage(result);
                break;
            case DINNER:
                mDinner.setThumbnail(result);
                break;
            case ALBUM:
                // mIndex must be a valid position in the list given to the constructor.
                mPictures.get(mIndex).setImage(result);
                break;
            case PICTURES_ITEM:
                mPicturesItemDetails.get(mIndex).setImage(result);
                break;
            case PROFILE:
                ((GlobalVars)mContext.getApplicationContext()).setProfilePicture(result);
                break;
            case NOTHING:
                break;
        }

    }


    //Enum Used to explain to the system which is the type of the model that needs to be completed
    //with the downloaded image
    public enum ImageType {
        COMPANY, RTE, RTC, ORDER, PROFILE, DINNER, ALBUM, NOTHING, PICTURES_ITEM
    }

}
