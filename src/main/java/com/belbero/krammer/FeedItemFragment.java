/*
 * Shows one feed entry as a title above a WebView, and the entry's type picks one of two ways to
 * fill the WebView. An entry whose type is not Branchenpost (case ignored, null included) is
 * fetched through ApiController and rendered from its HTML. A Branchenpost entry loads its API
 * page directly, after a background Jsoup pass looks for a YouTube block. The WebViewClient routes
 * taps: other entry types open links in WebActivity, while a Branchenpost page may only reload
 * itself or start VideoActivity for the href and id that getYoutubeLinks stored in shared fields.
 */
package com.belbero.krammer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import retrofit2.Response;

public class FeedItemFragment extends RootFragment {

    private WebView webView;
    /**
     * Must be assigned before the fragment's view is created; the adapter sets it when an entry is
     * tapped.
     */
    public DM_FeedItem item;
    /**
     * Set in onAttach and used for colors, toasts and starting activities.
     */
    private Context context;
    /**
     * Video id cut from the thumbnail URL by getYoutubeLinks; null until one is found.
     */
    private String youtubeId;
    /**
     * href of the first link in the page's content-youtube block, written on the worker thread in
     * getYoutubeLinks; a tapped URL containing it opens VideoActivity.
     */
    private String link;
    /**
     * Holds the entry request so onDetach can cancel it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public int getColor() {
        return ContextCompat.getColor(context, R.color.push1);
    }

    @Override
    public void initScreen() {
        // The toolbar, tabs and buttons live in the root parent's view, not this fragment's, so
        // this works before this fragment's view exists; with no root parent only the analytics
        // event is sent.
        Fragment rootParent = this.getRootParent(this);
        if (rootParent != null)
        {
            View parentView = rootParent.getView();

            RelativeLayout layout = parentView.findViewById(R.id.toolbar);
            layout.setBackgroundColor(getColor());
            layout.setVisibility(View.VISIBLE);

            TabLayout tabLayout = parentView.findViewById(R.id.tabs);
            tabLayout.setBackgroundColor(getColor());

            TextView lblTitle = parentView.findViewById(R.id.lblTitle);
            lblTitle.setText(title.toUpperCase());

            ImageButton button = parentView.findViewById(R.id.button_share);
            button.setVisibility(View.INVISIBLE);

            ImageButton favoriteButton = parentView.findViewById(R.id.button_favorite);
            favoriteButton.setVisibility(View.GONE);

            ImageButton changeViewButton = parentView.findViewById(R.id.button_changeView);
            changeViewButton.setVisibility(View.GONE);

            ImageButton searchButton = parentView.findViewById(R.id.button_search);
            searchButton.setVisibility(View.GONE);

            button = parentView.findViewById(R.id.button_back);
            button.setVisibility(View.VISIBLE);
            button.setBackgroundColor(getColor());

            setStatusBarColor(getColor());
        }
        //Flurry
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("Eintrag_Identifier", item.nid);
        // This is the same URL that the WebViewClient lets load in place.
        articleParams.put("Eintrag_Link", ApiController.defaultInstance().getApiUrl() + "api/branchenpost/" + item.nid);
        FlurryAgent.logEvent("Dashboard_SHK-Branchenpost-Eintrag",articleParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_item, container, false);

        initScreen();

        final TextView titleView = view.findViewById(R.id.title);
        final Spanned htmlTitle =
                HtmlCompat.fromHtml(StringEscapeUtils.unescapeHtml4(item.title), new HtmlTagHandler());

        webView = view.findViewById(R.id.content);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Any entry type but Branchenpost, null included, hands every link to WebActivity.
                if (!"Branchenpost".equalsIgnoreCase(item.type)) {
                    startInBrowser(url);
                    return true;
                }
                else if(url.equals(ApiController.defaultInstance().getApiUrl() + "api/branchenpost/" + item.nid)) {
                    return false;
                }
                else if(link != null && url.contains(link)) {
                    Intent intent = new Intent(context, VideoActivity.class);
                    intent.putExtra("YOUTUBE", youtubeId);
                    context.startActivity(intent);
                    return true;
                }

                // Every other link from a Branchenpost page is swallowed.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The title text appears only once a page finishes loading.
                titleView.setText(htmlTitle);
            }
        });

        // Shadows the link field; this URL, with its trailing #, is the one getYoutubeLinks
        // fetches and then loads.
        final String link = ApiController.defaultInstance().getApiUrl() + "api/branchenpost/" + item.nid + "#";
        if (item.type == null || !item.type.equalsIgnoreCase("Branchenpost")) {

            // Fetches the full entry and renders its HTML locally. An empty result array fails
            // inside map and, like a network failure, shows a toast.
            disposables.add(
                    ApiController.defaultInstance().loadFeedItem(item.nid)
                            .map(Response::body)
                            .map(items -> items[0])
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(item -> {

                                        // Using the API URL as base lets relative image and link
                                        // URLs in the content resolve against the API host; the
                                        // inline CSS widens figure images to full width and styles
                                        // headings and body text.
                                        webView.loadDataWithBaseURL(ApiController.defaultInstance().getApiUrl(), "<html><head><style type=\"text/css\">" +
                                                "figure.caption-img.align-center img, figure.caption-img.align-left img, figure.caption-img.align-right img { width: 100%; height: auto; margin: 20px auto; } " +
                                                "figure.caption.align-center > figcaption, figure.caption.align-left > figcaption, figure.caption.align-right > figcaption { text-align: center; margin: 0 auto 5px auto; } " +
                                                "h1 { font-family:OpenSans-Semibold; font-size:17px; color:#DA2A2A; } " +
                                                "body { margin:0; padding:16px; background-color:transparent; font-family:OpenSans-Light; font-size:15px; text-align:left; }" +

                                                "</style></head><body>" + item.content + "</body></html>", "text/html", "UTF-8", "");

                                        // Only this success path makes the title view visible.
                                        titleView.setVisibility(View.VISIBLE);
                                    },
                                    e -> {
                                        Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                                    }));
        } else {
            getYoutubeLinks(link);
        }

        return view;
    }

    /**
     * Opens the URL in the app's WebActivity, tagged with type push.
     */
    private void startInBrowser(String url) {
        Intent intent = new Intent(this.context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("type", "push");
        this.context.startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so context is set by the time initScreen and getColor
        // use it.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels a pending entry request so its callbacks don't touch the views after detach.
        disposables.dispose();
    }

    /**
     * Runs on its own thread because Jsoup.connect().get() blocks on the network. After any
     * failure, including a page without a content-youtube block, the page is loaded as it is.
     */
    private void getYoutubeLinks(final String urlString) {
        new Thread(() -> {
            try {
                // Fetches and parses the page only to inspect it; the WebView later loads the same
                // URL again for display.
                Document doc = Jsoup.connect(urlString).get();
                Elements list = doc.getElementsByClass("content-youtube");
                // first() returns null when the block has no img or a[href], and the resulting
                // exception lands in the catch.
                String thumbnailUrl = list.select("img").first().absUrl("src");
                link = list.select("a[href]").first().attr("href");
                // The id is the text after "youtube" plus one more character, up to the last dot;
                // without "youtube" in the thumbnail URL youtubeId keeps its old value while link
                // is still set.
                int index = thumbnailUrl.indexOf("youtube");
                if(index != -1) {
                    int lastIndex = thumbnailUrl.lastIndexOf(".");
                    youtubeId = thumbnailUrl.substring(index + 8, lastIndex);
                }

                // WebView calls must run on the main thread; if the fragment has no activity by
                // now, the resulting exception sends control to the catch.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(urlString);
                    }
                });

            } catch (Exception e) {
                // The page is shown even without a video block.
                webView.post(() -> webView.loadUrl(urlString));
            }

        }).start();
    }
}
