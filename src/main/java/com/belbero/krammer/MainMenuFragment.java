/*
 * Builds the dashboard screen: a swiping image carousel above a three-column menu grid. Each
 * onCreateView first routes any payload handed in through setCustom, then sets up the grid and
 * starts two chained network loads. Their merged results are filtered into dm_overviewItems, and
 * images holds one URL per item at the same index. Each carousel page loads its image with
 * Picasso. The first load result, success or failure, installs the grid adapter, and every result
 * records the page's VideoType in videoTypes. A tapped page opens a video, a web page or a pushed
 * VideoItemFragment and logs an analytics event, and onDestroy disposes any loads still running.
 */
package com.belbero.krammer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;
import com.google.android.material.tabs.TabLayout;
import com.jama.carouselview.CarouselView;
import com.jama.carouselview.CarouselViewListener;
import com.jama.carouselview.enums.OffsetType;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class MainMenuFragment extends RootFragment {

    /**
     * Holds this fragment once onCreateView has run. The callbacks use it when they build
     * MainMenuAdapter and when they push fragments.
     */
    private MainMenuFragment mainMenuFragment;

    /**
     * Set in onAttach and used for colours, strings, toasts and intents, so none of those calls
     * work before the fragment is attached.
     */
    private Context context;
    private RecyclerView recyclerView;
    private CarouselView carouselView;

    /**
     * Collects both network subscriptions so that onDestroy can cancel them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Carousel items in display order. An index here is also the carousel position, the index into
     * images and the key into videoTypes.
     */
    private ArrayList<DM_OverviewItem> dm_overviewItems = new ArrayList<>();

    /**
     * Keyed by carousel position, so a tapped item gets its own type whatever order the images
     * loaded in.
     */
    private SparseArray<VideoType> videoTypes = new SparseArray<>();

    /**
     * Reset on every onCreateView, so each new view gets the grid adapter exactly once, from the
     * first carousel image callback.
     */
    private boolean didSetMenuAdapter = false;

    /**
     * Image URLs, filled by setImages in the same order as dm_overviewItems, so
     * images.get(position) belongs to the item at that position.
     */
    private ArrayList<String> images = new ArrayList<>();

    /**
     * Pending payload from setCustom. It is read by checkForCustomContent and set back to null so
     * it is routed only once.
     */
    private JSONObject custom;

    /**
     * Resolving the colour needs context, so this is only valid after onAttach.
     */
    @Override
    public int getColor() {
        return ContextCompat.getColor(context, R.color.shkLogo1);
    }

    /**
     * Logs the screen event, then hides the root parent's toolbar and colours its tab bar and the
     * status bar. When getRootParent returns null, only the event is logged.
     */
    @Override
    public void initScreen() {
        FlurryAgent.logEvent("Dashboard", new HashMap<>());

        Fragment parent = getRootParent(this);

        if (parent != null) {
            View v=parent.getView();
            RelativeLayout toolbar = v.findViewById(R.id.toolbar);
            toolbar.setVisibility(View.GONE);

            TabLayout tabLayout = v.findViewById(R.id.tabs);
            tabLayout.setBackgroundColor(getColor());

            setStatusBarColor(getColor());
        }
    }

    /**
     * Converts report list entries to overview items. link and banner become empty strings because
     * setImages and the carousel click handler call equals("") and isEmpty() on them, and would
     * throw on null. For example, a report item ends up with banner "", so setImages builds its
     * URL from the thumbnail with getImageUrl.
     */
    private ArrayList<DM_OverviewItem> toOverviewItem(ArrayList<DM_VideoItem> videoItems) {
        ArrayList<DM_OverviewItem> overviewItems = new ArrayList<>();
        for (DM_VideoItem videoItem : videoItems) {
            DM_OverviewItem overviewItem = new DM_OverviewItem();
            overviewItem.nid = videoItem.nid;
            overviewItem.thumbnail = videoItem.thumbnail;
            overviewItem.type = videoItem.type;
            overviewItem.path = videoItem.path;
            overviewItem.title = videoItem.title;
            overviewItem.youtube = videoItem.youtube;
            overviewItem.link = "";
            overviewItem.banner = "";
            overviewItems.add(overviewItem);
        }
        return overviewItems;
    }

    /**
     * Called from each onCreateView. Both subscriptions observe on the main thread because their
     * handlers touch views and the carousel.
     */
    private void loadContent() {

        // The two requests run in order: report list page 1 first, then the overview list. If
        // either fails, the menu grid is still installed so the screen is not empty.
        disposables.add(
                ApiController.defaultInstance().loadVideoList(context.getString(R.string.type_report), 1)
                .map(Response::body)
                .map(this::toOverviewItem)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reportItems -> disposables.add(ApiController.defaultInstance().loadOverviewList()
                        .map(Response::body)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(items -> {
                            // Report items are appended after the overview items.
                            // prepareOverviewItems keeps only the first item of each type, so an
                            // overview entry of a given type wins over any report entry of the
                            // same type.
                            items.addAll(reportItems);
                            prepareOverviewItems(items);
                            // Must run after prepareOverviewItems, because the carousel's size and
                            // its image URLs come from the fields that call fills.
                            startImageSlideshow();
                        }, throwable -> {
                            // On failure the carousel is never set up, so the grid adapter is
                            // installed here instead of from an image callback.
                            recyclerView.setAdapter(new MainMenuAdapter(context, mainMenuFragment));
                            Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                        })),
                throwable -> {
                    recyclerView.setAdapter(new MainMenuAdapter(context, mainMenuFragment));
                    Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                }));
    }

    /**
     * Builds the carousel in a fixed type order: up to 3 "Fremdbanner", then at most one each of
     * Nachrichten, Reportage, Montage, Markt and Produkt im Blickpunkt. For example, 5 Fremdbanner
     * and 2 Nachrichten give 3 + 1 = 4 items. Other types are dropped, and a null type throws.
     * Results replace the field's content, and the method always returns true.
     */
    private boolean prepareOverviewItems(ArrayList<DM_OverviewItem> dm_overviewItems) {
        // A re-created view loads again, so the previous load's items and images are dropped.
        this.dm_overviewItems.clear();
        images.clear();
        videoTypes.clear();

        //Fremdbanner
        ArrayList<DM_OverviewItem> galleryItems = new ArrayList<>();
        for (DM_OverviewItem galleryItem : dm_overviewItems) {
            if (galleryItem.type.equals("Fremdbanner")) {
                galleryItems.add(galleryItem);
            }
        }

        // Removing from the end keeps the earliest items in source order. For example, five
        // Fremdbanner at indices 0 to 4 lose 4 and then 3, leaving 0, 1 and 2.
        while (galleryItems.size() > 3) {
            galleryItems.remove(galleryItems.size() - 1);
        }

        this.dm_overviewItems.addAll(galleryItems);

        //News
        ArrayList<DM_OverviewItem> newsItems = new ArrayList<>();
        for (DM_OverviewItem newsItem : dm_overviewItems) {
            if (newsItem.type.equals("Nachrichten")) {
                newsItems.add(newsItem);
            }
        }

        // The same trimming applies here: only the first Nachrichten item in source order
        // survives.
        while (newsItems.size() > 1) {
            newsItems.remove(newsItems.size() - 1);
        }

        this.dm_overviewItems.addAll(newsItems);

        //Reportage
        ArrayList<DM_OverviewItem> reportItems = new ArrayList<>();
        for (DM_OverviewItem reportItem : dm_overviewItems) {
            if (reportItem.type.equals("Reportage")) {
                reportItems.add(reportItem);
            }
        }

        while (reportItems.size() > 1) {
            reportItems.remove(reportItems.size() - 1);
        }

        this.dm_overviewItems.addAll(reportItems);

        //Montage
        ArrayList<DM_OverviewItem> montageItems = new ArrayList<>();
        for (DM_OverviewItem montageItem : dm_overviewItems) {
            if (montageItem.type.equals("Montage")) {
                montageItems.add(montageItem);
            }
        }

        while (montageItems.size() > 1) {
            montageItems.remove(montageItems.size() - 1);
        }

        this.dm_overviewItems.addAll(montageItems);

        //Markt
        ArrayList<DM_OverviewItem> marketItems = new ArrayList<>();
        for (DM_OverviewItem marketItem : dm_overviewItems) {
            if (marketItem.type.equals("Markt")) {
                marketItems.add(marketItem);
            }
        }

        while (marketItems.size() > 1) {
            marketItems.remove(marketItems.size() - 1);
        }

        this.dm_overviewItems.addAll(marketItems);

        //Produkt im Blickpunkt
        ArrayList<DM_OverviewItem> productItems = new ArrayList<>();
        for (DM_OverviewItem productItem : dm_overviewItems) {
            if (productItem.type.equals("Produkt im Blickpunkt")) {
                productItems.add(productItem);
            }
        }

        while (productItems.size() > 1) {
            productItems.remove(productItems.size() - 1);
        }

        this.dm_overviewItems.addAll(productItems);

        // Runs after every type has been added, so images is built in the final display order.
        setImages();

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A pending payload is routed once, before the dashboard view is built; a view that the
        // pager builds again must not open the screen again.
        if (custom != null) {
            checkForCustomContent();
            custom = null;
        }

        mainMenuFragment = this;
        // A fresh view has no grid adapter yet, so the first image callback must install it again.
        didSetMenuAdapter = false;

        View rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);

        carouselView = rootView.findViewById(R.id.carousel_view);
        carouselView.hideIndicator(true);

        recyclerView = rootView.findViewById(R.id.main_menu);
        // Three columns. Returning false from canScrollVertically means the grid never scrolls
        // vertically on its own.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        recyclerView.setLayoutManager(gridLayoutManager);

        // Each new view starts its own load. prepareOverviewItems clears the previous results
        // before it refills the lists.
        loadContent();

        return rootView;
    }

    /**
     * Picks one URL per item. A non-empty banner wins over the thumbnail, but the banner URL
     * builder is used only for a Fremdbanner that has a banner. For example, a Nachrichten item
     * with a banner still goes through getImageUrl, and a Fremdbanner with banner "" uses its
     * thumbnail through getImageUrl. banner must be non-null for equals to work.
     */
    private void setImages() {
        for (DM_OverviewItem dm_overviewItem : dm_overviewItems) {

            String url;

            if (!dm_overviewItem.banner.equals("")) {
                url = dm_overviewItem.banner;
            } else {
                url = dm_overviewItem.thumbnail;
            }

            if (dm_overviewItem.type.equals("Fremdbanner") && !dm_overviewItem.banner.equals("")) {
                images.add(ApiController.defaultInstance().getImageUrlBanner(url));
            } else {
                images.add(ApiController.defaultInstance().getImageUrl(url));
            }
        }
    }

    private void startImageSlideshow() {
        // The page count matches images.size(), because both lists are filled from the same items.
        carouselView.setSize(dm_overviewItems.size());
        carouselView.setAutoPlay(true);
        carouselView.hideIndicator(true);
        carouselView.setCarouselOffset(OffsetType.CENTER);
        carouselView.setCarouselViewListener(new CarouselViewListener() {
            @Override
            public void onBindView(View view, final int position) {
                // thumbnail, banner and play are views in the carousel's item layout. The last two
                // are changed by initializeImageForType.
                final ImageView imageView = view.findViewById(R.id.thumbnail);
                final ImageView bannerView = view.findViewById(R.id.banner);
                final ImageView playView = view.findViewById(R.id.play);
                // Picasso calls back on the main thread, where the grid adapter and the banner and
                // play views are safe to touch.
                Picasso.get().load(images.get(position)).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Also run by onError, so the grid and the item's type are set even
                        // if no carousel image ever loads.
                        if (!didSetMenuAdapter) {
                            // Posted: an image from Picasso's memory cache calls back inside the
                            // carousel's layout pass, which would drop the grid's layout request.
                            recyclerView.post(() -> recyclerView.setAdapter(new MainMenuAdapter(context, mainMenuFragment)));
                            didSetMenuAdapter = true;
                        }
                        // The type overlay is applied only once the image has loaded or failed.
                        initializeImageForType(position, dm_overviewItems.get(position).type, !dm_overviewItems.get(position).banner.equals(""), bannerView, playView);
                    }

                    @Override
                    public void onError(Exception e) {
                        onSuccess();
                    }
                });
                // The listener is set again on each bind and captures that page's position.
                view.setOnClickListener(v -> {
                    // Guards the get below: the list is empty between the clear in
                    // prepareOverviewItems and its refill.
                    if (dm_overviewItems.isEmpty()) return;
                    DM_OverviewItem overviewItem = dm_overviewItems.get(position);
                    // A Fremdbanner opens its YouTube video first, otherwise its link in
                    // WebActivity. When both are empty nothing opens, but the event is still
                    // logged.
                    if (overviewItem.type.equals("Fremdbanner")) {
                        if (!overviewItem.youtube.isEmpty()) {
                            Intent intent = new Intent(context, VideoActivity.class);
                            intent.putExtra("YOUTUBE", overviewItem.youtube);
                            context.startActivity(intent);
                        } else if (!overviewItem.link.isEmpty()) {
                            Intent intent = new Intent(context, WebActivity.class);
                            intent.putExtra("url", overviewItem.link);
                            intent.putExtra("title", overviewItem.title);
                            intent.putExtra("type", "partner");
                            context.startActivity(intent);
                        }

                        // Keys are prefixed with the item type, for example
                        // "Fremdbanner_Identifier" and "Fremdbanner_Link".
                        Map<String, String> params = new HashMap<>();
                        params.put(overviewItem.type + "_Identifier", overviewItem.nid);
                        params.put(overviewItem.type + "_Youtube", overviewItem.youtube);
                        params.put(overviewItem.type + "_Titel", overviewItem.title);
                        params.put(overviewItem.type + "_Link", overviewItem.link);
                        FlurryAgent.logEvent("Dashboard_Slider_Aufruf", params);
                    } else {
                        // Every other type opens a detail screen for the item's nid. Its VideoType
                        // is the one initializeImageForType stored for this position.
                        VideoItemFragment videoItemFragment = new VideoItemFragment();
                        // For example, "Reportage" becomes the title "REPORTAGE".
                        videoItemFragment.setTitle(overviewItem.type.toUpperCase());
                        videoItemFragment.nid = overviewItem.nid;
                        videoItemFragment.videoType = videoTypes.get(position);

                        Map<String, String> params = new HashMap<>();
                        params.put(overviewItem.type + "_Identifier", overviewItem.nid);
                        params.put(overviewItem.type + "_Youtube", overviewItem.youtube);
                        params.put(overviewItem.type + "_Titel", overviewItem.title);
                        FlurryAgent.logEvent("Dashboard_Slider_Aufruf", params);

                        mainMenuFragment.pushFragment(videoItemFragment);
                    }
                });
            }
        });
        // Called after the size and the listener are set, because the carousel binds its pages
        // from them.
        carouselView.show();
    }

    /**
     * Sets the banner strip and play icon for a type and stores the matching VideoType in
     * videoTypes at the item's position, once its image has loaded or failed. Produkt im Blickpunkt and Markt share the
     * Market type and colour. An unknown type changes nothing and stores nothing.
     */
    private void initializeImageForType(int position, String type, boolean hasBanner, ImageView bannerView, ImageView playView) {
        switch (type) {
            case "Produkt im Blickpunkt":
                bannerView.setVisibility(View.VISIBLE);
                bannerView.setImageResource(R.drawable.banner_produkte_320x35px);
                bannerView.setBackgroundColor(ContextCompat.getColor(context, R.color.markt1));
                playView.setImageResource(R.drawable.ic_play_markt);
                playView.setVisibility(View.VISIBLE);
                videoTypes.put(position, VideoType.Market);
                break;
            case "Reportage":
                bannerView.setVisibility(View.VISIBLE);
                bannerView.setImageResource(R.drawable.banner_reportage_320x35px);
                bannerView.setBackgroundColor(ContextCompat.getColor(context, R.color.reportage1));
                playView.setImageResource(R.drawable.ic_play_reportagen);
                playView.setVisibility(View.VISIBLE);
                videoTypes.put(position, VideoType.Report);
                break;
            case "Nachrichten":
                bannerView.setVisibility(View.VISIBLE);
                bannerView.setImageResource(R.drawable.banner_nachrichten_320x35px);
                bannerView.setBackgroundColor(ContextCompat.getColor(context, R.color.nachrichten1));
                playView.setImageResource(R.drawable.ic_play_nachrichten);
                playView.setVisibility(View.VISIBLE);
                videoTypes.put(position, VideoType.News);
                break;
            // No banner strip is shown. The play icon is shown only when the item has no separate
            // banner image, that is, when its thumbnail is displayed.
            case "Fremdbanner":
                bannerView.setVisibility(View.INVISIBLE);
                if (!hasBanner) {
                    playView.setVisibility(View.VISIBLE);
                    playView.setImageResource(R.drawable.ic_play_fremdbanner);
                } else {
                    playView.setVisibility(View.INVISIBLE);
                }
                videoTypes.put(position, VideoType.Overview);
                break;
            case "Montage":
                bannerView.setVisibility(View.VISIBLE);
                bannerView.setImageResource(R.drawable.banner_montage_320x35px);
                bannerView.setBackgroundColor(ContextCompat.getColor(context, R.color.montage1));
                playView.setImageResource(R.drawable.ic_play_montage);
                playView.setVisibility(View.VISIBLE);
                videoTypes.put(position, VideoType.Montage);
                break;
            case "Markt":
                bannerView.setVisibility(View.VISIBLE);
                bannerView.setImageResource(R.drawable.banner_markt_320x35px);
                bannerView.setBackgroundColor(ContextCompat.getColor(context, R.color.markt1));
                playView.setImageResource(R.drawable.ic_play_markt);
                playView.setVisibility(View.VISIBLE);
                videoTypes.put(position, VideoType.Market);
                break;
        }
    }

    /**
     * Routes the pending payload by its "id": "0" to "8" push a section screen, except "4", which
     * starts CatalogActivity. An empty id does nothing, and any other value goes to
     * PushLinkActivity as the "custom" extra. A payload without "id" is ignored. It uses context,
     * so it relies on onAttach having run before onCreateView.
     */
    private void checkForCustomContent() {
        String id;
        try {
            // JSONObject.getString throws when the key is missing and turns a non-string value
            // into text, so a numeric id 3 arrives as "3".
            id = custom.getString("id");
        } catch (JSONException e) {
            return;
        }
        switch (id) {
            case "0": {
                ProducerViewFragment producerViewFragment = new ProducerViewFragment();
                producerViewFragment.setTitle(context.getResources().getString(R.string.section_montage));
                pushFragment(producerViewFragment);
                break;
            }
            case "1": {
                ProductViewFragment productViewFragment = new ProductViewFragment();
                productViewFragment.setTitle(context.getResources().getString(R.string.section_produkte));
                pushFragment(productViewFragment);
                break;
            }
            case "2": {
                VideoTableFragment videoTableFragment = new VideoTableFragment();
                videoTableFragment.setTitle(context.getResources().getString(R.string.section_reportage));
                videoTableFragment.videoType = VideoType.Report;
                pushFragment(videoTableFragment);
                break;
            }
            case "3": {
                VideoTableFragment videoTableFragment = new VideoTableFragment();
                videoTableFragment.setTitle(context.getResources().getString(R.string.section_nachrichten));
                videoTableFragment.videoType = VideoType.News;
                pushFragment(videoTableFragment);
                break;
            }
            case "4": {
                // The catalog opens as its own activity, not as a fragment pushed on this stack.
                Intent catalogIntent = new Intent(context, CatalogActivity.class);
                context.startActivity(catalogIntent);
                break;
            }
            case "5": {
                LocationViewFragment locationViewFragment = new LocationViewFragment();
                locationViewFragment.setTitle(context.getResources().getString(R.string.standorte_all));
                pushFragment(locationViewFragment);
                break;
            }
            case "6": {
                FeedViewFragment feedViewFragment = new FeedViewFragment();
                feedViewFragment.setTitle(context.getResources().getString(R.string.section_push));
                pushFragment(feedViewFragment);
                break;
            }
            case "7": {
                HotlineViewFragment hotlineViewFragment = new HotlineViewFragment();
                hotlineViewFragment.setTitle(context.getResources().getString(R.string.section_hotlines));
                pushFragment(hotlineViewFragment);
                break;
            }
            case "8": {
                PoiViewFragment poiViewFragment = new PoiViewFragment();
                poiViewFragment.setTitle(context.getResources().getString(R.string.section_imbiss_finder));
                pushFragment(poiViewFragment);
                break;
            }
            case "": {
                break;
            }
            default: {
                // Any id that is not a known section goes to PushLinkActivity unchanged.
                Intent pushIntent = new Intent(context, PushLinkActivity.class);
                pushIntent.putExtra("custom", id);
                context.startActivity(pushIntent);
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any load still running. A CompositeDisposable that has been disposed also
        // disposes anything added to it later, so the inner overview request started afterwards is
        // cancelled too.
        disposables.dispose();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Routing happens in the next onCreateView, so this must be called before the view is created
     * for the payload to take effect.
     */
    void setCustom(JSONObject custom) {
        this.custom = custom;
    }

}
