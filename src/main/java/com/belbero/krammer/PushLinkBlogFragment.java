/*
 * Shows a blog push page in a WebView and turns its embedded YouTube teaser into a native video
 * launch. PushLinkActivity sets baseUrl and doc before the fragment is shown. getYoutubeLinks
 * reads the teaser image and link from doc on a worker thread, and only afterwards does loadUrl
 * load baseUrl on the UI thread. So link and youtubeId are set before the page can be tapped. The
 * toolbar and content appear once the page has finished loading.
 */
package com.belbero.krammer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PushLinkBlogFragment extends Fragment {

    private Context context;
    /**
     * Set by PushLinkActivity before the transaction commits; baseUrl is both the page to load and
     * the only URL allowed to load.
     */
    String baseUrl;
    /**
     * The already-parsed push page, read only for its YouTube teaser.
     */
    Document doc;
    /**
     * Derived from the teaser image URL and passed to VideoActivity.
     */
    private String youtubeId;
    /**
     * The teaser link's href; it stays null when the page has no teaser, so the video branch below
     * never matches.
     */
    private String link;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pushlink_blog, container, false);

        final TextView titleView = view.findViewById(R.id.lblTitle);
        final RelativeLayout toolbar = view.findViewById(R.id.toolbar);
        final ImageButton back = view.findViewById(R.id.button_back);
        final RelativeLayout layout = view.findViewById(R.id.main_content);

        back.setOnClickListener(v -> getActivity().finish());

        webView = view.findViewById(R.id.content);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the push page itself may load in the WebView. A URL containing the teaser
                // link opens VideoActivity instead, and returning true blocks every other
                // navigation.
                if (url.equals(baseUrl)) {
                    return false;
                } else if (link != null && url.contains(link)) {
                    Intent intent = new Intent(context, VideoActivity.class);
                    intent.putExtra("YOUTUBE", youtubeId);
                    context.startActivity(intent);
                    return true;
                } else {
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Title and colors are applied, and the hidden content revealed, only after the
                // page has loaded, so a half-drawn page never shows.
                titleView.setText(getString(R.string.section_push));
                toolbar.setBackgroundColor(getResources().getColor(R.color.push1));
                back.setBackgroundColor(getResources().getColor(R.color.push1));
                setStatusBarColor();
                layout.setVisibility(View.VISIBLE);
            }
        });
        getYoutubeLinks();

        return view;
    }

    private void setStatusBarColor() {
        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.push1));
    }

    private void getYoutubeLinks() {
        new Thread(() -> {
            try {
                Elements element = doc.getElementsByClass("content-youtube");
                // Without a content-youtube element both fields keep their values and the page
                // still loads.
                if (!element.isEmpty()) {
                    Element imgElement = element.select("img").first();
                    String youtubeImage = imgElement.absUrl("src");
                    Element linkElement = element.select("a[href]").first();
                    link = linkElement.attr("href");

                    final String searchPattern = "youtube";
                    // The id is the text after 'youtube' and one separator, up to the last dot.
                    // For '.../youtube/abc123.jpg' it starts 8 characters past the match and gives
                    // 'abc123'. An image URL without 'youtube' leaves youtubeId unset.
                    int id = youtubeImage.indexOf(searchPattern);
                    if (id != -1) {
                        int end = youtubeImage.lastIndexOf(".");
                        youtubeId = youtubeImage.substring(id + searchPattern.length() + 1, end);
                    }

                }
                // Loading starts only after the fields above are written, so the click handler
                // sees them.
                loadUrl();
            } catch (Exception e) {
                // toasts must be shown on the UI thread
                getActivity().runOnUiThread(() ->
                        Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * A WebView must be driven on the UI thread, so the load is posted there from the worker.
     */
    private void loadUrl() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(baseUrl);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

}
