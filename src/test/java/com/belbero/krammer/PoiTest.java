/*
 * Tests the places finder that LocationTest.open reaches from tile 8. After an address is
 * geocoded, the finder asks the nearby-search endpoint for one category around that centre and
 * lists each place's name, vicinity, distance and opening badge. It follows next_page_token for
 * more rows and opens a directions chooser on tap. It must drop answers that arrive after the
 * category changed or the screen closed. located performs the shared setup, and places() reads
 * TestServer.requests, so the tests can check the order and queries of the places requests.
 */
package com.belbero.krammer;

import static com.belbero.krammer.TestServer.await;
import static com.belbero.krammer.LocationTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Tall enough to show three rows below the map.
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class PoiTest {

    /**
     * Path prefix of every nearby-search request on TestServer; the full paths add location,
     * radius, type, key and an optional page token as query.
     */
    private static final String PLACES = "/maps/maps/api/place/nearbysearch/json";

    /** Paths of the places requests so far. */
    private static List<String> places() {
        List<String> paths = new ArrayList<>();
        // Geocode and dashboard requests are skipped, so index 0 is the first places request.
        for (RecordedRequest r : TestServer.requests) if (r.getPath().startsWith(PLACES)) paths.add(r.getPath());
        return paths;
    }

    /**
     * A null open omits opening_hours entirely, which is the case where the row must hide its
     * badge; the longitude is always 11.5.
     */
    private static String place(String name, double lat, String open) {
        return "{\"name\":\"" + name + "\",\"vicinity\":\"Weg 1\",\"geometry\":{\"location\":{\"lat\":" + lat + ",\"lng\":11.5}}"
                + (open == null ? "" : ",\"opening_hours\":{\"open_now\":" + open + "}") + "}";
    }

    private static String page(String token) {
        // One page holds three places: open, closed and without hours; next_page_token is added
        // only when a token is given.
        return "{\"results\":[" + place("Imbiss", 48.2, "true") + "," + place("Grill", 48.1, "false") + ","
                + place("Kiosk", 48.1, null) + "]" + (token == null ? "" : ",\"next_page_token\":\"" + token + "\"") + "}";
    }

    /** The finder around the searched address, listing its first page. */
    private static View located(MainActivity a) throws Exception {
        // The first page answers with token T2, so the finder has a next page to ask for.
        TestServer.route(PLACES, page("T2"));
        // The next page is the last: it has no token, so paging stops there.
        TestServer.route(PLACES + "?location=48.1,11.5&radius=5000&type=meal_takeaway&key=YOUR_GOOGLE_API_KEY&pagetoken", page(null));
        Fragment finder = LocationTest.open(a, 8);
        // Taps before a centre is known are ignored.
        finder.getView().findViewById(R.id.btn_bakery).performClick();
        TestServer.route("/maps/maps/api/geocode/json", LocationTest.FOUND);
        LocationTest.search(finder, "Haupt str 1");
        RecyclerView list = finder.getView().findViewById(R.id.recycler_view);
        // Three children means the first page is bound and the finder has a centre.
        await(() -> list.getChildCount() == 3);
        return finder.getView();
    }

    @Test
    public void categoriesLoadNearbyPlacesAndTheNextPageFollowsTheToken() throws Exception {
        View screen = located(LocationTest.start());
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The first request uses the default category meal_takeaway around 48.1,11.5 and carries
        // no page token.
        assertEquals(PLACES + "?location=48.1,11.5&radius=5000&type=meal_takeaway&key=YOUR_GOOGLE_API_KEY&_format=json", places().get(0));
        View row = list.getChildAt(0);
        assertEquals("Imbiss", text(row, R.id.content));
        assertEquals("Weg 1", text(row, R.id.vicinity));
        // Imbiss lies at latitude 48.2 and the centre at 48.1 with the same longitude; 0.1 degrees
        // of latitude is about 11.1 km, shown with a decimal comma.
        assertEquals("11,1 km", text(row, R.id.distance));
        assertEquals("Geöffnet", text(row, R.id.open_now));
        assertEquals("Geschlossen", text(list.getChildAt(1), R.id.open_now));
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.open_now).getVisibility());

        // The next page is asked for only once main-looper time passes, so the clock is advanced
        // two seconds; the token-less second page then adds three rows, giving six.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(PLACES + "?location=48.1,11.5&radius=5000&type=meal_takeaway&key=YOUR_GOOGLE_API_KEY&pagetoken=T2&_format=json", places().get(1));

        // Without a token, each category reload stops after one page of three rows.
        TestServer.route(PLACES, page(null));
        String[] types = {"bakery", "restaurant", "meal_takeaway"};
        int[] buttons = {R.id.btn_bakery, R.id.btn_restaurant, R.id.btn_takeaway};
        for (int i = 0; i < types.length; i++) {
            // Clearing the recorded requests makes index 0 this tap's request; the last category
            // repeats the default, which shows that re-tapping it reloads too.
            TestServer.requests.clear();
            screen.findViewById(buttons[i]).performClick();
            await(() -> list.getAdapter().getItemCount() == 3);
            assertEquals(PLACES + "?location=48.1,11.5&radius=5000&type=" + types[i] + "&key=YOUR_GOOGLE_API_KEY&_format=json", places().get(0));
        }
    }

    @Test
    public void rowAndBadgeOpenDirectionsInAChooser() throws Exception {
        MainActivity a = LocationTest.start();
        View row = ((RecyclerView) located(a).findViewById(R.id.recycler_view)).getChildAt(0);
        // Both the row body and its opening badge must open the same chooser.
        for (int id : new int[]{R.id.fragment_main, R.id.open_now}) {
            row.findViewById(id).performClick();
            Intent chooser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Imbiss\nWeg 1", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
            Intent directions = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, directions.getAction());
            // saddr is the search centre and daddr is the place's own coordinates (Imbiss at
            // 48.2,11.5).
            assertEquals("http://maps.google.com/maps?f=d&hl=en&saddr=48.1,11.5&daddr=48.2,11.5", directions.getDataString());
        }
    }

    @Test
    public void rowsWithoutHoursShowNoBadgeWhenReused() throws Exception {
        View screen = located(LocationTest.start());
        // Eight more rows without hours make 11 in all, enough to scroll so that the rows that
        // showed the open and closed badges are recycled for hour-less places.
        StringBuilder kiosks = new StringBuilder("{\"results\":[");
        for (int i = 0; i < 8; i++) kiosks.append(i > 0 ? "," : "").append(place("Kiosk", 48.1, null));
        TestServer.route(PLACES + "?location=48.1,11.5&radius=5000&type=meal_takeaway&key=YOUR_GOOGLE_API_KEY&pagetoken", kiosks + "]}");
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> list.getAdapter().getItemCount() == 11);
        // Thirty steps of 40 px each; after every step, each visible row past position 2 must have
        // its badge hidden, whatever view it reuses.
        for (int i = 0; i < 30; i++) {
            list.scrollBy(0, 40);
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                if (list.getChildAdapterPosition(row) > 2) assertEquals(View.GONE, row.findViewById(R.id.open_now).getVisibility());
            }
        }
    }

    @Test
    public void aNewCategoryOrLeavingDropsTheAnswersStillOnTheirWay() throws Exception {
        MainActivity a = LocationTest.start();
        TestServer.route(PLACES, page(null));
        // Only the default category's first request is held back for a second, and its late answer
        // would offer token T2; the bakery request is answered at once.
        TestServer.route(PLACES + "?location=48.1,11.5&radius=5000&type=meal_takeaway", page("T2")).setBodyDelay(1000, TimeUnit.MILLISECONDS);
        Fragment finder = LocationTest.open(a, 8);
        TestServer.route("/maps/maps/api/geocode/json", LocationTest.FOUND);
        LocationTest.search(finder, "Haupt str 1");
        await(() -> places().size() == 1);
        finder.getView().findViewById(R.id.btn_bakery).performClick();
        RecyclerView list = finder.getView().findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 3);
        // Sleeping past the delay lets the stale answer arrive. The list still holding three rows
        // after two requests shows it was neither shown nor used to page with T2.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(2, places().size());

        List<Throwable> crashes = new ArrayList<>();
        // Errors that RxJava cannot deliver would go to its global handler; collecting them shows
        // whether the late geocode answer caused any.
        RxJavaPlugins.setErrorHandler(crashes::add);
        // The empty geocode answer is delayed past the back press, so it arrives after the finder
        // has closed.
        TestServer.route("/maps/maps/api/geocode/json", "{\"results\":[]}").setBodyDelay(500, TimeUnit.MILLISECONDS);
        LocationTest.search(finder, "nowhere");
        a.onBackPressed();
        Thread.sleep(700);
        await(() -> LocationTest.top(a) == null);
        RxJavaPlugins.reset();
        assertEquals("[]", crashes.toString());
    }
}
