/*
 * Tests of the locations screen opened from dashboard tile 5: geocoding a typed address, listing
 * nearby locations page by page, loading each row's SVG image, filtering by type and opening a
 * detail. The map is a GoogleMap built on proxies that answer every call with a default value,
 * handed to the screen through onMapReady. top() finds whichever screen is pushed on tab 0.
 * Geocode and location endpoints are routed per test. FOUND resolves to lat 48.1 and lng 11.5,
 * which are exactly the coordinates in the AROUND path prefix.
 */
package com.belbero.krammer;

import static com.belbero.krammer.Screens.tapTile;
import static com.belbero.krammer.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * FOUND holds a single geocode result; its formatted address replaces the typed text, and its
     * coordinates feed the location request.
     */
    static final String FOUND = "{\"results\":[{\"formatted_address\":\"Hauptstr. 1, Ort\",\"geometry\":{\"location\":{\"lat\":48.1,\"lng\":11.5}}}]}";
    private static final String AROUND = "/api/standorte?lat=48.1&lng=11.5&page=";

    /**
     * LIST holds one location used by the tests below. "&amp;" is expected back as "&", dist "2.5"
     * as "2,5 km", zip "1234" as "01234", and type codes 880,1223 as "Abhollager,Zentrale".
     */
    private static final String LIST = "[{\"dist\":\"2.5\",\"title\":\"Lager &amp; Hof\",\"type\":\"880,1223\",\"str\":\"Weg 1\",\"zip\":\"1234\","
            + "\"city\":\"Ort\",\"tel\":\"0123\",\"fax\":\"0456\",\"lat\":\"48.2\",\"lng\":\"11.6\",\"svg\":\"<svg/>\"}]";

    /** The dashboard. */
    static MainActivity start() throws Exception {
        TestServer.dashboard();
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Play services' part: a map whose calls all do nothing. */
    static GoogleMap map() throws Exception {
        // Each public method of the two factories that takes exactly one interface argument is
        // called with an inert proxy of that interface, so the factories' static methods can be
        // used without the real library backing them.
        for (Class<?> factory : new Class<?>[]{BitmapDescriptorFactory.class, CameraUpdateFactory.class}) {
            for (Method init : factory.getMethods()) {
                Class<?>[] types = init.getParameterTypes();
                if (types.length == 1 && types[0].isInterface()) init.invoke(null, inert(types[0]));
            }
        }
        return new GoogleMap((IGoogleMapDelegate) inert(IGoogleMapDelegate.class));
    }

    private static Object inert(Class<?> type) {
        // An interface return type gets another inert proxy, so chained calls keep working. A
        // non-void primitive gets its zero value, read from a fresh one-element array (0, false).
        // Void, object and array returns get null.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            return r.isInterface() ? inert(r) : r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
    }

    /** The screen on top of tab 0, or null on the dashboard. */
    static Fragment top(MainActivity a) {
        // The tag is the one a pager adapter gives the fragment at position 0; a screen pushed on
        // that tab sits in its fragment_main container.
        Fragment tab = a.carouselFragment.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        return tab.getChildFragmentManager().findFragmentById(R.id.fragment_main);
    }

    /** Taps a dashboard tile and hands its screen the map, as Play services would. */
    static Fragment open(MainActivity a, int tile) throws Exception {
        tapTile(a, tile);
        // The test waits until the pushed screen exists and has a view before handing it the map.
        await(() -> top(a) != null && top(a).getView() != null);
        ((OnMapReadyCallback) top(a)).onMapReady(map());
        return top(a);
    }

    static void search(Fragment screen, String address) {
        EditText field = screen.getView().findViewById(R.id.search_text);
        field.setText(address);
        // Firing the search action imitates pressing the keyboard's search key after typing.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Locations around the searched address, listed. */
    private static RecyclerView located(MainActivity a) throws Exception {
        // Page 0 of the list around FOUND's coordinates is routed before the screen opens.
        TestServer.route(AROUND + "0", LIST);
        Fragment screen = open(a, 5);
        TestServer.route("/maps/maps/api/geocode/json", FOUND);
        search(screen, "Haupt str 1");
        RecyclerView list = screen.getView().findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() == 1);
        return list;
    }

    @Test
    public void addressSearchCentresTheListAndNoMatchWarns() throws Exception {
        MainActivity a = start();
        TestServer.route(AROUND + "0", LIST);
        Fragment screen = open(a, 5);
        // Without the location permission only a search gives a centre.
        assertEquals(a.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        // An empty result set must warn with wrong_address_input and never ask for locations.
        TestServer.route("/maps/maps/api/geocode/json", "{\"results\":[]}");
        search(screen, "nowhere");
        await(() -> a.getString(R.string.wrong_address_input).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(TestServer.request(AROUND + "0"));

        TestServer.route("/maps/maps/api/geocode/json", FOUND);
        search(screen, "Haupt str 1");
        RecyclerView list = screen.getView().findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() == 1);
        // The typed address is sent form-encoded, with "+" for each space.
        assertEquals("/maps/maps/api/geocode/json?address=Haupt+str+1&key=YOUR_GOOGLE_API_KEY&_format=json",
                TestServer.request("/maps/maps/api/geocode/json?address=H").getPath());
        // After a match, the search field shows the geocoder's formatted address instead of the
        // typed text.
        assertEquals("Hauptstr. 1, Ort", text(screen.getView(), R.id.search_text));
        View row = list.getChildAt(0);
        assertEquals("2,5 km", text(row, R.id.distance));
        assertEquals("Lager & Hof", text(row, R.id.title));
        assertEquals("Weg 1, 01234 Ort", text(row, R.id.vicinity));
        // The next page follows once a page arrived with items.
        await(() -> TestServer.request(AROUND + "1&items_per_page=10") != null);
    }

    @Test
    public void failedSearchWarnsAndFailedImageStopsItsSpinner() throws Exception {
        MainActivity a = start();
        TestServer.route(AROUND + "0", LIST.replace("<svg/>", "images/broken.svg"));
        // The one row points at a broken image whose load fails with 500; the first search also
        // fails with 500 and must show no_connection_info.
        TestServer.route("/images/broken", 500);
        Fragment screen = open(a, 5);
        TestServer.route("/maps/maps/api/geocode/json", 500);
        search(screen, "Haupt str 1");
        await(() -> a.getString(R.string.no_connection_info).equals(ShadowToast.getTextOfLatestToast()));

        TestServer.route("/maps/maps/api/geocode/json", FOUND);
        search(screen, "Haupt str 1");
        RecyclerView list = screen.getView().findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() == 1);
        View spinner = list.getChildAt(0).findViewById(R.id.activityIndicator);
        // Even though the image failed, the row's spinner must end INVISIBLE.
        await(() -> spinner.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void reusedRowShowsItsOwnImageNotALateOne() throws Exception {
        StringBuilder rows = new StringBuilder("[");
        // append with bounds copies LIST without its brackets, giving ten copies of the one
        // location; replaceFirst then points only the first row at the slow image.
        for (int i = 0; i < 10; i++) rows.append(i > 0 ? "," : "").append(LIST, 1, LIST.length() - 1);
        MainActivity a = start();
        // The slow image arrives 1.5 s after it is requested.
        TestServer.route("/images/slow", "<svg id=slow/>").setBodyDelay(1500, TimeUnit.MILLISECONDS);
        TestServer.route(AROUND + "0", rows.append("]").toString().replaceFirst("<svg/>", "images/slow.svg"));
        Fragment screen = open(a, 5);
        TestServer.route("/maps/maps/api/geocode/json", FOUND);
        search(screen, "Haupt str 1");
        RecyclerView list = screen.getView().findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() > 0 && list.getAdapter().getItemCount() == 10);
        View first = list.getChildAt(0);
        // The list scrolls in 50-pixel steps, at most 40 times, until the first row's view is
        // reused for a later position.
        for (int i = 0; i < 40 && list.getChildAdapterPosition(first) <= 0; i++) {
            list.scrollBy(0, 50);
            await(() -> true);
        }
        assertTrue(list.getChildAdapterPosition(first) > 0);
        // Sleeping past the 1500 ms delay lets the slow image arrive; the reused view must still
        // not show it.
        Thread.sleep(1700);
        await(() -> true);
        assertFalse(shadowOf((WebView) first.findViewById(R.id.svgView)).getLastLoadDataWithBaseURL().data.contains("slow"));
    }

    @Test
    public void filterChoiceReloadsWithItsTypeCodeAfterBack() throws Exception {
        MainActivity a = start();
        located(a);
        int[] radios = {R.id.radio_lager, R.id.radio_ausstellung, R.id.radio_niederlassung, R.id.radio_zentrale, R.id.radio_all};
        // Each type code matches the radio with the same index; radio_all adds no type parameter.
        String[] types = {"type=880&", "type=881&", "type=1222&", "type=1223&", ""};
        // checked holds the previous choice, which the filter screen must show when it is
        // reopened.
        int checked = R.id.radio_all;
        for (int i = 0; i < radios.length; i++) {
            a.findViewById(R.id.button_changeView).performClick();
            await(() -> top(a) instanceof LocationFilterFragment && top(a).getView() != null);
            View filter = top(a).getView();
            assertEquals(checked, ((RadioGroup) filter.findViewById(R.id.radio_group)).getCheckedRadioButtonId());
            filter.findViewById(radios[i]).performClick();
            // Clearing the recorded requests lets the await see only the reload caused by going
            // back.
            TestServer.requests.clear();
            a.onBackPressed();
            String path = "/api/standorte?" + types[i] + "lat=48.1&lng=11.5&page=0&items_per_page=10";
            await(() -> TestServer.request(path) != null);
            checked = radios[i];
        }
        // The last choice is radio_all, so the toolbar ends on the standorte_all title.
        assertEquals(a.getString(R.string.standorte_all), text(a.findViewById(R.id.toolbar), R.id.lblTitle));
    }

    @Test
    public void rowOpensTheDetailWithLabelsAndRoute() throws Exception {
        MainActivity a = start();
        located(a).getChildAt(0).performClick();
        await(() -> top(a) instanceof LocationItemFragment && top(a).getView() != null);
        View detail = top(a).getView();
        assertEquals("2,5 km", text(detail, R.id.distance));
        assertEquals("Lager & Hof", text(detail, R.id.title));
        assertEquals("Abhollager,Zentrale", text(detail, R.id.types));
        assertEquals("Weg 1", text(detail, R.id.vicinity));
        assertEquals("01234 Ort", text(detail, R.id.zip));
        assertEquals("0123", text(detail, R.id.tel_nr));
        assertEquals("0456", text(detail, R.id.fax_nr));
        detail.findViewById(R.id.show_route).performClick();
        Intent route = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The route intent's query starts with the street and ends with the city; the middle is
        // not checked.
        assertTrue(route.getDataString().startsWith("http://maps.google.co.in/maps?q=Weg 1,"));
        assertTrue(route.getDataString().endsWith(" Ort"));
    }
}
