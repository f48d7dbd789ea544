/*
 * Answers a WebView file-chooser request by opening a system chooser. The chooser offers image
 * picking and, when a camera app exists and a photo file could be made, a camera capture. The
 * page's callback and the photo path are kept in CatalogActivity fields, so this client works only
 * with a CatalogActivity. The chooser result goes back to that activity under
 * INPUT_FILE_REQUEST_CODE.
 */
package com.belbero.krammer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainWebChromeClient extends WebChromeClient {

    private static final String TAG = "MainWebChromeClient";
    /**
     * Request code used with startActivityForResult for the chooser.
     */
    static final int INPUT_FILE_REQUEST_CODE = 1;

    private Activity mActivity;

    MainWebChromeClient(final Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
        // The cast throws ClassCastException if the client was built with any other kind of
        // activity.
        CatalogActivity catalogActivity = (CatalogActivity)mActivity;
        if (catalogActivity.mFilePathCallback != null) {
            // Passing null to a still-pending callback tells the WebView that the earlier request
            // was cancelled, so it is not left waiting.
            catalogActivity.mFilePathCallback.onReceiveValue(null);
        }

        catalogActivity.mFilePathCallback = filePathCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", catalogActivity.mCameraPhotoPath);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "Unable to create Image File", ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Stored with a "file:" prefix on the activity, which keeps it for when the result
                // comes back.
                catalogActivity.mCameraPhotoPath = "file:"+ photoFile.getAbsolutePath();
                // The camera is another app, so it gets the file through this app's FileProvider.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", photoFile));
            }else{
                // If no file could be made, the camera option is dropped and the chooser offers
                // picking only.
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        if(takePictureIntent != null){
            intentArray = new Intent[]{takePictureIntent};
        }else{
            // An empty array keeps EXTRA_INITIAL_INTENTS non-null when the camera option is left
            // out.
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        mActivity.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

        // Returning true tells the WebView that the app handles the request and will call
        // filePathCallback later.
        return true;
    }

    /**
     * Creates a new file in the public Pictures directory. Its name is "JPEG_", a yyyyMMdd_HHmmss
     * time stamp and "_", followed by a random part that createTempFile adds and ".jpg". It throws
     * IOException when the file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        @SuppressLint("SimpleDateFormat") String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,   /* prefix */
                ".jpg",          /* suffix */
                storageDir       /* directory */
        );
    }

}
