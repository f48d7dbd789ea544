/*
 * Shows a page given by the launching intent inside an embedded WebView, under a toolbar with
 * back, forward, reload, stop, home and open-elsewhere buttons. onCreate binds the views, installs
 * a WebViewClient and click listeners, then calls loadLink. loadLink takes the "url" extra through
 * getLink, which also colours the screen by the "type" extra. Page start and finish callbacks
 * switch the stop button and refresh back and forward through checkControls. Store links and
 * non-web intent URIs are passed to other apps with startActivity, and the activity then finishes.
 */
package com.belbero.krammer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.net.URISyntaxException;

public class WebActivity extends AppCompatActivity {

    private WebView mWebView;
    private Button btnChrome;
    private ImageButton btnUndo, btnRedo, btnReload, btnStop, btnHome;
    private Toolbar toolbar;
    private LinearLayout layout;

    /**
     * Matches the back and forward buttons to the WebView's history: 1 is fully opaque and 0.2
     * dims a disabled button. Both page callbacks call this, so the buttons follow every
     * navigation.
     */
    private void checkControls(){
        if (mWebView.canGoBack()){
            btnUndo.setEnabled(true);
            btnUndo.setAlpha(1f);
        } else {
            btnUndo.setEnabled(false);
            btnUndo.setAlpha(0.2f);
        }
        if (mWebView.canGoForward()){
            btnRedo.setEnabled(true);
            btnRedo.setAlpha(1f);
        } else {
            btnRedo.setEnabled(false);
            btnRedo.setAlpha(0.2f);
        }
    }

