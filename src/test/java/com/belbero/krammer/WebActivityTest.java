/*
 * Drives WebActivity through Robolectric's WebView shadow, starting it each time with url, title
 * and type extras. The first test checks that the type sets the toolbar and status bar colour. It
 * then plays page events through the shadow's WebViewClient and clicks the navigation buttons,
 * counting the calls the shadow records. The second test checks that store links, whether given as
 * the start URL or followed later, and intent: links whose app is missing leave the WebView by
 * starting another activity.
 */
package com.belbero.krammer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String PAGE = "https://page.example/";

    /**
     * Builds the intent with the three extras and runs it through setup, so the activity is
     * created, started and resumed when it returns.
     */
    private static WebActivity start(String url, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", url).putExtra("title", "Titel").putExtra("type", type);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void toolbarFollowsTheTypeAndButtonsDriveTheWebView() {
        String[] types = {"montage", "hotlines", "push"};
        // Each type is paired with its expected colour; hotlines uses the partner colour.
        int[] colours = {R.color.montage1, R.color.partner1, R.color.push1};
        WebActivity activity = null;
        // After the loop, only the last activity started, of type push, is used.
        for (int i = 0; i < types.length; i++) {
            activity = start(PAGE, types[i]);
            int colour = ContextCompat.getColor(activity, colours[i]);
            assertEquals(colour, ((ColorDrawable) activity.findViewById(R.id.view).getBackground()).getColor());
            assertEquals(colour, activity.getWindow().getStatusBarColor());
        }
        assertEquals("Titel", ((TextView) activity.findViewById(R.id.lblTitle)).getText().toString());
        WebView web = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(PAGE, shadow.getLastLoadedUrl());

        WebViewClient client = shadow.getWebViewClient();
        // An ordinary https link stays in the WebView, so the client returns false.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://page.example/2"));
        // With two history entries and the current one last, going back is possible and going
        // forward is not, and onPageFinished shows this on the undo and redo buttons.
        shadow.pushEntryToHistory(PAGE);
        shadow.pushEntryToHistory("https://page.example/2");
        client.onPageStarted(web, "https://page.example/2", null);
        // Stop is enabled only while a page loads, between onPageStarted and onPageFinished.
        assertTrue(activity.findViewById(R.id.btnStop).isEnabled());
        client.onPageFinished(web, "https://page.example/2");
        assertFalse(activity.findViewById(R.id.btnStop).isEnabled());
        assertTrue(activity.findViewById(R.id.btnUndo).isEnabled());
        assertFalse(activity.findViewById(R.id.btnRedo).isEnabled());

        activity.findViewById(R.id.btnUndo).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        activity.findViewById(R.id.btnRedo).performClick();
        assertEquals(1, shadow.getGoForwardInvocations());
        activity.findViewById(R.id.btnReload).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        // Another page is loaded first, so the check after Home shows a return to the start URL.
        web.loadUrl("https://page.example/2");
        activity.findViewById(R.id.btnHome).performClick();
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        activity.findViewById(R.id.btnStop).performClick();

        // The external button hands the start URL to another app with ACTION_VIEW.
        activity.findViewById(R.id.btnChrome).performClick();
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(PAGE, external.getDataString());
    }

    @Test
    public void storeAndIntentLinksLeaveTheWebView() {
        // A market: start URL is passed to another activity at once, and WebActivity finishes.
        WebActivity market = start("market://details?id=com.example.app", "partner");
        assertEquals("market://details?id=com.example.app", shadowOf(market).getNextStartedActivity().getDataString());
        assertTrue(market.isFinishing());
        WebActivity page = start(PAGE, "partner");
        WebView pageView = page.findViewById(R.id.webView);
        // The same link met while browsing is overridden, passed on, and also finishes the
        // activity.
        assertTrue(shadowOf(pageView).getWebViewClient().shouldOverrideUrlLoading(pageView, "market://details?id=com.example.app"));
        assertEquals("market://details?id=com.example.app", shadowOf(page).getNextStartedActivity().getDataString());
        assertTrue(page.isFinishing());

        // An intent: link whose app is missing opens the store page of its package.
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        // Only this store intent resolves to an activity; with checkActivities on, starting the
        // intent: link's own target fails, and the fallback to the package's store page runs.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.example.store";
        storeApp.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(store, storeApp);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebActivity activity = start(PAGE, "partner");
        WebView web = activity.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(store.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
        // Unlike the market: cases, this fallback leaves the activity open.
        assertFalse(activity.isFinishing());
    }
}
