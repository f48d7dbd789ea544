/*
 * Tests the producer and product lists behind dashboard tiles 0 and 1. A logo tap opens a web page
 * when the nid is an address, or that producer's video list otherwise. The product grid switches
 * to a lettered list that search can filter. Rows keep their own logo when the view is toggled
 * while data and logos still load. Leaving before a failed load raises no RxJava error. setUp
 * grants location so no permission dialog appears, and it routes the dashboard; the Screens
 * helpers tap tiles and wait for screens.
 */
package com.belbero.krammer;

import static com.belbero.krammer.Screens.find;
import static com.belbero.krammer.Screens.logoAfter;
import static com.belbero.krammer.Screens.row;
import static com.belbero.krammer.Screens.shown;
import static com.belbero.krammer.Screens.tapTile;
import static com.belbero.krammer.Screens.toggleTwice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProducerTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // With the permission already granted, MainActivity starts without asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        TestServer.dashboard();
    }

    /** Taps a menu tile and returns the producer list once it holds count rows. */
    private RecyclerView open(int tile, Class<? extends Fragment> type, int count) {
        // Kept in the field so each test can read its started intents and views after open
        // returns.
        activity = Robolectric.setupActivity(MainActivity.class);
        tapTile(activity, tile);
        RecyclerView list = shown(activity, type).getView().findViewById(R.id.recycler_view);
        awaitRows(list, count);
        return list;
    }

    private static void awaitRows(RecyclerView list, int count) {
        // The item count alone is not enough: the last row must also be laid out before a test
        // touches it.
        TestServer.await(() -> list.getAdapter().getItemCount() == count && row(list, count - 1) != null);
    }

    private static void tapLogo(View row) {
        // The logo view reacts to a raw ACTION_UP touch at (1, 1), so a touch event is dispatched
        // instead of a click.
        row.findViewById(R.id.svgView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void montageLogoOpensVideosOrTheProducersSite() {
        // The second producer's nid is an address rather than a number; tapping its logo starts
        // WebActivity with that address and the type "montage".
        TestServer.route("/api/hersteller/montage", "[{\"nid\":\"11\",\"title\":\"Alpha\",\"svg\":\"<svg/>\"},"
                + "{\"nid\":\"https://shop.example\",\"title\":\"Beta\",\"svg\":\"<svg/>\"}]");
        RecyclerView list = open(0, ProducerViewFragment.class, 2);

        tapLogo(row(list, 1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://shop.example", intent.getStringExtra("url"));
        assertEquals("montage", intent.getStringExtra("type"));

        tapLogo(row(list, 0));
        // A numeric nid loads page 0 of that producer's videos, ten per page, and puts the
        // producer's name in the toolbar.
        TestServer.await(() -> TestServer.request("/api/montage/11?page=0&items_per_page=10") != null);
        assertEquals("Alpha", ((TextView) activity.findViewById(R.id.lblTitle)).getText().toString());
    }

    @Test
    public void productsToggleToListOnFirstTapSearchAndOpenVideos() {
        TestServer.route("/api/hersteller/produkte", "[{\"nid\":\"21\",\"title\":\"Alpha\",\"svg\":\"<svg/>\"},"
                + "{\"nid\":\"22\",\"title\":\"Beta\",\"svg\":\"<svg/>\"}]");
        RecyclerView list = open(1, ProductViewFragment.class, 2);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // Grid cells have no title view; it appears only after the toggle to the list.
        assertNull(row(list, 0).findViewById(R.id.title));

        activity.findViewById(R.id.button_changeView).performClick();
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        awaitRows(list, 2);
        // In list mode a row carries its initial letter as a header ("A" for Alpha) along with its
        // title.
        assertEquals("A", ((TextView) row(list, 0).findViewById(R.id.header)).getText().toString());
        assertEquals("Beta", ((TextView) row(list, 1).findViewById(R.id.title)).getText().toString());

        activity.findViewById(R.id.button_search).performClick();
        ((EditText) activity.findViewById(R.id.search_field)).setText("et");
        awaitRows(list, 1);
        assertEquals("Beta", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());

        row(list, 0).performClick();
        TestServer.await(() -> TestServer.request("/api/produkte/22?page=0&items_per_page=10") != null);
        assertNotNull(find(activity.getSupportFragmentManager(), VideoTableFragment.class));
    }

    @Test
    public void producerViewsFillWhenToggledDuringTheLoadAndRowsKeepTheirOwnLogo() {
        // The /api/hersteller/ route serves both tabs, and its delay lets toggles happen mid-load;
        // a.svg is held back longer than b.svg, so the logos arrive out of order.
        TestServer.route("/api/hersteller/", "[{\"nid\":\"11\",\"title\":\"Alpha\",\"svg\":\"logos/a.svg\"},"
                + "{\"nid\":\"12\",\"title\":\"Beta\",\"svg\":\"logos/b.svg\"}]").setBodyDelay(300, TimeUnit.MILLISECONDS);
        TestServer.route("/logos/a.svg", "<svg id=\"a\"></svg>").setBodyDelay(500, TimeUnit.MILLISECONDS);
        TestServer.route("/logos/b.svg", "<svg id=\"b\"></svg>");
        activity = Robolectric.setupActivity(MainActivity.class);
        tapTile(activity, 1);
        toggleTwice(activity, ProductViewFragment.class, 2);

        activity.onBackPressed();
        tapTile(activity, 0);
        RecyclerView list = toggleTwice(activity, ProducerViewFragment.class, 2);
        assertEquals("<svg id=\"b\"></svg>", logoAfter(activity, list, "Alpha", "Beta"));
    }

    @Test
    public void leavingProductsBeforeTheirLoadFailsRaisesNothing() {
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        // The 500 answer is held back half a second so that back is pressed before the failure
        // arrives.
        TestServer.route("/api/hersteller/produkte", 500).setHeadersDelay(500, TimeUnit.MILLISECONDS);
        activity = Robolectric.setupActivity(MainActivity.class);
        tapTile(activity, 1);
        shown(activity, ProductViewFragment.class);
        activity.onBackPressed();
        // Polls until a full second has passed, longer than the header delay, so the failed answer
        // has come in before the handler is reset.
        long end = System.currentTimeMillis() + 1000;
        TestServer.await(() -> System.currentTimeMillis() > end);
        RxJavaPlugins.reset();
        assertEquals("[]", errors.toString());
    }
}
