/*
 * Tests the paged video tables, reached either through a "show more" link on the video rows tab or
 * through a dashboard tile. setUp answers the report list with an empty array and launches the
 * activity, and each test then routes its own pages. The tests cover paging that stops after a
 * short page, merging news with market items by date, placing undated items last, the row's share
 * and favourite actions, and a favourite saved on a detail surviving a later save from the table.
 */
package com.belbero.krammer;

import static com.belbero.krammer.Screens.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VideoTableTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestServer.reset();
        // Unrouted paths get the server's 404, so the start screen's report list is answered with
        // an empty array here.
        TestServer.route("/api/reportage", "[]");
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Each item gets title T plus its nid and path /v/ plus its nid; the path becomes the share
     * text.
     */
    private static String item(int nid, String type, String date) {
        return "{\"nid\":\"" + nid + "\",\"title\":\"T" + nid + "\",\"content\":\"C\",\"type\":\"" + type
                + "\",\"date\":\"" + date + "\",\"thumbnail\":\"images/" + nid + ".png\",\"path\":\"/v/" + nid + "\"}";
    }

    /**
     * Builds count Reportage items numbered from `from`: list(100, 10) gives nids 100 to 109.
     */
    private static String list(int from, int count) {
        StringBuilder json = new StringBuilder("[");
        for (int i = from; i < from + count; i++) json.append(i > from ? "," : "").append(item(i, "Reportage", "01.01.2020"));
        return json + "]";
    }

    /**
     * Finds a carousel tab by type, or null if no such tab has been created.
     */
    private <T extends Fragment> T tab(Class<T> type) {
        for (Fragment f : activity.carouselFragment.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * Returns the screen pushed last under parent; the child list must not be empty.
     */
    private static Fragment top(Fragment parent) {
        List<Fragment> children = parent.getChildFragmentManager().getFragments();
        return children.get(children.size() - 1);
    }

    /** Opens the report table through the "show more" link of the video rows tab. */
    private RecyclerView openReportTable() {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        MediViewFragment medi = tab(MediViewFragment.class);
        // more2 is the report row's link, so the table asks /api/reportage for 10 items per page.
        medi.getView().findViewById(R.id.more2).performClick();
        TestServer.await(() -> top(medi).getView() != null);
        return top(medi).getView().findViewById(R.id.list);
    }

    /** Opens the news table through its dashboard tile once it shows that many rows. */
    private RecyclerView openNewsTable(int rows) {
        MainMenuFragment menu = tab(MainMenuFragment.class);
        // Dashboard tile 3 opens the news table.
        tapTile(activity, 3);
        TestServer.await(() -> top(menu).getView() != null);
        RecyclerView list = top(menu).getView().findViewById(R.id.list);
        // Waits until the last expected row is bound, so every row can be read by position.
        TestServer.await(() -> list.findViewHolderForAdapterPosition(rows - 1) != null);
        return list;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** A11: a full page asks for the next one on scroll; a short page ends the paging. */
    @Test
    public void pagingStopsAfterShortPage() {
        // The prefixes include the page parameters, so each page gets its own answer: 10 items for
        // page 0 and 3 for page 1.
        TestServer.route("/api/reportage?page=0&items_per_page=10", list(100, 10));
        TestServer.route("/api/reportage?page=1&items_per_page=10", list(200, 3));
        RecyclerView list = openReportTable();
        TestServer.await(() -> list.getChildCount() > 0);
        // The scroll is repeated inside the wait because the first scroll may come before any row
        // is laid out; 10 plus 3 items make 13.
        TestServer.await(() -> {
            list.scrollBy(0, 100);
            return list.getAdapter().getItemCount() == 13;
        });
        // Scrolling up and down three times each gives the table chances to ask for page 2, which
        // must not happen because page 1 held fewer than 10 items.
        for (int i = 0; i < 6; i++) {
            list.scrollBy(0, i % 2 == 0 ? -5000 : 5000);
            TestServer.await(() -> true);
        }
        assertNull(TestServer.request("/api/reportage?page=2"));
    }

    /** A11: the news table merges news with market items of type "Markt", newest first; a row opens its detail. */
    @Test
    public void newsAndMarketMergedNewestFirst() {
        // Dates are dd.MM.yyyy. Item 4 is typed Reportage, so it is left out although it comes
        // from the market path; the rest sort 02.03, 15.02, 01.01, which gives T1, T3, T2.
        TestServer.route("/api/nachrichten?page=0", "[" + item(1, "Nachrichten", "02.03.2020") + "," + item(2, "Nachrichten", "01.01.2020") + "]");
        TestServer.route("/api/markt?page=0", "[" + item(3, "Markt", "15.02.2020") + "," + item(4, "Reportage", "01.03.2020") + "]");
        RecyclerView list = openNewsTable(3);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("T1 T3 T2", text(list, 0, R.id.title) + " " + text(list, 1, R.id.title) + " " + text(list, 2, R.id.title));

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.first_layout).performClick();
        // Position 1 is the market item T3, so its tap must load /api/markt/3 rather than a news
        // path.
        TestServer.await(() -> TestServer.request("/api/markt/3?") != null);
    }

    /** A11: an item without a valid date goes after the dated ones, which stay newest first. */
    @Test
    public void undatedItemGoesLast() {
        // The empty date leaves item 2 undated: the dated items sort 02.01 before 01.01 as T3, T1,
        // and T2 follows.
        TestServer.route("/api/nachrichten?page=0", "[" + item(1, "Nachrichten", "01.01.2020") + "," + item(2, "Nachrichten", "") + ","
                + item(3, "Nachrichten", "02.01.2020") + "]");
        // The market path answers empty, so only the three news items appear.
        TestServer.route("/api/markt", "[]");
        RecyclerView list = openNewsTable(3);
        assertEquals("T3 T1 T2", text(list, 0, R.id.title) + " " + text(list, 1, R.id.title) + " " + text(list, 2, R.id.title));
    }

    /** A11: the row actions share the video and add or remove it from the favourites file. */
    @Test
    public void rowActionsShareAndToggleFavourite() throws Exception {
        TestServer.route("/api/reportage?page=0&items_per_page=10", list(100, 1));
        RecyclerView list = openReportTable();
        TestServer.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;

        // On a row, squareCardView2 is the share action and squareCardView1 the favourite toggle.
        row.findViewById(R.id.squareCardView2).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("T100", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("/v/100", send.getStringExtra(Intent.EXTRA_TEXT));

        row.findViewById(R.id.squareCardView1).performClick();
        ArrayList<ArrayList<Object>> saved = favourites();
        assertEquals(1, saved.size());
        assertEquals("100", ((DM_VideoItem) saved.get(0).get(1)).nid);
        // Once the item is saved, the row's label switches to the remove text.
        assertEquals(activity.getString(R.string.remove_from_favorites), ((TextView) row.findViewById(R.id.favorites_text)).getText().toString());

        row.findViewById(R.id.squareCardView1).performClick();
        assertEquals(0, favourites().size());
    }

    /** A11 + A13: a favourite saved on a row's detail stays in the file when the table then adds another. */
    @Test
    public void rowFavouriteKeepsOneSavedOnTheDetail() throws Exception {
        TestServer.route("/api/nachrichten?page=0", "[" + item(1, "Nachrichten", "02.03.2020") + "," + item(2, "Nachrichten", "01.01.2020") + "]");
        // The detail opened from the first row fetches item 1 through its own path.
        TestServer.route("/api/nachrichten/1", "[" + item(1, "Nachrichten", "02.03.2020") + "]");
        TestServer.route("/api/markt", "[]");
        RecyclerView list = openNewsTable(2);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.first_layout).performClick();
        View favourite = activity.findViewById(R.id.button_favorite);
        TestServer.await(favourite::hasOnClickListeners);
        favourite.performClick();
        activity.findViewById(R.id.button_back).performClick();
        // One looper step after going back lets the table settle before its second row is used.
        TestServer.await(() -> true);

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.squareCardView1).performClick();
        // Both nids, in the order they were saved, prove that the table's write kept the entry
        // saved on the detail.
        assertEquals(Arrays.asList("1", "2"),
                favourites().stream().map(entry -> ((DM_VideoItem) entry.get(1)).nid).collect(Collectors.toList()));
    }

    @SuppressWarnings("unchecked")
    private ArrayList<ArrayList<Object>> favourites() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(activity.openFileInput("shk_favorites"))) {
            return (ArrayList<ArrayList<Object>>) in.readObject();
        }
    }
}
