/*
 * Tests PushLinkActivity, which fetches /api/push/<id> for the id in its "custom" extra and picks
 * a screen by the link in the aggregator-feed block. Video sections get PushLinkVideoFragment,
 * which fills title, text, type, date and a YouTube thumbnail from the page's HTML; other sections
 * get PushLinkBlogFragment, which loads the push page in a WebView. A failed fetch is retried once
 * and then the activity finishes, and a recreated activity fetches again. shown and last wait on
 * the newest fragment in the support manager.
 */
package com.belbero.krammer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushLinkTest {

    /**
     * Page tail shared by the video tests: a heading, a content body and a YouTube embed for video
     * id vid42.
     */
    private static final String VIDEO = "<h2>Titel</h2><div class=\"content-body\">Text</div>"
            + "<div class=\"content-youtube\"><iframe src=\"https://www.youtube.com/embed/vid42?rel=0\"></iframe></div>";

    @Before
    public void setUp() {
        TestServer.reset();
    }

    private static ActivityController<PushLinkActivity> start(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushLinkActivity.class).putExtra("custom", id);
        return Robolectric.buildActivity(PushLinkActivity.class, intent).setup();
    }

    /** The view of the last fragment the activity added, once that is of the given type. */
    private static View shown(PushLinkActivity activity, Class<? extends Fragment> type) {
        TestServer.await(() -> type.isInstance(last(activity)));
        return last(activity).getView();
    }

    private static Fragment last(PushLinkActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Returns null before any fragment is added, so await keeps polling instead of failing.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void videoLinkShowsTheParsedVideoAndPlaysIt() {
        // The /markt/ link selects the video screen in the markt colour; the footer spans supply
        // the title "Markt", the type "Markt 12" and the date.
        TestServer.route("/api/push/42", "<div class=\"aggregator-feed\"><a href=\"/markt/neu\">x</a></div>"
                + "<div class=\"content-footer\"><span>Markt</span> <span>12</span> <span>01.02.2021</span></div>" + VIDEO);
        PushLinkActivity activity = start("42").get();
        View view = shown(activity, PushLinkVideoFragment.class);
        TestServer.await(() -> view.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        assertEquals("Markt", text(view, R.id.lblTitle));
        assertEquals("Markt 12", text(view, R.id.type));
        assertEquals("01.02.2021", text(view, R.id.date));
        assertEquals("Titel", text(view, R.id.title));
        assertEquals("Text", text(view, R.id.content));
        assertEquals(ContextCompat.getColor(activity, R.color.markt1),
                ((ColorDrawable) view.findViewById(R.id.toolbar).getBackground()).getColor());
        // The thumbnail is fetched as images/vi/<video id>/0.jpg from TestServer.
        assertTrue(TestServer.request("/images/vi/vid42/0.jpg") != null);

        view.findViewById(R.id.thumbnail_view).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // VideoActivity receives the YouTube video id in the "YOUTUBE" extra.
        assertEquals("vid42", intent.getStringExtra("YOUTUBE"));
        view.findViewById(R.id.button_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blogLinkLoadsThePushPageAndPlaysOnlyItsYouTubeLink() {
        TestServer.route("/api/push/43", "<div class=\"aggregator-feed\"><a href=\"/branchenpost/b\">x</a></div>"
                + "<div class=\"content-youtube\"><a href=\"https://youtu.be/b43\"><img src=\"/youtube/b43.jpg\"></a></div>");
        PushLinkActivity activity = start("43").get();
        WebView web = shown(activity, PushLinkBlogFragment.class).findViewById(R.id.content);
        TestServer.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The WebView loads the push page itself, not a copy of its HTML.
        String page = TestServer.url("api/push/43");
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The push page stays in the WebView, while other links are swallowed without starting
        // anything; only the youtu.be link starts the player with its id.
        assertFalse(client.shouldOverrideUrlLoading(web, page));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://youtu.be/b43"));
        assertEquals("b43", shadowOf(activity).getNextStartedActivity().getStringExtra("YOUTUBE"));
        activity.findViewById(R.id.button_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedFetchRetriesOnceThenFinishes() {
        TestServer.route("/api/push/44", 500);
        PushLinkActivity activity = start("44").get();
        TestServer.await(activity::isFinishing);
        // A 500 is fetched twice, the first try and one retry, before the activity finishes.
        assertEquals(2, TestServer.requests.stream().filter(r -> r.getPath().equals("/api/push/44")).count());
    }

    @Test
    public void embedAddressWithoutQueryStillGivesTheVideo() {
        // Without ?rel=0 the embed address ends at the id, which must still yield vid42.
        TestServer.route("/api/push/46", "<div class=\"aggregator-feed\"><a href=\"/montage/v\">x</a></div>" + VIDEO.replace("?rel=0", ""));
        View view = shown(start("46").get(), PushLinkVideoFragment.class);
        TestServer.await(() -> view.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        assertTrue(TestServer.request("/images/vi/vid42/0.jpg") != null);
    }

    @Test
    public void recreatedActivityFetchesTheSamePush() {
        TestServer.route("/api/push/45", "<div class=\"aggregator-feed\"><a href=\"/montage/v\">x</a></div>"
                + "<span class=\"datetime\">03.04.2021</span>" + VIDEO);
        ActivityController<PushLinkActivity> controller = start("45");
        shown(controller.get(), PushLinkVideoFragment.class);
        controller.recreate();
        // The fragment restored with the old activity has no page; the new fetch replaces it.
        TestServer.await(() -> "03.04.2021".equals(text(last(controller.get()).getView(), R.id.date)));
        View view = last(controller.get()).getView();
        // After the new fetch, the restored fragment has been replaced rather than stacked, so
        // only one fragment remains.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        // One fetch comes from each activity instance, so the push path is requested twice.
        assertEquals(Arrays.asList("/api/push/45", "/api/push/45"), TestServer.requests.stream()
                .map(RecordedRequest::getPath).filter(p -> p.startsWith("/api/push/")).collect(Collectors.toList()));
        // The page has no footer spans, so the type shows only "Montage" followed by a space.
        assertEquals("Montage ", text(view, R.id.type));
    }
}
