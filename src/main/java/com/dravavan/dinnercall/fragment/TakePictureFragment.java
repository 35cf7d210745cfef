/*
 * Lets the user pick a dinner photo, either taken by a camera app into a prepared file or chosen
 * through a content picker. The photo is kept as the bytes in slot 0 of the album list held by the
 * GlobalVars application object. A tap checks the camera and storage permissions, asking for them
 * on API 23 and up, then opens a chooser: the gallery intent plus one capture intent per camera
 * app. createImageFile records the target path in GlobalVars, and onActivityResult decodes the
 * file at that path, stores its bytes and clears the path. initFragment rebuilds the view from
 * slot 0, where an empty byte array means no picture.
 */
package com.dravavan.dinnercall.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.ImageHelper;
import com.dravavan.dinnercall.helper.RealPathUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TakePictureFragment extends Fragment
{
    /**
     * Request code for the joint camera and storage permission request; onRequestPermissionsResult
     * matches it.
     */
    private static final int STORAGE_CAMERA_REQUEST = 1338;
    private TextView mText1TextView;
    private ImageView mTakePictureImageButton;
    /**
     * Request code for the chooser; onActivityResult only decodes a result when it carries this
     * code and RESULT_OK.
     */
    private int PICTURE_REQUEST_CODE = 1900;
    /**
     * Last file path resolved from a gallery Uri; it is also copied into GlobalVars, which is what
     * the decoding step reads.
     */
    private String mRealPath;

    public TakePictureFragment()
    {
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The picture flow is retried only when both permissions asked for together in the click
        // listener come back granted. A denial, or a cancelled request with empty grantResults,
        // does nothing, and the user must tap again.
        switch (requestCode) {

            case STORAGE_CAMERA_REQUEST:
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_take_picture, container, false);
        initFragment(v);
        return v;
    }

     /**
      * The order of checks matters: stored bytes win, then a pending file path, then the default
      * camera icon. Any exception while decoding falls back to the default icon and clears slot 0.
      */
     @SuppressLint("NewApi")
     private void initFragment(View v)
     {
         mTakePictureImageButton = (ImageView)v.findViewById(R.id.cameraImageView);
         mText1TextView = (TextView) v.findViewById(R.id.titleTextView);
         //Default image also used when an error appears
         Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_camera_large);
         // Slot 0 holds this fragment's picture; a zero-length array is the marker for "no
         // picture" that the other branches write.
         ArrayList<byte[]> album = ((GlobalVars) getActivity().getApplication()).getAlbum();
         try
         {
             if ( album.get(0).length != 0) {  //Stored picture
                 setImage(ImageHelper.byteArrayToBitmap(album.get(0)), false);
             }
             else if (((GlobalVars) getActivity().getApplication()).getPicturePath() != null)
             {
                 // A path left in GlobalVars with no stored bytes is read here. A non-empty file
                 // is decoded and stored; an empty one, such as a temp file created but never
                 // written, gets the default icon. The file is deleted in both cases.
                 File imgFile = new File(((GlobalVars) getActivity().getApplication()).getPicturePath());
                 if(imgFile != null)
                 {
                     if(imgFile.length() != 0)
                     {
                         Bitmap bitmap = ImageHelper.decodeImageFile(imgFile, 1280, 720);
                         bitmap = ImageHelper.adjustImageOrientation(bitmap, ((GlobalVars) getActivity().getApplication()).getPicturePath());
                         setImage(bitmap, false);
                         //Set image in global vars
                         album.set(0, ImageHelper.bitmapToByteArray(bitmap));
                     }
                     else
                     {
                         setImage(defaultBitmap, true);
                         album.set(0, new byte[0]);
                     }
                     imgFile.delete();
                 }
             }
             else
             {
                 setImage(defaultBitmap, true);
                 album.set(0, new byte[0]);
             }
         }
         catch (Exception ex)
         {
             setImage(defaultBitmap, true);
             album.set(0, new byte[0]);
         }

         mTakePictureImageButton.setOnClickListener(takePictureImageButtonClick);

         applyCustomFont();

         // trackTextView is looked up in the host activity's layout, not in this fragment's view.
         TextView myLabel = (TextView) getActivity().findViewById(R.id.trackTextView);
         ((GlobalVars)getActivity().getApplication()).setFragmentNumber(4);
         myLabel.setText("Start tracking!");
     }

    /**
     * With def true the image gets a square box of half the screen width, so a 1080-pixel-wide
     * screen gives 540 by 540. With def false the view wraps the bitmap's own size.
     */
    private void setImage(Bitmap bitmap, boolean def)
    {
        LinearLayout.LayoutParams parms;
        if (def)
        {
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            parms = new LinearLayout.LayoutParams(screenWidth / 2, screenWidth / 2);
        }
        else
        {
            parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        mTakePictureImageButton.setLayoutParams(parms);
        mTakePictureImageButton.setImageBitmap(bitmap);
    }

    /**
     * Nothing happens unless some activity handles ACTION_IMAGE_CAPTURE; in that case not even the
     * gallery is offered.
     */
    private void dispatchTakePictureIntent()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            File photoFile = null;
            try
            {
                // createImageFile also records the path in GlobalVars. If it throws, photoFile
                // stays null and only the gallery option is shown.
                photoFile = createImageFile();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }

            List<Intent> cameraIntents = new ArrayList<Intent>();
            if (photoFile != null)
            {
                // One capture intent per camera app, all writing to the prepared file
                final Intent captureIntent = new Intent(
                        android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                final android.content.pm.PackageManager packageManager = getActivity().getPackageManager();
                List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                for (ResolveInfo res : listCam) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntent);
                    // Each camera app gets an explicit component so the chooser lists it
                    // separately. EXTRA_OUTPUT tells the app to write into the prepared file
                    // rather than return the image in the result.
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    cameraIntents.add(intent);
                }
            }

            Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            // The chooser's main option is a content picker for any image type; the camera intents
            // are added as extra initial entries only when there are any.
            Intent chooserIntent = Intent.createChooser(galleryIntent, "Select option");

            if( cameraIntents.size() !=0)
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
            startActivityForResult(chooserIntent, PICTURE_REQUEST_CODE);
        }
    }

    /**
     * Creates an empty file in the public Pictures directory. Its name is JPEG_ plus a
     * yyyyMMdd_HHmmss timestamp and an underscore, then a unique part and .jpg added by
     * createTempFile. The absolute path is stored in GlobalVars for onActivityResult and
     * initFragment to read back.
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        ((GlobalVars) getActivity().getApplication()).setPicturePath(image.getAbsolutePath());
        return image;
    }

    private void applyCustomFont()
    {
        mText1TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
    }

    /**
     * Public entry to the chooser; it is also called after permissions are granted.
     */
    public void takePicture()
    {
        dispatchTakePictureIntent ();
    }

    private final View.OnClickListener takePictureImageButtonClick = new View.OnClickListener(){
        @Override
        public void onClick(View v)
        {
            // Both permissions must already be granted. Below API 23, when they are not, the tap
            // does nothing.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)  == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED)
            {
                takePicture();
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_CAMERA_REQUEST);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            // Any other request code, or a non-OK result, goes to the else branch, which discards
            // the prepared file.
            if (PICTURE_REQUEST_CODE == requestCode && resultCode == android.app.Activity.RESULT_OK)
            {
                boolean isCamera = true;
                // A camera writing to EXTRA_OUTPUT returns no data Intent, or one without a Uri. An
                // Intent carrying a Uri is treated as a gallery pick.
                if (data == null || data.getData() == null) //From camera
                {
                    isCamera = true;
                    ((GlobalVars)getActivity().getApplication()).setImageFromCamera(true);
                    // If no path is recorded, a new empty file is created and its path stored, so
                    // the step below has a path to open.
                    if (((GlobalVars) getActivity().getApplication()).getPicturePath() == null)
                    {
                        createImageFile();
                    }
                }
                else
                {
                    isCamera = false;
                    ((GlobalVars)getActivity().getApplication()).setImageFromCamera(false);
                    // On a gallery pick, the empty file prepared for the camera, if one was, is no
                    // longer needed.
                    if (((GlobalVars) getActivity().getApplication()).getPicturePath() != null)
                        new File(((GlobalVars) getActivity().getApplication()).getPicturePath()).delete();
                }

                // A gallery Uri is turned into a file path by a RealPathUtil method chosen by API
                // level: below Honeycomb, Honeycomb up to before KitKat, and KitKat and later.
                if(!isCamera)
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        mRealPath = RealPathUtil.getRealPathFromURI_BelowAPI11(getActivity(), data.getData());
                    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                        mRealPath = RealPathUtil.getRealPathFromURI_API11to18(getActivity(), data.getData());
                    else
                        mRealPath = RealPathUtil.getPath(getActivity(), data.getData());

                    ((GlobalVars) getActivity().getApplication()).setPicturePath(mRealPath);
                }

                if (((GlobalVars) getActivity().getApplication()).getPicturePath() != null)
                {
                    File imgFile = new File(((GlobalVars) getActivity().getApplication()).getPicturePath());
                    if(imgFile != null)
                    {
                        try
                        {
                            // The picture is decoded with 1280 and 720 as size arguments, then its
                            // orientation is adjusted. It is stored in slot 0 and then shown. A
                            // failure here is only logged, so slot 0 and the shown image keep
                            // their previous values, while the cleanup below still runs.
                            Bitmap bitmap = ImageHelper.decodeImageFile(imgFile, 1280, 720);
                            bitmap = ImageHelper.adjustImageOrientation(bitmap, ((GlobalVars)getActivity().getApplication()).getPicturePath());
                            ArrayList<byte[]> album = ((GlobalVars)getActivity().getApplication()).getAlbum();
                            album.set(0, ImageHelper.bitmapToByteArray(bitmap));
                            setImage(bitmap, false);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        // Only a camera file is deleted; a gallery pick points at the user's own
                        // image, which is kept. The path is cleared in both cases.
                        if(isCamera)
                            imgFile.delete();

                        ((GlobalVars) getActivity().getApplication()).setPicturePath(null);
                    }
                }
            }
            else
            {
                // On cancel, the file at the recorded path (the empty camera target prepared
                // before the chooser) is deleted and the path cleared.
                if(((GlobalVars) getActivity().getApplication()).getPicturePath() != null)
                {
                    File imgFile = new File(((GlobalVars) getActivity().getApplication()).getPicturePath());
                    if (imgFile != null)
                        imgFile.delete();

                    ((GlobalVars) getActivity().getApplication()).setPicturePath(null);
                }
            }
        }
        catch (Exception ex)
        {
            // On an outer failure, slot 0 is reset to the no-picture marker. The file is deleted
            // only when the camera flag set earlier in this call is true.
            ex.printStackTrace();
            if(((GlobalVars) getActivity().getApplication()).getPicturePath() != null)
            {
                File imgFile = new File(((GlobalVars) getActivity().getApplication()).getPicturePath());
                if (imgFile != null)
                {
                    ArrayList<byte[]> album = ((GlobalVars)getActivity().getApplication()).getAlbum();
                    album.set(0, new byte[0]);
                    if(((GlobalVars)getActivity().getApplication()).isImageFromCamera())
                        imgFile.delete();

                    ((GlobalVars) getActivity().getApplication()).setPicturePath(null);
                }
            }
        }
    }
}
