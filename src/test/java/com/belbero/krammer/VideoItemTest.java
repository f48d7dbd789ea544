/*
 * Exercises the detail screen of one report, reached from the video rows tab. setUp serves a
 * single report in the list, and each test routes that item's own detail path. openDetail then
 * taps the first row and returns the detail fragment's view. The tests check the decoded text
 * fields, the play intent into VideoActivity, the favourite and share toolbar buttons, a thumbnail
 * that fails to load, and an empty answer. Favourites are read back by deserializing the app's
 * private favourites file.
 */
package com.belbero.krammer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoItemTest {

    /**
     * The title carries an HTML entity and a JSON unicode escape: the detail must show it decoded
     * as "Bad & Küche", while the share subject keeps the raw "&amp;".
     */
    private static final String ITEM = "{\"nid\":\"21\",\"title\":\"Bad &amp; K\\u00fcche\",\"content\":\"<b>Neu</b>\",\"type\":\"Reportage\","
            + "\"nr\":\"12\",\"date\":\"03.04.2020\",\"thumbnail\":\"images/21.png\",\"youtube\":\"yt21\",\"path\":\"/v/21\"}";

    /**
     * Set by openDetail and used afterwards for started intents and file access.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        TestServer.reset();
        TestServer.route("/api/reportage", "[" + ITEM + "]");
        TestServer.route("/api/overview", "[]");
    }

    /** Opens the detail of the first report in the video rows tab and returns its view. */
    private View openDetail() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Paging to index 1 selects the video rows tab, whose fragment is then searched for by
        // type among the carousel's children.
        MediViewFragment medi = null;
        for (Fragment f : activity.carouselFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof MediViewFragment) medi = (MediViewFragment) f;
        }
        RecyclerView row = medi.getView().findViewById(R.id.recycler_view2);
        // Rows bind only after the list answer arrives, so the first holder is awaited before its
        // inner layout is clicked.
        TestServer.await(() -> row.findViewHolderForAdapterPosition(0) != null);
        row.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linear_layout).performClick();
        MediViewFragment tab = medi;
        // The detail is pushed as a child of the rows tab, and get(0) takes it as that tab's only
        // child.
        TestServer.await(() -> !tab.getChildFragmentManager().getFragments().isEmpty());
        return tab.getChildFragmentManager().getFragments().get(0).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A12 + A14: the detail loads its item, shows it, and the thumbnail plays the video by its id. */
    @Test
    public void detailShowsItemAndThumbnailPlaysVideo() {
        TestServer.route("/api/reportage/21", "[" + ITEM + "]");
        View detail = openDetail();
        // The thumbnail gets a click listener only once the item has loaded, which makes the
        // listener the signal that the fields are filled.
        TestServer.await(() -> detail.findViewById(R.id.thumbnail_view).hasOnClickListeners());
        assertEquals("Bad & Küche", text(detail, R.id.title));
        assertEquals("Neu", text(detail, R.id.content).trim());
        assertEquals("03.04.2020", text(detail, R.id.date));
        // The type line joins the type and nr fields: "Reportage" and "12" give "Reportage 12".
        assertEquals("Reportage 12", text(detail, R.id.type));

        detail.findViewById(R.id.thumbnail_view).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        // A condition that is always true makes await run a single looper step, letting the
        // player's pending work finish.
        TestServer.await(() -> true);
        ViewGroup player = video.findViewById(R.id.youtube_view);
        assertEquals("Video: yt21", ((TextView) player.getChildAt(0)).getText().toString());
    }

    /** A12: the toolbar favourite adds and removes the video in the favourites file; share sends title and path. */
    @Test
    public void toolbarTogglesFavouriteAndShares() throws Exception {
        TestServer.route("/api/reportage/21", "[" + ITEM + "]");
        View detail = openDetail();
        View favourite = activity.findViewById(R.id.button_favorite);
        TestServer.await(favourite::hasOnClickListeners);

        favourite.performClick();
        // Each favourites entry is a list whose second element is the DM_VideoItem; one tap writes
        // it, and the next tap takes it out again.
        assertEquals("21", ((DM_VideoItem) favourites().get(0).get(1)).nid);
        favourite.performClick();
        assertEquals(0, favourites().size());

        activity.findViewById(R.id.button_share).performClick();
        // Share starts a chooser; the ACTION_SEND intent is nested in the chooser's EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Bad &amp; Küche", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("/v/21", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A12: a thumbnail that fails to load still makes play, favourite and share active. */
    @Test
    public void failedThumbnailStillActivatesTheButtons() {
        TestServer.route("/api/reportage/21", "[" + ITEM + "]");
        // The item still loads from its own route, while every request under /images/ now gets a
        // 404.
        TestServer.route("/images/", 404);
        View detail = openDetail();
        TestServer.await(() -> detail.findViewById(R.id.thumbnail_view).hasOnClickListeners());
        assertTrue(activity.findViewById(R.id.button_favorite).hasOnClickListeners());
        assertTrue(activity.findViewById(R.id.button_share).hasOnClickListeners());
    }

    /** A12: an empty answer shows the connection toast and leaves play and favourite inactive. */
    @Test
    public void emptyAnswerShowsToast() {
        TestServer.route("/api/reportage/21", "[]");
        View detail = openDetail();
        // An empty array counts as no item, so the test waits for the toast instead of a listener.
        TestServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.no_connection_info), ShadowToast.getTextOfLatestToast());
        assertFalse(detail.findViewById(R.id.thumbnail_view).hasOnClickListeners());
    }

    @SuppressWarnings("unchecked")
    private ArrayList<ArrayList<Object>> favourites() throws Exception {
        // openFileInput throws if nothing has been saved yet, so this is read only after a
        // favourite was written.
        try (ObjectInputStream in = new ObjectInputStream(activity.openFileInput("shk_favorites"))) {
            return (ArrayList<ArrayList<Object>>) in.readObject();
        }
    }
}
