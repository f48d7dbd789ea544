/*
 * Drives the company lists through MainActivity against routes set on TestServer: hotlines from
 * menu tile 7, and partners and organisations from pager page 3. Each test opens a list and waits
 * until the adapter holds the expected count and the last row is bound. It then clicks rows and
 * checks the WebActivity intents or the detail fragment they open. ALPHA is reused with its title
 * or logo path swapped to make further entries. Delayed routes check that lists switched while
 * loading still fill, and that each row keeps its own logo.
 */
package com.belbero.krammer;

import static com.belbero.krammer.Screens.find;
import static com.belbero.krammer.Screens.logoAfter;
import static com.belbero.krammer.Screens.row;
import static com.belbero.krammer.Screens.shown;
import static com.belbero.krammer.Screens.tapTile;
import static com.belbero.krammer.Screens.toggleTwice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompanyTest {

    /**
     * One hotline entry. Its address and info carry HTML that the detail screen must show as plain
     * text, and its link is empty.
     */
    private static final String ALPHA = "{\"title\":\"Alpha\",\"svg\":\"logos/a.svg\",\"address\":\"Street 1<br />Town\","
            + "\"info\":\"Call <a href='tel:123'>123</a>\",\"website\":\"https://a.example\",\"mobile\":\"https://m.a.example\",\"link\":\"\"}";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        TestServer.dashboard();
        // Serves the logo that ALPHA's svg path points to.
        TestServer.route("/logos/a.svg", "<svg id=\"a\"></svg>");
    }

    /** Taps menu tile 7 and returns the hotline list once it holds count rows. */
    private RecyclerView openHotlines(int count) {
        activity = Robolectric.setupActivity(MainActivity.class);
        tapTile(activity, 7);
        return list(HotlineViewFragment.class, count);
    }

    private RecyclerView list(Class<? extends Fragment> type, int count) {
        // Waiting for row count-1 as well as the count ensures every row view is bound before a
        // test reads or clicks one.
        RecyclerView list = shown(activity, type).getView().findViewById(R.id.recycler_view);
        TestServer.await(() -> list.getAdapter().getItemCount() == count && row(list, count - 1) != null);
        return list;
    }

    private Intent started(String url, String type) {
        // Each call takes the next started activity, so calls must come in the order the clicks
        // happened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(type, intent.getStringExtra("type"));
        return intent;
    }

    private static String svgPage(View view) {
        // A logo is shown by loading a page into the row's WebView. This waits for that load and
        // returns its HTML.
        TestServer.await(() -> shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null);
        return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void hotlinesPrependThePortalAndOpenTheDetailScreen() {
        TestServer.route("/api/hotlines", "[" + ALPHA + "]");
        // One server entry gives two rows, because the list puts a portal row in front of the
        // server's entries.
        RecyclerView list = openHotlines(2);
        // The portal row's page carries its own Schulungen text, while row 1 embeds the SVG
        // fetched from ALPHA's logo path.
        assertTrue(svgPage(row(list, 0).findViewById(R.id.svgView)).contains(">Schulungen</text>"));
        assertTrue(svgPage(row(list, 1).findViewById(R.id.svgView)).contains("<svg id=\"a\"></svg>"));
        // Every request made so far must fall under one of these four path prefixes.
        for (RecordedRequest request : TestServer.requests) {
            assertTrue(request.getPath(), request.getPath().matches("/(api|images|logos|pnsm)/.*"));
        }

        row(list, 0).performClick();
        assertEquals("Weiterbildungsportal", started("https://weiterbildung.example", "hotlines").getStringExtra("title"));

        row(list, 1).performClick();
        View detail = shown(activity, HotlineItemFragment.class).getView();
        assertEquals("Alpha", ((TextView) activity.findViewById(R.id.lblTitle)).getText().toString());
        // The br tag in the address becomes a line break, and the anchor in info is reduced to its
        // text.
        assertEquals("Street 1\nTown", ((TextView) detail.findViewById(R.id.address)).getText().toString());
        assertEquals("Call 123", ((TextView) detail.findViewById(R.id.info)).getText().toString());
        assertTrue(svgPage(detail.findViewById(R.id.svgView)).contains("<svg id=\"a\"></svg>"));

        detail.findViewById(R.id.website_link).performClick();
        started("https://a.example", "partner");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.mobile_link).getVisibility());
        detail.findViewById(R.id.mobile_link).performClick();
        started("https://m.a.example", "partner");
        detail.findViewById(R.id.show_route).performClick();
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The route intent holds the address in a map query, with its line-break markup turned
        // into " /" and no URL encoding.
        assertEquals("http://maps.google.co.in/maps?q=Street 1 /Town", route.getDataString());
    }

    @Test
    public void hotlineListShowsLetterHeadersAndSearchFiltersByTitle() {
        TestServer.route("/api/hotlines", "[" + ALPHA + "," + ALPHA.replace("Alpha", "anton") + "," + ALPHA.replace("Alpha", "Beta") + "]");
        openHotlines(4);
        // Switching the view builds the other list layout, so the list is looked up again and
        // awaited with the same four rows.
        activity.findViewById(R.id.button_changeView).performClick();
        RecyclerView list = list(HotlineViewFragment.class, 4);
        // A row gets a header when the first letter of its title, ignoring case, differs from the
        // row before. So anton, which follows Alpha, has no header view and reads as null.
        String[] headers = {"W", "A", null, "B"};
        String[] titles = {"Weiterbildungsportal", "Alpha", "anton", "Beta"};
        for (int i = 0; i < 4; i++) {
            TextView header = row(list, i).findViewById(R.id.header);
            assertEquals(headers[i], header == null ? null : header.getText().toString());
            assertEquals(titles[i], ((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
        }

        activity.findViewById(R.id.button_search).performClick();
        EditText search = activity.findViewById(R.id.search_field);
        assertEquals(View.VISIBLE, search.getVisibility());
        // AN matches only anton. The filter ignores case, and the portal row drops out too because
        // its title holds no "an".
        search.setText("AN");
        TestServer.await(() -> list.getAdapter().getItemCount() == 1 && row(list, 0) != null);
        assertEquals("anton", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
        // Clearing the field restores all four rows at once, without any wait.
        search.setText("");
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void partnersAndOrganisationsOpenTheirLinks() {
        TestServer.route("/api/partner", "[{\"title\":\"P\",\"svg\":\"logos/a.svg\",\"link\":\"https://p.example\"}]");
        TestServer.route("/api/organisationen", "[{\"title\":\"O\",\"svg\":\"logos/a.svg\",\"link\":\"https://o.example\"}]");
        activity = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3);
        // The partner and organisation entries appear only after the switch to page 3, hence the
        // wait.
        TestServer.await(() -> activity.findViewById(R.id.click_partner) != null);

        activity.findViewById(R.id.click_partner).performClick();
        row(list(PartnerViewFragment.class, 1), 0).performClick();
        assertEquals("P", started("https://p.example", "partner").getStringExtra("title"));

        // Back pops the partner list, and the wait ensures it is gone before the organisation
        // entry is clicked.
        activity.onBackPressed();
        TestServer.await(() -> find(activity.getSupportFragmentManager(), PartnerViewFragment.class) == null);
        activity.findViewById(R.id.click_organization).performClick();
        row(list(OrganisationViewFragment.class, 1), 0).performClick();
        started("https://o.example", "partner");
        // The organisation list is fetched with the _format=json query.
        assertNotNull(TestServer.request("/api/organisationen?_format=json"));
    }

    @Test
    public void hotlineLoadFailureStopsTheSpinner() {
        // A 500 answer makes the hotline load fail. The screen must then show a toast and hide its
        // spinner.
        TestServer.route("/api/hotlines", 500);
        activity = Robolectric.setupActivity(MainActivity.class);
        tapTile(activity, 7);
        View spinner = shown(activity, HotlineViewFragment.class).getView().findViewById(R.id.activityIndicator);
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
    }

    /** Alpha's logo comes late, Beta's at once. */
    private static String alphaAndBeta() {
        // Alpha's logo answer is held back 500 ms, so it arrives after Beta's. Beta reuses ALPHA
        // with both its title and its logo path swapped.
        TestServer.route("/logos/a.svg", "<svg id=\"a\"></svg>").setBodyDelay(500, TimeUnit.MILLISECONDS);
        TestServer.route("/logos/b.svg", "<svg id=\"b\"></svg>");
        return "[" + ALPHA + "," + ALPHA.replace("Alpha", "Beta").replace("logos/a", "logos/b") + "]";
    }

    @Test
    public void hotlineViewsFillWhenToggledDuringTheLoadAndRowsKeepTheirOwnLogo() {
        // The list answer is held back 300 ms so that toggleTwice runs while it loads. The 3 rows
        // are the portal row plus Alpha and Beta.
        TestServer.route("/api/hotlines", alphaAndBeta()).setBodyDelay(300, TimeUnit.MILLISECONDS);
        activity = Robolectric.setupActivity(MainActivity.class);
        tapTile(activity, 7);
        RecyclerView list = toggleTwice(activity, HotlineViewFragment.class, 3);
        // The logo that logoAfter reports for these titles must be Beta's own SVG, even though
        // Alpha's arrives later.
        assertEquals("<svg id=\"b\"></svg>", logoAfter(activity, list, "Alpha", "Beta"));
    }

    @Test
    public void organisationAndPartnerViewsFillWhenToggledDuringTheLoadAndRowsKeepTheirOwnLogo() {
        // Organisations get one entry and no portal row, so that list expects 1. Partners get
        // Alpha and Beta, so that list expects 2.
        TestServer.route("/api/organisationen", "[" + ALPHA + "]").setBodyDelay(300, TimeUnit.MILLISECONDS);
        TestServer.route("/api/partner", alphaAndBeta()).setBodyDelay(300, TimeUnit.MILLISECONDS);
        activity = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3);
        TestServer.await(() -> activity.findViewById(R.id.click_organization) != null);
        activity.findViewById(R.id.click_organization).performClick();
        toggleTwice(activity, OrganisationViewFragment.class, 1);

        activity.onBackPressed();
        TestServer.await(() -> find(activity.getSupportFragmentManager(), OrganisationViewFragment.class) == null);
        activity.findViewById(R.id.click_partner).performClick();
        RecyclerView list = toggleTwice(activity, PartnerViewFragment.class, 2);
        assertEquals("<svg id=\"b\"></svg>", logoAfter(activity, list, "Alpha", "Beta"));
    }
}
