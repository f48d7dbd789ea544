/*
 * Robolectric tests that feed data pushes into PNSM_PushService and check what reaches the
 * ShadowNotificationManager, looked up by tag and id. Each test clears the PNSM singleton through
 * PushSdkTest.forget and builds a new one before creating the service, so no state carries over
 * from an earlier test. receive builds a RemoteMessage from alternating keys and values and waits
 * for the service to finish, so every assertion sees the notifications that push posted.
 */
package com.belbero.pnsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Records every notification posted through the app's NotificationManager, keyed by tag and
     * id.
     */
    private final ShadowNotificationManager shown = shadowOf(app.getSystemService(NotificationManager.class));
    private PNSM_PushService service;

    /** A fresh PNSM on this test's files, as the app's start builds it. */
    @Before
    public void fresh() throws Exception {
        // Without this, build would keep the PNSM left by the previous test.
        PushSdkTest.forget();
        PNSM.build(app, "YOUR_PNSM_APP_ID", false);
        // create() runs the service's onCreate, as the system does before delivering a message.
        service = Robolectric.buildService(PNSM_PushService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        PushSdkTest.forget();
    }

    /** Delivers a data push off the main thread, where Firebase calls the service. */
    private void receive(String... keysAndValues) throws Exception {
        Map<String, String> data = new HashMap<>();
        // Even indexes are keys and the next argument is the value, so receive("hash", "h1") gives
        // {hash=h1}; a repeated key keeps its last value, and an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        // join makes the caller wait until onMessageReceived has returned.
        Thread thread = new Thread(() -> service.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build()));
        thread.start();
        thread.join();
    }

    private static String images(String... names) {
        StringBuilder urls = new StringBuilder();
        // Builds a JSON array of image URLs under the krammer.apiUrl property plus "images/"; with
        // the property set to B, images("a.png", "b.png") gives ["Bimages/a.png","Bimages/b.png"].
        for (String name : names) urls.append(urls.length() == 0 ? "[\"" : ",\"").append(System.getProperty("krammer.apiUrl")).append("images/").append(name).append('"');
        return urls.append(']').toString();
    }

    private static String title(Notification n) {
        // Throws NullPointerException on a notification without a title.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void standardPushTakesCollapseIdAndDynamicTitleOnlyWhenFilled() throws Exception {
        // A push without contentType is expected to post nothing.
        receive("hash", "h0", "staticTitle", "S");
        assertEquals(0, shown.size());

        // With no payload set, "{{name}}" cannot be filled, so the static title is expected, under
        // tag h1 (the hash) and id 0.
        receive("contentType", "standard", "hash", "h1", "staticTitle", "Hi", "dynamicTitle", "Hi {{name}}");
        assertEquals("Hi", title(shown.getNotification("h1", 0)));

        PNSM.shared().setPayload(new JSONObject("{\"name\":\"Ann\"}"));
        // collapseId is expected to replace the hash as tag; "{{x}}" is missing from the payload,
        // so the static message "M" is expected while the filled dynamic title is used.
        receive("contentType", "news", "collapseId", "c1", "hash", "h2", "staticTitle", "Hi", "dynamicTitle", "Hi {{name}}",
                "staticMessage", "M", "dynamicMessage", "{{name}} {{x}}", "custom", "{\"id\":\"5\"}");
        Notification n = shown.getNotification("c1", 0);
        assertEquals("Hi Ann", title(n));
        assertEquals("M", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping must open MainActivity with the collapse id as identifier and the custom JSON
        // unchanged.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.belbero.krammer.MainActivity", tap.getComponent().getClassName());
        assertEquals("c1", tap.getStringExtra("identifier"));
        assertEquals("{\"id\":\"5\"}", tap.getStringExtra("custom"));
        // Two notifications: h1 and c1, as the first push posted none.
        assertEquals(2, shown.size());
    }

    @Test
    public void imagePushWithOneUrlShowsABigPictureAndWithNoneAStandardNotification() throws Exception {
        // A single URL is expected to give id 1 with a big picture, which an empty list does not.
        receive("contentType", "image", "hash", "h1", "staticTitle", "P", "contentUrls", images("a.png"));
        Notification n = shown.getNotification("h1", 1);
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("P", title(n));

        receive("contentType", "image", "hash", "h2", "staticTitle", "Q", "contentUrls", "[]");
        assertEquals("Q", title(shown.getNotification("h2", 0)));
    }

    @Test
    public void sliderStepsRoundAndANewSliderStartsAtItsFirstImage() throws Exception {
        // A tap on a slider left from a process that has since restarted finds no slider state.
        PNSM_PushImage.NotificationDismissedReceiver.contentUrls = null;
        app.sendBroadcast(new Intent(app, PNSM_PushImage.NotificationDismissedReceiver.class).putExtra("action", "next"));
        // Runs the queued broadcast on the main looper before the next step.
        shadowOf(Looper.getMainLooper()).idle();

        receive("contentType", "image", "hash", "h1", "staticTitle", "P", "contentUrls", images("a.png", "b.png"));
        // A slider is expected under a null tag and id 3, with a custom expanded view.
        assertNotNull(shown.getNotification(null, 3).bigContentView);
        String[] steps = {"next", "next", "previous"};
        // With two images the position wraps both ways: next from 0 gives 1, next from 1 gives 0,
        // previous from 0 gives 1.
        int[] positions = {1, 0, 1};
        for (int i = 0; i < steps.length; i++) {
            app.sendBroadcast(new Intent(app, PNSM_PushImage.NotificationDismissedReceiver.class).putExtra("action", steps[i]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(positions[i], PNSM_PushImage.NotificationDismissedReceiver.position);
        }

        receive("contentType", "image", "hash", "h2", "staticTitle", "Q", "contentUrls", images("c.png", "d.png", "e.png"));
        // Same null tag and id 3, so the new slider replaces the old one and must restart at
        // position 0.
        assertEquals("Q", title(shown.getNotification(null, 3)));
        assertEquals(0, PNSM_PushImage.NotificationDismissedReceiver.position);
    }
}
