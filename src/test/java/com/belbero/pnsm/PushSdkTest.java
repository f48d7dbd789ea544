/*
 * Robolectric tests of how PNSM registers the device and syncs token, categories, opened messages
 * and the tester flag with the server, run against TestServer, which records every request and
 * answers routes set per test. setUp clears the server and the PNSM singleton and builds a new
 * PNSM, and tearDown clears the singleton again and undoes any RxJava scheduler or error handler a
 * test installed. Background work finishes asynchronously, so tests poll with TestServer.await on
 * a condition before reading the recorded requests through sent.
 */
package com.belbero.pnsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belbero.krammer.MainActivity;
import com.belbero.krammer.TestServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushSdkTest {

    /**
     * Server answer for the category list: two categories, hashes h1 and h2.
     */
    private static final String CATEGORIES = "[{\"hash\":\"h1\",\"name\":\"A\",\"index\":1},{\"hash\":\"h2\",\"name\":\"B\",\"index\":2}]";

    private final Context app = RuntimeEnvironment.getApplication();

    /** A fresh PNSM on this test's files, as the app's start builds it. */
    @Before
    public void setUp() throws Exception {
        // Clears routes and recorded requests; the offline step of the categories test counts on
        // both.
        TestServer.reset();
        forget();
        PNSM.build(app, "YOUR_PNSM_APP_ID", false);
        // A phone reports "" without a SIM; Robolectric's default is null.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("");
    }

    /** The next start builds its own PNSM rather than syncing this test's token. */
    @After
    public void tearDown() throws Exception {
        forget();
        RxJavaPlugins.reset();
    }

    /**
     * Sets PNSM's private static instance to null by reflection, so the next build creates a new
     * PNSM; PushMessageTest uses it too.
     */
    static void forget() throws Exception {
        Field instance = PNSM.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static List<RecordedRequest> sent(String method, String path) {
        // Keeps the order in which TestServer recorded the requests.
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest r : TestServer.requests) {
            if (r.getMethod().equals(method) && r.getPath().equals(path)) found.add(r);
        }
        return found;
    }

    @Test
    public void buildKeepsTheIdentifierAndCreatesTheChannel() {
        String id = PNSM_Cache.read("identifier");
        // 36 characters, the length of a UUID's text form.
        assertEquals(36, id.length());
        // A second build must keep the identifier already stored.
        PNSM.build(app, "YOUR_PNSM_APP_ID", false);
        assertEquals(id, PNSM_Cache.read("identifier"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel "notification_channel" is expected to carry the app's name.
        assertEquals(app.getString(com.belbero.krammer.R.string.app_name),
                manager.getNotificationChannel("notification_channel").getName().toString());
    }

    @Test
    public void newTokenRegistersTheDeviceThenSendsOnlyWhatChanged() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Timers on the computation scheduler then wait for clock.advanceTimeBy, so each await
        // poll below moves virtual time 500 ms.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        TestServer.route("/pnsm/device/categories", CATEGORIES);
        PNSM_PushService service = Robolectric.buildService(PNSM_PushService.class).create().get();
        String id = PNSM_Cache.read("identifier");
        // Set after build and before the token arrives, so the registration body is expected to
        // carry "Carrier" as carrierName.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("Carrier");

        service.onNewToken("t1");
        TestServer.await(() -> {
            clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
            return !sent("PUT", "/pnsm/device/categories").isEmpty();
        });
        RecordedRequest post = sent("POST", "/pnsm/device").get(0);
        JSONObject device = new JSONObject(post.getBody().readUtf8());
        assertEquals(id, device.getString("identifier"));
        assertEquals("t1", device.getString("token"));
        assertEquals("android", device.getString("platform"));
        assertEquals("Carrier", device.getString("carrierName"));
        assertEquals("YOUR_PNSM_APP_ID", post.getHeader("apikey"));
        assertEquals(id, sent("GET", "/pnsm/device/categories").get(0).getHeader("device"));
        RecordedRequest categories = sent("PUT", "/pnsm/device/categories").get(0);
        // On first registration both categories from CATEGORIES are expected to be sent as
        // selected.
        assertEquals("{\"categories\":[\"h1\",\"h2\"]}", categories.getBody().readUtf8());
        TestServer.await(() -> !PNSM_Cache.read("selectedCategories").isEmpty());

        // Cleared so the count below covers the second token only.
        TestServer.requests.clear();
        String hash = PNSM_Cache.read("hashDevice");
        service.onNewToken("t2");
        // The second token is done once the stored hashDevice changes.
        TestServer.await(() -> {
            clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
            return !PNSM_Cache.read("hashDevice").equals(hash);
        });
        RecordedRequest token = sent("PUT", "/pnsm/device/token").get(0);
        assertEquals("t2", new JSONObject(token.getBody().readUtf8()).getString("token"));
        assertEquals(id, token.getHeader("device"));
        assertEquals("YOUR_PNSM_APP_ID", token.getHeader("apikey"));
        // Only the token PUT: a new token must not resend the device or the categories.
        assertEquals(1, TestServer.requests.size());
    }

    @Test
    public void firstStartWithoutBluetoothOrServerFailsQuietly() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Collects errors RxJava could not deliver; failing quietly means none arrive here.
        RxJavaPlugins.setErrorHandler(errors::add);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Device registration answers 500.
        TestServer.route("/pnsm/device", 500);
        Robolectric.buildService(PNSM_PushService.class).create().get().onNewToken("t1");
        // Stops at the first error or the first PNSM log line, whichever comes first.
        TestServer.await(() -> !errors.isEmpty() || !ShadowLog.getLogsForTag(PNSM.class.getName()).isEmpty());
        assertEquals("[]", errors.toString());
    }

    @Test
    public void anItemThatFailedIsSentAgainOnTheNextRun() throws Exception {
        // Seeds a stored hashDevice so this run is not a first registration; its token PUT answers
        // 500.
        PNSM_Cache.write("old", "hashDevice");
        TestServer.route("/pnsm/device/token", 500);
        PNSM_PushService service = Robolectric.buildService(PNSM_PushService.class).create().get();
        service.onNewToken("t1");
        // Three items uploaded and the token's failure.
        TestServer.await(() -> ShadowLog.getLogsForTag(PNSM.class.getName()).size() == 4);

        // An empty body now answers the token with success.
        TestServer.route("/pnsm/device/token", "");
        service.onNewToken("t1");
        TestServer.await(() -> sent("PUT", "/pnsm/device/token").size() == 2);
        // Five in all: the first run's four requests plus the token sent again, so items that
        // succeeded are not resent.
        assertEquals(5, TestServer.requests.size());
    }

    @Test
    public void categoriesAreSavedAndServedFromTheCacheOffline() throws Exception {
        TestServer.route("/pnsm/device/categories", CATEGORIES);
        // blockingFirst waits for the first list the Observable emits.
        ArrayList<PNSM_CategoryItem> list = PNSM.shared().getCategories().blockingFirst();
        assertEquals("B", list.get(1).getName());
        assertEquals(2, list.get(1).getIndex());
        // Nothing is selected before a selection has been set.
        assertFalse(list.get(0).selected || list.get(1).selected);

        list.get(1).setSelected(true);
        PNSM.shared().set(list).blockingAwait();
        RecordedRequest put = sent("PUT", "/pnsm/device/categories").get(0);
        // Only selected categories are sent, so h2 alone.
        assertEquals("{\"categories\":[\"h2\"]}", put.getBody().readUtf8());
        assertEquals(PNSM_Cache.read("identifier"), put.getHeader("device"));

        // Unrouted push paths answer an empty body: reading it fails with an IOException as a
        // dropped connection does.
        TestServer.reset();
        list = PNSM.shared().getCategories().blockingFirst();
        // One GET since reset: the request was made and failed, and the list came from the cache
        // with the saved selection.
        assertEquals(1, sent("GET", "/pnsm/device/categories").size());
        assertEquals(2, list.size());
        assertTrue(!list.get(0).selected && list.get(1).selected);
    }

    @Test
    public void tappedNotificationIsReportedAsOpened() throws Exception {
        Intent tap = new Intent(app, MainActivity.class).putExtra("identifier", "m1");
        // The extra matches what a tapped push's intent carries, so starting MainActivity is
        // expected to report message m1 as opened.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        TestServer.await(() -> !sent("PUT", "/pnsm/device/message").isEmpty());
        RecordedRequest put = sent("PUT", "/pnsm/device/message").get(0);
        assertEquals("{\"hash\":\"m1\",\"status\":\"open\"}", put.getBody().readUtf8());
        assertEquals(PNSM_Cache.read("identifier"), put.getHeader("device"));
    }

    @Test
    public void testerFlagIsSentOnlyWhenItChanges() throws Exception {
        PNSM pnsm = PNSM.shared();
        // A new PNSM starts as not tester.
        assertFalse(pnsm.isTester());
        pnsm.setTester(true);
        TestServer.await(pnsm::isTester);
        // Setting true again must send nothing, so only two PUTs are expected, true then false.
        pnsm.setTester(true);
        pnsm.setTester(false);
        TestServer.await(() -> !pnsm.isTester());
        List<RecordedRequest> puts = sent("PUT", "/pnsm/device/tester");
        assertEquals(2, puts.size());
        assertEquals("{\"tester\":true}", puts.get(0).getBody().readUtf8());
        assertEquals("{\"tester\":false}", puts.get(1).getBody().readUtf8());
    }
}