    /**
     * Returns the "url" extra and, as a side effect, paints the status bar, toolbar, control bar
     * and all six buttons. "push" and "montage" each get their own colour, and any other type gets
     * partner1. The view fields must already be bound, so this only works once onCreate has looked
     * them up. The home and open-elsewhere buttons call it again, which reapplies the colours each
     * time.
     */
    private String getLink(){
        Intent intent = getIntent();
        if (intent != null){
            String type = intent.getStringExtra("type");
            if (type.equals("push")){
                String url = intent.getStringExtra("url");
                setStatusBarColor(ContextCompat.getColor(this, R.color.push1));
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.push1));
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.push1));
                btnUndo.setBackgroundColor(ContextCompat.getColor(this, R.color.push1));
                btnRedo.setBackgroundColor(ContextCompat.getColor(this, R.color.push1));
                btnReload.setBackgroundColor(ContextCompat.getColor(this, R.color.push1));
                btnStop.setBackgroundColor(ContextCompat.getColor(this, R.color.push1));
                btnHome.setBackgroundColor(ContextCompat.getColor(this, R.color.push1));
                btnChrome.setBackgroundColor(ContextCompat.getColor(this, R.color.push1));
                return url;
            } else if (type.equals("montage")){
                String url = intent.getStringExtra("url");
                setStatusBarColor(ContextCompat.getColor(this, R.color.montage1));
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.montage1));
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.montage1));
                btnUndo.setBackgroundColor(ContextCompat.getColor(this, R.color.montage1));
                btnRedo.setBackgroundColor(ContextCompat.getColor(this, R.color.montage1));
                btnReload.setBackgroundColor(ContextCompat.getColor(this, R.color.montage1));
                btnStop.setBackgroundColor(ContextCompat.getColor(this, R.color.montage1));
                btnHome.setBackgroundColor(ContextCompat.getColor(this, R.color.montage1));
                btnChrome.setBackgroundColor(ContextCompat.getColor(this, R.color.montage1));
                return url;
            } else {
                String url = intent.getStringExtra("url");
                setStatusBarColor(ContextCompat.getColor(this, R.color.partner1));
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.partner1));
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.partner1));
                btnUndo.setBackgroundColor(ContextCompat.getColor(this, R.color.partner1));
                btnRedo.setBackgroundColor(ContextCompat.getColor(this, R.color.partner1));
                btnReload.setBackgroundColor(ContextCompat.getColor(this, R.color.partner1));
                btnStop.setBackgroundColor(ContextCompat.getColor(this, R.color.partner1));
                btnHome.setBackgroundColor(ContextCompat.getColor(this, R.color.partner1));
                btnChrome.setBackgroundColor(ContextCompat.getColor(this, R.color.partner1));
                return url;
            }
        }
        // With no intent there is no link, so callers get an empty string.
        return "";
    }

    private void setStatusBarColor(int color){
        getWindow().setStatusBarColor(color);
    }

    private void loadLink(){
        String url = getLink();

        if (url.startsWith("market://")){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            finish();
        } else {
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        // Only the "title" extra is read here; the link and colours come later from getLink.
        Intent intent = getIntent();
        if (intent != null) {
            String title  = intent.getStringExtra("title");
            TextView lblTitle = findViewById(R.id.lblTitle);
            lblTitle.setText(title);
        }

        toolbar = findViewById(R.id.view);
        layout = findViewById(R.id.fullscreen_content_controls);
        btnUndo = findViewById(R.id.btnUndo);
        // White tint keeps each icon visible over the coloured backgrounds that getLink applies;
        // btnChrome is a plain Button and is left untinted.
        btnUndo.setColorFilter(Color.WHITE);
        btnRedo = findViewById(R.id.btnRedo);
        btnRedo.setColorFilter(Color.WHITE);
        btnReload = findViewById(R.id.btnReload);
        btnReload.setColorFilter(Color.WHITE);
        btnStop = findViewById(R.id.btnStop);
        btnStop.setColorFilter(Color.WHITE);
        btnHome = findViewById(R.id.btnHome);
        btnHome.setColorFilter(Color.WHITE);
        btnChrome = findViewById(R.id.btnChrome);
        mWebView = findViewById(R.id.webView);
        mWebView.setWebViewClient(new WebViewClient() {
            // Stop is usable only while a page loads; onPageFinished disables it again.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                btnStop.setEnabled(true);
                btnStop.setAlpha(1f);
                checkControls();
            };

            public void onPageFinished(WebView view, String url) {
                btnStop.setEnabled(false);
                btnStop.setAlpha(0.2f);
                checkControls();
            };

            // Returning false lets the WebView load the URL itself, and returning true means it
            // was handled here or dropped. A valid web URL that is not a store link stays in the
            // WebView. A null URL ends at true, so nothing loads.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {

                    if (URLUtil.isValidUrl(url)) {

                        if (url.startsWith("market://")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            finish();
                        } else {
                            return false;
                        }

                    } else {

                        // Non-web URLs are treated as intent URIs; if no app handles them, open the store page of the target package, if it names one
                        try {

                            // Adding BROWSABLE and clearing the component and selector means a
                            // link in the page cannot name an exact component. The intent resolves
                            // only through normal matching.
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);

                            startActivity(intent);

                            // Reached only when startActivity did not throw, so the screen stays
                            // open if no app took the intent.
                            finish();

                        } catch (URISyntaxException ex) {

                        } catch (ActivityNotFoundException e) {

                            try {

                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                                if (intent.getPackage() != null) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage())));
                                }

                            } catch (URISyntaxException | ActivityNotFoundException f) {

                            }
                        }
                    }
                }
                // True for store links, handed-off intents, ignored parse failures and null URLs,
                // so the WebView never navigates to them itself.
                return true;
            }
        });
        // Each creation starts without cached content or back history.
        mWebView.clearCache(true);
        mWebView.clearHistory();

        // Scripts run, and they may open windows without a user gesture.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.stopLoading();
            }
        });

        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.goBack();
            }
        });

        btnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.goForward();
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back to the intent's original URL rather than the first page of history,
                // and reapplies the colours.
                loadLink();
            }
        });

        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.reload();
            }
        });

        btnChrome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the intent's original link, not the page currently shown, in any app that
                // handles ACTION_VIEW.
                Uri webpage = Uri.parse(getLink());
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });

        // Loads last, after the client and listeners are set, so the first page callbacks already
        // update the controls.
        loadLink();
    }
}
