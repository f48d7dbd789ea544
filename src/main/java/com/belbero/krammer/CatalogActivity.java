package com.belbero.krammer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The portal's product catalogue page in a WebView. Its file inputs are served by
 * MainWebChromeClient, which keeps the pending callback and the camera photo path here.
 */
public class CatalogActivity extends AppCompatActivity {

    /**
     * Set by MainWebChromeClient while a file chooser is open; answered exactly once in
     * onActivityResult.
     */
    ValueCallback<Uri[]> mFilePathCallback;

    /**
     * "file:" path of the photo the camera writes, set by MainWebChromeClient.
     */
    String mCameraPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this WebView instead of an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new MainWebChromeClient(this));
        webView.loadUrl(ApiController.defaultInstance().getApiUrl() + "kataloge");
    }

    /**
     * A picked file comes back as the result's data; a camera photo has none, so the path the
     * camera wrote to is used. Cancelling answers null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != MainWebChromeClient.INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            // Read directly rather than through FileChooserParams.parseResult, which needs the
            // system WebView provider; the gallery intent picks one file.
            if (data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (mCameraPhotoPath != null) {
                results = new Uri[]{Uri.parse(mCameraPhotoPath)};
            }
        }

        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }
}
