/*
 * Opens a push notification's target. It fetches the page named by the intent's custom extra from
 * the API host and finds the first link inside the aggregator-feed element. From that link it
 * shows either a blog or a video detail fragment. The fetch and parse run on a worker thread, and
 * a failure triggers one more attempt before the activity closes.
 */
package com.belbero.krammer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PushLinkActivity extends AppCompatActivity {

    /**
     * The push id from the extra, appended to the API URL as it is.
     */
    private String custom;
    /**
     * Set by the first failure, so the second failure finishes the activity instead of retrying.
     */
    private boolean reloaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pushlink);

        // The intent keeps its extras across re-creation, so the extra is read every time, and the
        // page fetched again replaces the fragment restored without it.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            custom = extras.getString("custom");
        } else {
            custom = null;
        }

        String baseUrl = ApiController.defaultInstance().getApiUrl();
        String url = baseUrl + "api/push/" + custom;
        indicateType(url);
    }

    private void indicateType(final String url) {
        new Thread(() -> {
            try {
                // A blocking network call, which is why this runs on its own thread.
                final Document doc = Jsoup.connect(url).get();
                Elements elements = doc.getElementsByClass("aggregator-feed");
                Element aElement = elements.select("a[href]").first();
                String href = aElement.attr("href");

                // Links without branchenpost count as videos, and the type is the first path
                // segment. For '/montage/123', from is 1 and to is 8, giving 'montage'.
                if (!href.contains("branchenpost")) {
                    // video
                    int from = href.indexOf("/") + 1;
                    int to = href.indexOf("/", 1);
                    String videoType = href.substring(from, to);

                    PushLinkVideoFragment pushLinkVideoFragment = new PushLinkVideoFragment();
                    pushLinkVideoFragment.type = videoType;
                    // The parsed page is handed over so that the fragment need not fetch it again.
                    pushLinkVideoFragment.doc = doc;

                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main, pushLinkVideoFragment).commit();
                } else {
                    // blog
                    PushLinkBlogFragment pushLinkBlogFragment = new PushLinkBlogFragment();
                    // The blog fragment reloads this URL in its WebView and uses the parsed copy
                    // only for the YouTube teaser.
                    pushLinkBlogFragment.baseUrl = url;
                    pushLinkBlogFragment.doc = doc;
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main, pushLinkBlogFragment).commit();
                }

            } catch (Exception e) {
                // Any exception lands here, including a missing link element or a failed fetch.
                if (reloaded) {
                    finish();
                } else {
                    reloaded = true;
                    indicateType(url);
                }
            }
        }).start();
    }
}
