/*
 * Checks CatalogActivity under Robolectric: the page its WebView loads and how its WebChromeClient
 * answers the page's file choosers. Every chooser is read back through chooser, which takes the
 * next activity the screen started for a result. So each call consumes one started intent and must
 * follow exactly one onShowFileChooser.
 */
package com.belbero.krammer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /** The chooser the chrome client started, with the request code the activity answers. */
    private static Intent chooser(CatalogActivity a) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent;
    }

    @Test
    public void catalogueLoadsItsPageAndAnswersEveryFileChooser() {
        CatalogActivity a = Robolectric.setupActivity(CatalogActivity.class);
        WebView web = a.findViewById(R.id.webView);
        assertEquals(TestServer.url("kataloge"), shadowOf(web).getLastLoadedUrl());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();

        // Each answer the screen gives is appended to answers in order, so the list's size counts
        // how often the screen has answered. True tells the WebView that the chooser is handled.
        assertTrue(chrome.onShowFileChooser(web, answers::add, null));
        // The gallery pick travels inside the chooser as its EXTRA_INTENT.
        Intent gallery = chooser(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // A second chooser first answers the one still open, with nothing.
        chrome.onShowFileChooser(web, answers::add, null);
        assertNull(answers.get(0));
        Uri picked = Uri.parse("content://media/external/images/1");
        // This chooser(a) consumes the second chooser, started just above. A RESULT_OK carrying
        // data yields a one-element array holding that Uri.
        shadowOf(a).receiveResult(chooser(a), Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(1));

        chrome.onShowFileChooser(web, answers::add, null);
        // A cancelled pick is answered with null rather than an empty array. The size check of 3
        // shows that no chooser was answered twice.
        shadowOf(a).receiveResult(chooser(a), Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
        assertEquals(3, answers.size());
    }

    @Test
    public void cameraIsHandedAContentUriForItsPhoto() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering an activity for ACTION_IMAGE_CAPTURE gives the screen a camera to offer, so
        // the chooser carries a photo intent among its initial intents.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // On a phone Pictures lies in the external storage directory; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        CatalogActivity a = Robolectric.setupActivity(CatalogActivity.class);
        WebView web = a.findViewById(R.id.webView);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> { }, null);
        // The photo intent is the first of EXTRA_INITIAL_INTENTS, and the output Uri it hands the
        // camera must use the content scheme.
        Intent photo = (Intent) chooser(a).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("content", ((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
    }
}
