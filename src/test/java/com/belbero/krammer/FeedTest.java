/*
 * Tests of the news feed opened from dashboard tile 6: rendering entries, loading a detail in a
 * way chosen by its type, routing links tapped in the detail's WebView, and paging the list. setUp
 * grants fine location and routes the dashboard. openFeed routes page 0 and opens the feed.
 * openEntry then taps a row and returns the detail's WebView, which the tests inspect through its
 * Robolectric shadow. "Nachrichten" entries are fetched as JSON and loaded as HTML data, while
 * "Branchenpost" entries are loaded as a page URL.
 */
package com.belbero.krammer;

import static com.belbero.krammer.Screens.shown;
import static com.belbero.krammer.Screens.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The permission is granted on the application before any activity is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        TestServer.dashboard();
    }

    /** Opens the feed from menu tile 6 with the given first page. */
    private RecyclerView openFeed(String page0) {
        // Page 0 is routed before the activity is set up and the tile tapped, since the feed asks
        // for it when it opens.
        TestServer.route("/api/news?page=0", page0);
        activity = Robolectric.setupActivity(MainActivity.class);
        tapTile(activity, 6);
        return shown(activity, FeedViewFragment.class).recyclerView;
    }

    /** Taps the feed row at position and returns the entry's WebView. */
    private WebView openEntry(String page0, int position) {
        RecyclerView list = openFeed(page0);
        // The row's holder may not be bound yet right after the feed opens, so the test waits for
        // it before clicking.
        TestServer.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shown(activity, FeedItemFragment.class).getView().findViewById(R.id.content);
    }

    /**
     * nid also supplies the day of the date, so nid "5" yields "05.02.2021", the text the first
     * test expects in the title bar.
     */
    private static String entry(String nid, String type) {
        return "{\"nid\":\"" + nid + "\",\"title\":\"T" + nid + "\",\"date\":\"0" + nid + ".02.2021\",\"content\":\"c\",\"type\":\"" + type + "\"}";
    }

    @Test
    public void plainEntryRendersItsContentAndOpensLinksInWebActivity() {
        TestServer.route("/api/news/5", "[{\"nid\":\"5\",\"title\":\"T5\",\"content\":\"<p>Full text</p>\"}]");
        WebView web = openEntry("[" + entry("5", "Nachrichten") + "]", 0);
        // The detail's title bar shows the entry's date, not its title.
        assertEquals("05.02.2021", ((TextView) activity.findViewById(R.id.lblTitle)).getText().toString());
        ShadowWebView shadow = shadowOf(web);
        TestServer.await(() -> shadow.getLastLoadDataWithBaseURL() != null);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("<body><p>Full text</p></body>"));
        // The detail is requested with the _format=json query added to its path.
        assertEquals("/api/news/5?_format=json", TestServer.request("/api/news/5").getPath());

        // Returning true means the WebView does not follow the link itself; instead WebActivity is
        // started with the link as "url" and "push" as "type".
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://link.example/a"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://link.example/a", intent.getStringExtra("url"));
        assertEquals("push", intent.getStringExtra("type"));
    }

    @Test
    public void branchenpostEntryPlaysItsYouTubeLinkAndSwallowsOtherLinks() {
        TestServer.route("/api/branchenpost/7", "<html><body><div class=\"content-youtube\">"
                + "<a href=\"https://www.youtube.com/watch?v=abc\"><img src=\"/images/youtube/abc.jpg\"></a></div>"
                + "<a href=\"https://other.example/\">x</a></body></html>");
        // The row at position 1 is the Branchenpost entry; the Nachrichten entry in front of it
        // checks that the choice depends on type, not position.
        WebView web = openEntry("[" + entry("5", "Nachrichten") + "," + entry("7", "Branchenpost") + "]", 1);
        ShadowWebView shadow = shadowOf(web);
        TestServer.await(() -> shadow.getLastLoadedUrl() != null);
        String page = TestServer.url("api/branchenpost/7");
        // The page is loaded by URL with "#" appended, and no JSON detail request is made for it.
        assertEquals(page + "#", shadow.getLastLoadedUrl());
        assertNull(TestServer.request("/api/news/7"));

        WebViewClient client = shadow.getWebViewClient();
        // The page's own URL may load (false). Other links are swallowed without starting
        // anything. A watch link opens VideoActivity with its v parameter "abc".
        assertFalse(client.shouldOverrideUrlLoading(web, page));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.youtube.com/watch?v=abc"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("abc", intent.getStringExtra("YOUTUBE"));
    }

    @Test
    public void branchenpostEntryWithoutVideoStillLoadsItsPage() {
        TestServer.route("/api/branchenpost/8", "<html><body><p>Text</p><a href=\"https://other.example/\">x</a></body></html>");
        WebView web = openEntry("[" + entry("8", "Branchenpost") + "]", 0);
        ShadowWebView shadow = shadowOf(web);
        TestServer.await(() -> shadow.getLastLoadedUrl() != null);
        assertEquals(TestServer.url("api/branchenpost/8") + "#", shadow.getLastLoadedUrl());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/"));
    }

    /** A full first page of ten entries. */
    private static String page0() {
        StringBuilder page0 = new StringBuilder("[");
        // The page holds ten entries with nids "10" to "19", so the list treats it as full and
        // goes on to ask for page 1.
        for (int i = 0; i < 10; i++) page0.append(i > 0 ? "," : "").append(entry("1" + i, "Nachrichten"));
        return page0 + "]";
    }

    @Test
    public void failedPageIsAskedForAgainOnTheNextScrollAndStopsTheIndicator() {
        // Page 1 fails at first and shows the no_connection_info toast; once it is routed to
        // succeed, scrolling to the last row asks again and the list grows to 11.
        TestServer.route("/api/news?page=1", 500);
        RecyclerView list = openFeed(page0());
        TestServer.await(() -> activity.getString(R.string.no_connection_info).equals(ShadowToast.getTextOfLatestToast()));
        TestServer.route("/api/news?page=1", "[" + entry("9", "Nachrichten") + "]");
        list.scrollToPosition(9);
        TestServer.await(() -> list.getAdapter().getItemCount() == 11);

        // A fresh activity whose page 0 fails must leave the loading indicator INVISIBLE rather
        // than spinning.
        TestServer.route("/api/news?page=0", 500);
        activity = Robolectric.setupActivity(MainActivity.class);
        tapTile(activity, 6);
        View indicator = shown(activity, FeedViewFragment.class).getView().findViewById(R.id.activityIndicator);
        TestServer.await(() -> indicator.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void listRequestsFurtherPagesUntilAnEmptyOne() throws InterruptedException {
        TestServer.route("/api/news?page=1", "[" + entry("9", "Nachrichten") + "]");
        // An empty page 2 marks the end of the feed.
        TestServer.route("/api/news?page=2", "[]");
        RecyclerView list = openFeed(page0());
        TestServer.await(() -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(10);
        TestServer.await(() -> list.findViewHolderForAdapterPosition(10) != null);
        TextView row = list.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.title);
        assertEquals("T9", row.getText().toString());
        TestServer.await(() -> TestServer.request("/api/news?page=2") != null);
        list.scrollToPosition(0);
        TestServer.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        // After page 2 came back empty, scrolling back and waiting 300 ms must produce no request
        // for page 3.
        Thread.sleep(300);
        assertNull(TestServer.request("/api/news?page=3"));
    }
}
