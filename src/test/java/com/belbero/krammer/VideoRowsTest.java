/*
 * Checks the video rows tab: five horizontal lists, each fed by its own API path, and the "show
 * more" links under them. setUp routes one item to four of the paths and a 500 to the montage
 * path, launches the activity, switches the pager to the tab and keeps its MediViewFragment. The
 * tests then wait for rows to bind, inspect the requests recorded by TestServer and look at the
 * child fragment the tab pushed last.
 */
package com.belbero.krammer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoRowsTest {

    private MediViewFragment medi;

    @Before
    public void setUp() {
        TestServer.reset();
        TestServer.route("/api/nachrichten", "[" + item("11", "Nachrichten") + "]");
        TestServer.route("/api/reportage", "[" + item("12", "Reportage") + "]");
        TestServer.route("/api/markt", "[" + item("13", "Markt") + "]");
        TestServer.route("/api/produkte/all", "[" + item("14", "Produkte") + "]");
        // A server error on the fifth path shows that one failed row stays empty without holding
        // up the other four.
        TestServer.route("/api/montage/all", 500);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        List<Fragment> tabs = activity.carouselFragment.getChildFragmentManager().getFragments();
        for (Fragment tab : tabs) if (tab instanceof MediViewFragment) medi = (MediViewFragment) tab;
    }

    /**
     * Builds one JSON item titled T plus its nid, with nr always 7, so the market row reads "T13"
     * and "Markt 7".
     */
    private static String item(String nid, String type) {
        return "{\"nid\":\"" + nid + "\",\"title\":\"T" + nid + "\",\"content\":\"C\",\"type\":\"" + type + "\",\"nr\":\"7\","
                + "\"date\":\"01.02.2020\",\"thumbnail\":\"images/" + nid + ".png\"}";
    }

    private RecyclerView row(int id) {
        return medi.getView().findViewById(id);
    }

    /**
     * The last child is the screen the tab pushed most recently; with no push yet the result is
     * null.
     */
    private Fragment top() {
        List<Fragment> children = medi.getChildFragmentManager().getFragments();
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    /** A7: each row asks for its own list, shows it, and a tap opens the video's detail. */
    @Test
    public void rowsLoadTheirListsAndItemTapOpensDetail() {
        int[] rows = {R.id.recycler_view1, R.id.recycler_view2, R.id.recycler_view3, R.id.recycler_view4};
        // Only the four successful rows are awaited, since the fifth never gets a row.
        TestServer.await(() -> {
            for (int id : rows) if (row(id).findViewHolderForAdapterPosition(0) == null) return false;
            return true;
        });
        // Every row, the failed one included, must have asked for page 0 with 20 items; the tables
        // behind "show more" ask for 10 per page instead.
        for (String path : new String[]{"api/nachrichten?", "api/reportage?", "api/markt?", "api/produkte/all?", "api/montage/all?"}) {
            assertNotNull(path, TestServer.request("/" + path + "page=0&items_per_page=20&_format=json"));
        }
        // A failed row stays empty; the others are filled.
        assertEquals(0, row(R.id.recycler_view5).getAdapter().getItemCount());
        RecyclerView.ViewHolder cell = row(R.id.recycler_view3).findViewHolderForAdapterPosition(0);
        assertEquals("T13", ((TextView) cell.itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("Markt 7", ((TextView) cell.itemView.findViewById(R.id.type)).getText().toString());

        cell.itemView.findViewById(R.id.linear_layout).performClick();
        // The detail loads by type and nid, so the request to /api/markt/13 proves that the row
        // passed on its own type.
        TestServer.await(() -> TestServer.request("/api/markt/13?_format=json") != null);
        VideoItemFragment detail = (VideoItemFragment) top();
        assertEquals(VideoType.Market, detail.videoType);
    }

    /** A7: every "show more" link opens the table of its own type (product and montage filtered by "all"). */
    @Test
    public void showMoreOpensTableOfItsType() {
        int[] links = {R.id.more1, R.id.more2, R.id.more3, R.id.more4, R.id.more5};
        String[] paths = {"nachrichten", "reportage", "markt", "produkte/all", "montage/all"};
        for (int i = 0; i < links.length; i++) {
            // After each click, top() checks the screen pushed most recently.
            medi.getView().findViewById(links[i]).performClick();
            String path = "/api/" + paths[i] + "?page=0&items_per_page=10&_format=json";
            // The wait ends once this link's first table page, with 10 items per page, has been
            // requested.
            TestServer.await(() -> TestServer.request(path) != null);
            assertTrue(top() instanceof VideoTableFragment);
        }
    }
}
