/*
 * Tests the dashboard's carousel and menu in MainActivity against a report list and an overview
 * served by TestServer. setUp resets the server and routes thirteen overview items and two report
 * items, all built by item. Tests find carousel pages through carousel and page, and the screen
 * opened on tab 0 through top. They check which items the carousel keeps and what each page opens.
 * They also check that failed images, a failed report list, closing the screen mid-load and
 * rebuilding the tab still leave the menu and carousel as expected.
 */
package com.belbero.krammer;

import static com.belbero.krammer.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static String item(String nid, String type, String extra) {
        // Builds one JSON item whose title is T plus nid. extra is spliced in before the closing
        // brace, so it must start with a comma.
        return "{\"nid\":\"" + nid + "\",\"type\":\"" + type + "\",\"title\":\"T" + nid + "\",\"thumbnail\":\"images/" + nid + ".png\"" + extra + "}";
    }

    @Before
    public void setUp() {
        TestServer.reset();
        TestServer.route("/api/reportage", "[" + item("32", "Reportage", "") + "," + item("33", "Reportage", "") + "]");
        // Four Fremdbanner come first: only 11 has a youtube id and only 12 a link. Then come the
        // video types, and finally a Sonstiges item.
        TestServer.route("/api/overview", "[" + item("11", "Fremdbanner", ",\"youtube\":\"yt1\"") + ","
                + item("12", "Fremdbanner", ",\"link\":\"https://l.example/\"") + "," + item("13", "Fremdbanner", "") + ","
                + item("14", "Fremdbanner", "") + "," + item("21", "Nachrichten", "") + "," + item("22", "Nachrichten", "") + ","
                + item("31", "Reportage", "") + "," + item("41", "Montage", "") + "," + item("51", "Markt", "") + ","
                + item("52", "Markt", "") + "," + item("61", "Produkt im Blickpunkt", "") + ","
                + item("62", "Produkt im Blickpunkt", "") + "," + item("71", "Sonstiges", "") + "]");
    }

    private static RecyclerView carousel(MainActivity a) {
        ViewGroup view = a.findViewById(R.id.carousel_view);
        // Null while the carousel view is absent from the layout, as when its tab's view has been
        // dropped.
        return view == null ? null : (RecyclerView) view.getChildAt(0);
    }

    /** The carousel page at the position, scrolled into view and bound. */
    private static View page(MainActivity a, int position) {
        RecyclerView pager = carousel(a);
        pager.scrollToPosition(position);
        // The holder exists only once the scroll has been laid out, hence the wait.
        await(() -> pager.findViewHolderForAdapterPosition(position) != null);
        return pager.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Fragment top(MainActivity a) {
        // Pages added by a FragmentPagerAdapter are tagged android:switcher:<pager id>:<position>,
        // so this finds tab 0's fragment. top is whatever that fragment holds in fragment_main, or
        // null when it holds none.
        Fragment tab = a.carouselFragment.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        return tab.getChildFragmentManager().findFragmentById(R.id.fragment_main);
    }

    @Test
    public void carouselKeepsTheTypeCapsAndOpensEachItemsOwnTarget() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        await(() -> carousel(a).getAdapter() != null);
        // 3 of 4 Fremdbanner, one each of the five video types (the overview's report before the
        // report list's), nothing of an unknown type.
        assertEquals(8, carousel(a).getAdapter().getItemCount());

        // The Montage page is bound before the pages in front of it, so its type must come from
        // its own position, not from the order the images loaded in.
        int[] positions = {5, 3, 4, 6, 7};
        // Pages 0 to 2 are Fremdbanner 11 to 13, and pages 3 to 7 are nids 21, 31, 41, 51 and 61.
        // Position 7 holds a Produkt im Blickpunkt item, which opens as VideoType.Market.
        String[] nids = {"41", "21", "31", "51", "61"};
        VideoType[] types = {VideoType.Montage, VideoType.News, VideoType.Report, VideoType.Market, VideoType.Market};
        for (int i = 0; i < positions.length; i++) {
            View page = page(a, positions[i]);
            await(() -> ((android.widget.ImageView) page.findViewById(R.id.thumbnail)).getDrawable() != null);
            page.performClick();
            await(() -> top(a) instanceof VideoItemFragment);
            VideoItemFragment video = (VideoItemFragment) top(a);
            assertEquals(nids[i], video.nid);
            assertEquals(types[i], video.videoType);
            // Back closes the video screen, and the wait lets the next click start from an empty
            // top.
            a.onBackPressed();
            await(() -> top(a) == null);
        }

        // Clears activities started earlier, so the next getNextStartedActivity reads the intent
        // of this click.
        shadowOf(a).clearNextStartedActivities();
        page(a, 0).performClick();
        Intent youtube = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), youtube.getComponent().getClassName());
        assertEquals("yt1", youtube.getStringExtra("YOUTUBE"));
        // Fremdbanner 12 has a link, so it opens WebActivity with its link, its title T12 and the
        // partner type.
        page(a, 1).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://l.example/", web.getStringExtra("url"));
        assertEquals("T12", web.getStringExtra("title"));
        assertEquals("partner", web.getStringExtra("type"));
        // A Fremdbanner with neither video nor link opens nothing.
        page(a, 2).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(top(a));
    }

    @Test
    public void failedImagesStillGiveTheMenuAndEachSlidesOwnType() {
        // Every image request fails here. The menu must still reach its nine tiles, and page 4
        // must still open as a Report.
        TestServer.route("/images/", 404);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        RecyclerView menu = a.findViewById(R.id.main_menu);
        await(() -> menu.getChildCount() == 9);
        View page = page(a, 4);
        // With its image failed, the page is awaited until its banner strip shows.
        await(() -> page.findViewById(R.id.banner).getVisibility() == View.VISIBLE);
        page.performClick();
        await(() -> top(a) instanceof VideoItemFragment);
        assertEquals(VideoType.Report, ((VideoItemFragment) top(a)).videoType);
    }

    @Test
    public void failedReportListStillGivesTheMenu() {
        // Only the report list fails here, while the overview still loads.
        TestServer.route("/api/reportage", 500);
        RecyclerView menu = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.main_menu);
        await(() -> menu.getChildCount() == 9);
    }

    @Test
    public void closingTheAppWhileTheOverviewLoadsDropsItsAnswer() throws Exception {
        // The headers of the 500 answer are held back 500 ms, so the screen is destroyed while the
        // request is still open.
        TestServer.route("/api/overview", 500).setHeadersDelay(500, TimeUnit.MILLISECONDS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> TestServer.request("/api/overview") != null);
        RecyclerView menu = controller.get().findViewById(R.id.main_menu);
        controller.pause().stop().destroy();
        // Sleeping 1500 ms of real time lets the delayed answer arrive, and idling the main looper
        // runs whatever it posted. The menu must still have no adapter.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(menu.getAdapter());
    }

    @Test
    public void rebuildingTheDashboardDoesNotDuplicateTheCarousel() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // The grid is set once the first image has loaded, so that image is in Picasso's cache.
        await(() -> ((RecyclerView) a.findViewById(R.id.main_menu)).getAdapter() != null);
        RecyclerView first = carousel(a);
        TabLayout tabs = a.findViewById(R.id.tabs);
        // The pager keeps one page on each side, so tab 2 drops tab 0's view.
        for (int tab : new int[]{1, 2, 0}) {
            tabs.getTabAt(tab).select();
            // Idling after each selection lets the pager add and drop page views before the next
            // tab is selected.
            shadowOf(Looper.getMainLooper()).idle();
        }
        await(() -> carousel(a) != null && carousel(a) != first && carousel(a).getAdapter() != null);
        // The rebuilt carousel has the same eight items, not a second copy appended to them.
        assertEquals(8, carousel(a).getAdapter().getItemCount());
        // Its first image now comes from Picasso's memory cache; the tiles must still be laid out.
        RecyclerView menu = a.findViewById(R.id.main_menu);
        await(() -> menu.getChildCount() == 9);
    }
}
