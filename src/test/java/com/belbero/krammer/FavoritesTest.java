/*
 * Robolectric tests of the favourites flow, driven through MainActivity's tabbed pager against
 * routes on TestServer. The flow covers saving a video from its detail screen on tab 1, listing it
 * on tab 2 under date headers, and toggling, sharing and playing it from the favourites detail.
 * setUp resets the server and routes the list, detail and overview endpoints before each test
 * calls start(). tab() switches the pager and picks the attached child fragment of the wanted
 * class. cell() scrolls a RecyclerView until the holder for a position is bound. The saved
 * favourites are read and written directly as a serialized list in the app file "shk_favorites",
 * where each entry is a date string followed by a DM_VideoItem.
 */
package com.belbero.krammer;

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
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private MainActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() {
        // The reset comes first so routes and recorded requests from an earlier test do not carry
        // over; routes a test adds later, such as the 404 for images, are laid on top of these.
        TestServer.reset();
        TestServer.route("/api/reportage", "[" + item("31") + "]");
        TestServer.route("/api/reportage/31", "[" + item("31") + "]");
        TestServer.route("/api/overview", "[]");
    }

    /**
     * Every field of the item derives from nid: for "31" the title is "T31", the thumbnail
     * "images/31.png" and the path "/v/31", which are the values the assertions expect. The type
     * "Reportage" with nr "4" gives the list's type line "Reportage 4".
     */
    private static String item(String nid) {
        return "{\"nid\":\"" + nid + "\",\"title\":\"T" + nid + "\",\"content\":\"C\",\"type\":\"Reportage\",\"nr\":\"4\","
                + "\"date\":\"01.02.2020\",\"thumbnail\":\"images/" + nid + ".png\",\"youtube\":\"y\",\"path\":\"/v/" + nid + "\"}";
    }

    private void start() {
        // setupActivity drives the activity through create, start and resume, so both fields are
        // only usable after this call.
        activity = Robolectric.setupActivity(MainActivity.class);
        pager = activity.findViewById(R.id.viewpager);
    }

    /**
     * Returns the first attached child fragment of carouselFragment that is an instance of type,
     * or null if none is found. The await with a condition that is true at once gives queued work
     * a turn before the fragment list is read.
     */
    private <T extends Fragment> T tab(int position, Class<T> type) {
        pager.setCurrentItem(position);
        TestServer.await(() -> true);
        for (Fragment f : activity.carouselFragment.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * scrollToPosition only requests a layout, so the holder can still be null right after it;
     * waiting until it is bound keeps the last line from dereferencing null.
     */
    private static View cell(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestServer.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A8 + A13: a favourite saved on the detail screen is listed by the favourites tab and its detail toggles and shares it offline. */
    @Test
    public void favouriteRoundTrip() throws Exception {
        start();
        FavoritesViewFragment favourites = tab(2, FavoritesViewFragment.class);
        View label = favourites.getView().findViewById(R.id.textView);
        assertEquals(View.VISIBLE, label.getVisibility());

        MediViewFragment medi = tab(1, MediViewFragment.class);
        cell(medi.getView().findViewById(R.id.recycler_view2), 0).findViewById(R.id.linear_layout).performClick();
        View favourite = activity.findViewById(R.id.button_favorite);
        // The favourite button is only used once it has a click listener, which shows the detail
        // has finished setting it up.
        TestServer.await(favourite::hasOnClickListeners);
        favourite.performClick();

        tab(2, FavoritesViewFragment.class);
        // label is the same view found earlier, so this checks that the favourites fragment
        // updated its list in place after the save.
        assertEquals(View.GONE, label.getVisibility());
        View row = cell(favourites.getView().findViewById(R.id.recycler_view), 0);
        // The header reads favorites_today because the item was saved during this run.
        assertEquals(activity.getString(R.string.favorites_today), text(row, R.id.header));
        assertEquals("T31", text(row, R.id.title));
        assertEquals("Reportage 4", text(row, R.id.type));

        // Clearing the recorded requests lets the null check on "/api/" prove that opening,
        // toggling and sharing the saved detail make no network request.
        TestServer.requests.clear();
        row.performClick();
        TestServer.await(() -> favourites.getChildFragmentManager().getFragments().size() == 1);
        View indicator = favourites.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.activityIndicator);
        TestServer.await(() -> indicator.getVisibility() == View.GONE);
        // The first click removes the favourite and leaves the file empty; the second adds it
        // back, and index 1 of the stored entry is the video itself.
        favourite.performClick();
        assertEquals(0, favourites().size());
        favourite.performClick();
        assertEquals("31", ((DM_VideoItem) favourites().get(0).get(1)).nid);
        activity.findViewById(R.id.button_share).performClick();
        // Sharing starts a chooser, so the send intent with subject and text is nested inside it
        // as EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T31", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("/v/31", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(TestServer.request("/api/"));

        // Removed again, the list shows the empty label after back.
        favourite.performClick();
        // Back pops the detail; since the favourite was just removed, the list is empty again and
        // its label reappears.
        activity.findViewById(R.id.button_back).performClick();
        TestServer.await(() -> label.getVisibility() == View.VISIBLE);
    }

    /** A13: a saved video whose thumbnail does not load still toggles and plays. */
    @Test
    public void detailWithoutItsThumbnailStillWorks() throws Exception {
        // Every request under "/images/" now fails, so the thumbnail never loads, either in the
        // list or in the detail.
        TestServer.route("/images/", 404);
        start();
        MediViewFragment medi = tab(1, MediViewFragment.class);
        cell(medi.getView().findViewById(R.id.recycler_view2), 0).findViewById(R.id.linear_layout).performClick();
        View favourite = activity.findViewById(R.id.button_favorite);
        TestServer.await(favourite::hasOnClickListeners);
        favourite.performClick();

        FavoritesViewFragment favourites = tab(2, FavoritesViewFragment.class);
        cell(favourites.getView().findViewById(R.id.recycler_view), 0).performClick();
        TestServer.await(() -> favourites.getChildFragmentManager().getFragments().size() == 1);
        View detail = favourites.getChildFragmentManager().getFragments().get(0).getView();
        TestServer.await(() -> detail.findViewById(R.id.activityIndicator).getVisibility() == View.GONE);
        favourite.performClick();
        assertEquals(0, favourites().size());
        detail.findViewById(R.id.thumbnail_view).performClick();
        // Tapping the thumbnail starts playback with the item's youtube field "y" as the YOUTUBE
        // extra, even though the image failed.
        assertEquals("y", shadowOf(activity).getNextStartedActivity().getStringExtra("YOUTUBE"));
    }

    /** A8: the list shows the last added first, with one header per date: "Heute", "Gestern", else the date. */
    @Test
    public void listNewestFirstUnderDateHeaders() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        // Today and yesterday are formatted from the device clock so that the expected "Heute" and
        // "Gestern" headers match the day of the run.
        Calendar day = Calendar.getInstance();
        String today = format.format(day.getTime());
        day.add(Calendar.DATE, -1);
        String yesterday = format.format(day.getTime());
        ArrayList<ArrayList<Object>> saved = new ArrayList<>();
        // Entries are stored oldest first, and the list reverses them: T3 today, then T2 and T1
        // sharing one "Gestern" header, then T0 under its literal date.
        String[] dates = {"01.02.2020", yesterday, yesterday, today};
        for (int i = 0; i < dates.length; i++) {
            DM_VideoItem video = new DM_VideoItem();
            video.nid = "" + i;
            video.title = "T" + i;
            video.type = "Reportage";
            video.content = "C";
            video.thumbnail = "images/x.png";
            saved.add(new ArrayList<>(Arrays.asList(dates[i], video)));
        }
        start();
        // The file is written after start() because openFileOutput needs the activity, and before
        // tab 2 is selected and read.
        try (ObjectOutputStream out = new ObjectOutputStream(activity.openFileOutput("shk_favorites", 0))) {
            out.writeObject(saved);
        }
        RecyclerView list = tab(2, FavoritesViewFragment.class).getView().findViewById(R.id.recycler_view);
        String[] expected = {"Heute T3", "Gestern T2", "T1", "01.02.2020 T0"};
        for (int i = 0; i < expected.length; i++) {
            View row = cell(list, i);
            TextView header = row.findViewById(R.id.header);
            // A row with no header view gets an empty prefix, so "T1" alone means it sits under
            // the header of the row above.
            assertEquals(expected[i], (header == null ? "" : header.getText() + " ") + text(row, R.id.title));
        }
    }

    /**
     * readObject returns Object, so the cast to the nested list type is unchecked.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<ArrayList<Object>> favourites() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(activity.openFileInput("shk_favorites"))) {
            return (ArrayList<ArrayList<Object>>) in.readObject();
        }
    }
}
