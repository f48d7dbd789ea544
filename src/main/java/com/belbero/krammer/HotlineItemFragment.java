/*
 * Shows a company's hotline details: an SVG logo rendered in a WebView, plus address, info,
 * website and mobile rows and a route button, each shown or hidden by whether its text is empty.
 * The company field must be set before the view is created. Its address, info, website and mobile
 * strings must be non-null, since only emptiness is checked. The logo is fetched through
 * ApiController and wrapped in HTML by showSvg. It stays invisible until the WebView reports the
 * page finished, which also stops the activity indicator.
 */
package com.belbero.krammer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class HotlineItemFragment extends RootFragment {
    private WebView svgView;
    private Context context;

    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set by the caller before onCreateView; initScreen and every row read it.
     */
    DM_CompanyItem company;

    @Override
    public int getColor() {
        return ContextCompat.getColor(context, R.color.partner1);
    }

    @Override
    public void initScreen() {
        Fragment rootParent = this.getRootParent(this);
        if (rootParent != null)
        {
            View parentView = rootParent.getView();

            RelativeLayout layout = parentView.findViewById(R.id.toolbar);
            layout.setBackgroundColor(getColor());
            layout.setVisibility(View.VISIBLE);

            TabLayout tabLayout = parentView.findViewById(R.id.tabs);
            tabLayout.setBackgroundColor(getColor());

            // Unescapes entities before parsing so a title with encoded markup still renders as
            // formatted text.
            Spanned text = Html.fromHtml(StringEscapeUtils.unescapeHtml4(title), null, new HtmlTagHandler());
            TextView lblTitle = parentView.findViewById(R.id.lblTitle);
            lblTitle.setText(text);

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
        // The event is keyed by company title.
        articleParams.put("Name",company.title);
        FlurryAgent.logEvent("Dashboard_Hersteller-Hotlines_Eintrag",articleParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hotline_item, container, false);

        ((CarouselFragment) this.getRootParent(this)).hideSearchBar();
        initScreen();

        ActivityIndicatorView activityIndicator = view.findViewById(R.id.activityIndicator);
        activityIndicator.startAnimation();

        svgView = view.findViewById(R.id.svgView);
        WebSettings webSettings = svgView.getSettings();
        // JavaScript is enabled, and scripts may open windows without a user gesture.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        svgView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Revealed only now, after showSvg hid it, so the logo appears once fully
                // rendered.
                svgView.setAlpha(1.0f);
                activityIndicator.stopAnimation();
            }
        });
        // A failed SVG load is ignored, with no message to the user.
        disposables.add(
                ApiController.defaultInstance().loadSvg(company.svg)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showSvg,
                                e -> {
                                }));

        // An empty address hides both the address and its view1 row; the route button below is
        // hidden for the same reason.
        if (!company.address.isEmpty()) {
            Spanned address = Html.fromHtml(StringEscapeUtils.unescapeHtml4(company.address), null, new HtmlTagHandler());
            TextView addressView = view.findViewById(R.id.address);
            addressView.setText(address);
        } else {
            view.findViewById(R.id.view1).setVisibility(View.GONE);
            view.findViewById(R.id.address).setVisibility(View.GONE);
        }

        if (!company.info.isEmpty()) {
            Spanned info = Html.fromHtml(StringEscapeUtils.unescapeHtml4(company.info), null, new HtmlTagHandler());
            TextView infoView = view.findViewById(R.id.info);
            infoView.setText(info);
            // LinkMovementMethod makes links in the info text tappable.
            infoView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (!company.website.isEmpty()) {
            TextView websiteLinkView = view.findViewById(R.id.website_link);
            // The website text is wrapped in <u> tags so fromHtml underlines it; a tap opens
            // WebActivity with the URL, this screen's title and type partner.
            websiteLinkView.setText(Html.fromHtml("<u><link></u>".replace("<link>", company.website)));
            websiteLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", company.website);
                    intent.putExtra("title", title);
                    intent.putExtra("type", "partner");
                    context.startActivity(intent);
                }
            });
        }

        if (!company.mobile.isEmpty()) {
            // The mobile row and link are made visible only when a mobile URL exists.
            view.findViewById(R.id.mobile).setVisibility(View.VISIBLE);
            TextView mobileLinkView = view.findViewById(R.id.mobile_link);
            mobileLinkView.setText(Html.fromHtml("<u><link></u>".replace("<link>", company.mobile)));
            mobileLinkView.setVisibility(View.VISIBLE);
            mobileLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", company.mobile);
                    intent.putExtra("title", title);
                    intent.putExtra("type", "partner");
                    context.startActivity(intent);
                }
            });
        }

        TextView routeView = view.findViewById(R.id.show_route);
        if(company.address.isEmpty()) {
            routeView.setVisibility(View.GONE);
        }
        else {
            routeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each "<br />" in the address becomes " /" so the lines join into one maps
                    // query; the string goes to Uri.parse as is, without encoding, and ACTION_VIEW
                    // lets the system pick a handler.
                    String adressString = "http://maps.google.co.in/maps?q=" + Pattern.compile("<br\\ />").matcher(company.address).replaceAll(" /");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adressString));
                    context.startActivity(intent);
                }
            });
        }

        return view;
    }

    private void showSvg(String data) {
        // Hidden until onPageFinished restores full opacity; the CSS centers the SVG absolutely at
        // full height and 90% width on a transparent background.
        svgView.setAlpha(0.0f);
        svgView.loadDataWithBaseURL("", "<html><head><style type=\"text/css\">body { margin:0; padding:0px; background-color:transparent; } svg { background-color:transparent; margin:auto; position:absolute; padding:0 0 0 0; top:0; left:0; right:0; bottom:0; height:100%; width:90%; }</style></head><body>" + data + "</body></html>", "text/html", "UTF-8", "");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending SVG request.
        disposables.dispose();
    }
}
