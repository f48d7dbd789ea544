/*
 * Drives MainActivity under Robolectric against the TestServer fake backend. It checks how screens
 * are pushed onto tab 0 and popped by back, how tab changes restyle the toolbar and how search
 * filters the top screen. It also covers what launch extras open and when the location permission
 * is asked. setUp gives every test fresh routes, and the helpers read the activity's carousel
 * fragment, the tile grid and the shadow's queue of started intents. Each check waits with await
 * for the asynchronous loads, so tiles are tapped only once the grid holds all nine children.
 */
package com.belbero.krammer;

import static com.belbero.krammer.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Left open on purpose: callers append an image name and the closing quote, brace and bracket,
     * so each route can give the thumbnail its own path.
     */
    private static final String VIDEO = "[{\"nid\":\"1\",\"title\":\"R\",\"type\":\"Reportage\",\"date\":\"01.02.2024\","
            + "\"content\":\"c\",\"thumbnail\":\"images/";

    /**
     * Gives the next dashboard a new image: a first image from Picasso's cache (another activity,
     * tab 1's list of the same items) leaves the tile grid empty (see DashboardTest).
     */
    private static void newDashboardImage() {
        TestServer.route("/api/reportage?page=0&items_per_page=1&", VIDEO + System.nanoTime() + ".png\"}]");
    }

    @Before
    public void setUp() {
        // TestServer is static and shared by every test, so its routes and recorded requests are
        // reset before this test's routes are added.
        TestServer.reset();
        newDashboardImage();
        TestServer.route("/api/reportage", VIDEO + "l.png\"}]");
        TestServer.route("/api/overview", "[]");
    }

    /** The screen pushed on top of tab 0, or null on the dashboard itself. */
    private static Fragment top(MainActivity a) {
        // FragmentPagerAdapter tags the fragment at page 0 as android:switcher:<pager id>:0; the
        // screens pushed on that tab live in its child manager, in the fragment_main container.
        Fragment tab = a.carouselFragment.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        return tab.getChildFragmentManager().findFragmentById(R.id.fragment_main);
    }

    private static MainActivity start(String extra, String value) {
        // The extra carries either a deep link ("custom") or a notification id ("identifier"),
        // which MainActivity reads on start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(extra, value);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void tile(MainActivity a, int position) {
        RecyclerView menu = a.findViewById(R.id.main_menu);
        // Nine children means the dashboard grid has bound every tile; a tap before that could hit
        // a child that does not exist yet.
        await(() -> menu.getChildCount() == 9);
        menu.getChildAt(position).performClick();
    }

    /** The next activity started by the app; the permission request names no component. */
    private static Intent started(MainActivity a) {
        Intent intent;
        // The loop drains the queue until it finds an intent with a component or runs out; null
        // means nothing else was started.
        do intent = shadowOf(a).getNextStartedActivity(); while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Class name of the screen pushed on tab 0 or of the activity started. */
    private static String opened(MainActivity a) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one-element array keeps it
        // for the return line; a second call would not see it again.
        await(() -> top(a) != null || (started[0] = started(a)) != null);
        // A started activity takes precedence; otherwise the pushed fragment's class is reported.
        return started[0] != null ? started[0].getComponent().getClassName() : top(a).getClass().getName();
    }

    @Test
    public void tabsRestyleTheToolbarForTheScreenShown() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        View toolbar = a.findViewById(R.id.toolbar);
        TabLayout tabs = a.findViewById(R.id.tabs);
        tile(a, 0);
        await(() -> toolbar.getVisibility() == View.VISIBLE);
        assertEquals("MONTAGE", ((TextView) a.findViewById(R.id.lblTitle)).getText().toString().toUpperCase());
        // Colours are indexed by tab position; the loop visits tabs 1, 2 and 3 first, so its last
        // step checks that returning to tab 0 restores that tab's colour.
        int[] colors = {R.color.montage1, R.color.kataloge1, R.color.extra1, R.color.shkLogo1};
        for (int i : new int[]{1, 2, 3, 0}) {
            tabs.getTabAt(i).select();
            // Tab selection restyles through posted main-thread work, so the looper is idled
            // before the colours are read.
            shadowOf(Looper.getMainLooper()).idle();
            int color = a.getColor(colors[i]);
            assertEquals(color, ((ColorDrawable) tabs.getBackground()).getColor());
            assertEquals(color, a.getWindow().getStatusBarColor());
            // Tab 0 still shows the pushed producer list, the other tabs hide the toolbar.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, toolbar.getVisibility());
        }
    }

    @Test
    public void backReturnsThroughPushedScreensThenFinishes() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        tile(a, 2);
        await(() -> top(a) instanceof VideoTableFragment);
        RecyclerView list = top(a).getView().findViewById(R.id.list);
        await(() -> list.getChildCount() == 1);
        // first_layout is the part of a video row that opens the item.
        list.getChildAt(0).findViewById(R.id.first_layout).performClick();
        await(() -> top(a) instanceof VideoItemFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_share).getVisibility());

        a.findViewById(R.id.button_back).performClick();
        await(() -> top(a) instanceof VideoTableFragment);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button_share).getVisibility());
        // The first back pops the video list, leaving the bare dashboard with the toolbar gone and
        // the logo colour in the status bar.
        a.onBackPressed();
        await(() -> top(a) == null);
        assertEquals(View.GONE, a.findViewById(R.id.toolbar).getVisibility());
        assertEquals(a.getColor(R.color.shkLogo1), a.getWindow().getStatusBarColor());
        assertFalse(a.isFinishing());
        // With nothing pushed any more, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void quickTapsOnThreeTilesStackTheirScreensForBack() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        RecyclerView menu = a.findViewById(R.id.main_menu);
        await(() -> menu.getChildCount() == 9);
        // Tapped before the first screen shows.
        for (int i = 0; i < 3; i++) menu.getChildAt(i).performClick();
        // Screens stack in tap order, so tile 2's video list is on top and back uncovers tile 1's
        // products, then tile 0's producers.
        await(() -> top(a) instanceof VideoTableFragment);
        a.onBackPressed();
        await(() -> top(a) instanceof ProductViewFragment);
        // The toolbar label shows the uncovered screen's own title in upper case.
        assertEquals(((RootFragment) top(a)).title.toUpperCase(), ((TextView) a.findViewById(R.id.lblTitle)).getText().toString());
        a.onBackPressed();
        await(() -> top(a) instanceof ProducerViewFragment);
        a.onBackPressed();
        await(() -> top(a) == null);
    }

    @Test
    public void searchFiltersTheScreenOnTopAndBackHidesItFirst() {
        // Two producers let the filter show an effect: "bET" matches Beta regardless of case and
        // leaves one row.
        TestServer.route("/api/hersteller/montage", "[{\"nid\":\"1\",\"title\":\"Alpha\",\"svg\":\"a.svg\"},{\"nid\":\"2\",\"title\":\"Beta\",\"svg\":\"b.svg\"}]");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        tile(a, 0);
        await(() -> top(a) instanceof ProducerViewFragment);
        RecyclerView list = top(a).getView().findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 2);
        EditText field = a.findViewById(R.id.search_field);
        a.findViewById(R.id.button_search).performClick();
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText("bET");
        assertEquals(1, list.getAdapter().getItemCount());
        // Opening the field again empties it and shows the whole list.
        a.findViewById(R.id.button_search).performClick();
        assertEquals(2, list.getAdapter().getItemCount());

        // The first back only closes the search field; idling afterwards proves that no pop was
        // queued behind it.
        a.onBackPressed();
        assertEquals(View.GONE, field.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(a) instanceof ProducerViewFragment);
        a.onBackPressed();
        await(() -> top(a) == null);
    }

    @Test
    public void deepLinkIdsAndTilesOpenTheSameScreens() {
        // The index is both the deep-link id and the tile position. Ids 2 and 3 both lead to the
        // video list, and id 4 starts CatalogActivity instead of pushing a fragment.
        Class<?>[] screens = {ProducerViewFragment.class, ProductViewFragment.class, VideoTableFragment.class,
                VideoTableFragment.class, CatalogActivity.class, LocationViewFragment.class, FeedViewFragment.class,
                HotlineViewFragment.class, PoiViewFragment.class};
        for (int i = 0; i < 9; i++) {
            // Each pass starts a new dashboard, which needs its own image path.
            newDashboardImage();
            MainActivity a = start("custom", "{\"id\":\"" + i + "\"}");
            assertEquals("id " + i, screens[i].getName(), opened(a));
            // An opened activity leaves tab 0 empty, so only a pushed fragment has to be popped
            // before the same tile is tapped.
            if (top(a) != null) {
                a.onBackPressed();
                await(() -> top(a) == null);
            }
            tile(a, i);
            assertEquals("tile " + i, screens[i].getName(), opened(a));
        }

        newDashboardImage();
        // An empty id opens nothing: the grid appears, nothing is pushed and no activity starts.
        MainActivity none = start("custom", "{\"id\":\"\"}");
        RecyclerView menu = none.findViewById(R.id.main_menu);
        await(() -> menu.getChildCount() == 9);
        assertNull(top(none));
        assertNull(started(none));
        // The id "x9" goes to PushLinkActivity, which receives the raw id in the same "custom"
        // extra.
        Intent push = started(start("custom", "{\"id\":\"x9\"}"));
        assertEquals(PushLinkActivity.class.getName(), push.getComponent().getClassName());
        assertEquals("x9", push.getStringExtra("custom"));
    }

    @Test
    public void notificationTapReportsItsOpening() {
        // The "identifier" extra marks a notification tap; the activity reports it with a PUT
        // whose body names the hash and the status "open".
        start("identifier", "m1");
        await(() -> TestServer.request("/pnsm/device/message") != null);
        RecordedRequest put = TestServer.request("/pnsm/device/message");
        assertEquals("PUT", put.getMethod());
        String body = put.getBody().readUtf8();
        assertTrue(body, body.contains("\"hash\":\"m1\"") && body.contains("\"status\":\"open\""));
    }

    @Test
    public void locationPermissionIsRequestedOnlyAfterOk() {
        // Without a rationale to show, starting the activity requests fine location at once, with
        // request code 12.
        ShadowActivity.PermissionsRequest direct = shadowOf(Robolectric.setupActivity(MainActivity.class)).getLastRequestedPermission();
        assertEquals(12, direct.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, direct.requestedPermissions[0]);

        // Once the platform asks for a rationale, the activity first shows the explanation dialog
        // and requests nothing until a button is tapped.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // The negative button ("Abbrechen") must leave no request behind; the positive one must
        // send the request with code 12.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            MainActivity a = Robolectric.setupActivity(MainActivity.class);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.permission_description), shadowOf(dialog).getMessage().toString());
            assertNull(shadowOf(a).getLastRequestedPermission());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                assertEquals("Abbrechen", dialog.getButton(button).getText().toString());
                assertNull(request);
            } else {
                assertEquals(12, request.requestCode);
            }
        }
    }
}
