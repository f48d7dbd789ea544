/*
 * Shows one paged list of videos for a VideoType and an optional filter id, styling the shared
 * toolbar and logging an analytics event on creation. onCreateView resets the page counter, wires
 * the RecyclerView with a VideoRecyclerViewAdapter and a scroll listener, and loads page 0. Each
 * load subscribes to the API on the main thread, hands the items to the adapter's addSection and
 * stops the spinner. Scrolling requests the next page once the adapter holds enough full pages.
 * The context comes from onAttach, and all subscriptions are collected so onDestroy can dispose of
 * them.
 */
package com.belbero.krammer;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class VideoTableFragment extends RootFragment  {

    private ActivityIndicatorView activityIndicatorView;
    RecyclerView recyclerView;

    /**
     * Set by the caller before the view is created. It drives the toolbar color, the request type,
     * the analytics event and the detail screen's type.
     */
    public VideoType videoType;
    /**
     * Zero-based index of the last page requested, sent with each request.
     */
    private int currentPage = 0;
    /**
     * Set in onAttach; used for resources, colors, toasts and the adapter.
     */
    private Context context;
    /**
     * Holds every request subscription so all of them can be cancelled together in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Sent with every list request and in the analytics parameters; an empty string means no
     * filter.
     */
    private String filterId = "";


    void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    @Override
    public void initScreen() {

        // Styles the toolbar of the top fragment that hosts this one. Without such a parent, only
        // the analytics event is logged.
        Fragment rootParent = getRootParent(this);

        if (rootParent != null) {
            View mainView = rootParent.getView();

            RelativeLayout toolbar = mainView.findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(videoType.color(context));
            toolbar.setVisibility(View.VISIBLE);

            TabLayout tabLayout = mainView.findViewById(R.id.tabs);
            tabLayout.setBackgroundColor(videoType.color(context));

            TextView lblTitle = mainView.findViewById(R.id.lblTitle);
            lblTitle.setText(HtmlCompat.fromHtml(title));

            ImageButton button_share = mainView.findViewById(R.id.button_share);
            // Share is hidden but keeps its space, while favorite, change-view and search are
            // removed from the layout.
            button_share.setVisibility(View.INVISIBLE);

            ImageButton button_favorite = mainView.findViewById(R.id.button_favorite);
            button_favorite.setVisibility(View.GONE);

            ImageButton button_changeView = mainView.findViewById(R.id.button_changeView);
            button_changeView.setVisibility(View.GONE);

            ImageButton button_search = mainView.findViewById(R.id.button_search);
            button_search.setVisibility(View.GONE);

            ImageButton button_back = mainView.findViewById(R.id.button_back);
            button_back.setVisibility(View.VISIBLE);
            button_back.setBackgroundColor(videoType.color(context));

            setStatusBarColor(videoType.color(context));
        }

        // Event parameters carry the filter id and the screen title.
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("Hersteller_Identifier", filterId);
        eventParams.put("Hersteller_Name", title);

        // Only Montage, Product, Report and News log an event; the other types log nothing.
        if (videoType == VideoType.Montage) {
            FlurryAgent.logEvent("Dashboard_Montage_Videos", eventParams);
        }
        if (videoType == VideoType.Product) {
            FlurryAgent.logEvent("Dashboard_Produkte_Videos", eventParams);
        }
        if (videoType == VideoType.Report) {
            FlurryAgent.logEvent("Dashboard_Reportage_Videos", eventParams);
        }
        if (videoType == VideoType.News) {
            FlurryAgent.logEvent("Dashboard_Nachrichten_Videos", eventParams);
        }

    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Pixels scrolled from the top of the list content.
            int pos = recyclerView.computeVerticalScrollOffset();
            int currentHeight = pos + recyclerView.getHeight();
            int fullHeight = recyclerView.getHeight();

            if (currentHeight > fullHeight - fullHeight) {
                VideoRecyclerViewAdapter adapter = (VideoRecyclerViewAdapter) recyclerView.getAdapter();
                // Requests another page while the page counter is below the number of full pages
                // loaded. For example, with 10 items shown and the counter at 0, a scroll sets it
                // to 1 and requests page 1.
                if (currentPage < adapter.getCurrentPage()) {
                    // Raising the counter before the response arrives blocks duplicate requests.
                    // With 10 items the adapter reports 1 page, so once the counter reaches 1,
                    // further scrolls do nothing until the next page lands. A page shorter than 10
                    // leaves the full-page count unchanged (17 items still give 1), which stops
                    // loading.
                    currentPage++;
                    loadContent();
                }
            }
        }
    };

    /**
     * Fetches page currentPage and appends it to the adapter; a failure only shows a short toast.
     */
    private void loadContent() {

        if (videoType == VideoType.News_n_Market) {
            // Load news first, then market videos, and show both together
            disposables.add(ApiController
                    .defaultInstance()
                    .loadVideoList(VideoType.News.getType(context), filterId, currentPage, VideoRecyclerViewAdapter.ITEMS_PER_PAGE)
                    .map(Response::body)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(newsItems -> {
                        // The market request starts only after the news request succeeds and uses
                        // the same page number. If news fails, no market request is made.
                        disposables.add(ApiController
                                .defaultInstance()
                                .loadVideoList(VideoType.Market.getType(context), filterId, currentPage, VideoRecyclerViewAdapter.ITEMS_PER_PAGE)
                                .map(Response::body)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(marketItems -> {
                                    // News items come first, then market items; addSection
                                    // re-sorts them by date on API 24 and up.
                                    ArrayList<DM_VideoItem> arrayList = new ArrayList<>();
                                    arrayList.addAll(newsItems);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // Keeps only market items whose type is Markt, ignoring
                                        // case. Below API 24 no filtering happens.
                                        marketItems.removeIf(m -> (m.type.equalsIgnoreCase("Markt") == false));
                                    }
                                    arrayList.addAll(marketItems);

                                    activityIndicatorView.stopAnimation();
                                    ((VideoRecyclerViewAdapter) recyclerView.getAdapter()).addSection(arrayList);
                                    recyclerView.requestLayout();
                                }, e -> {
                                    Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                                }));
                    }, e -> {
                        Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                    }));
        } else {
            // Every other type needs one request, using the type string from VideoType.getType.
            disposables.add(ApiController
                    .defaultInstance()
                    .loadVideoList(videoType.getType(context), filterId, currentPage, VideoRecyclerViewAdapter.ITEMS_PER_PAGE)
                    .map(Response::body)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(items -> {
                        activityIndicatorView.stopAnimation();
                        ((VideoRecyclerViewAdapter) recyclerView.getAdapter()).addSection(items);
                        recyclerView.requestLayout();
                    }, e -> {
                        Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                    }));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Records the layout id in the field inherited from RootFragment before inflating it.
        this.currentContainer = R.layout.fragment_video_table;
        View view = inflater.inflate(this.currentContainer, container, false);

        // A recreated view starts again from page 0, matching its new empty adapter.
        currentPage = 0;

        activityIndicatorView = view.findViewById(R.id.activityIndicator);
        activityIndicatorView.startAnimation();

        // The root parent must be a CarouselFragment here; its search bar is hidden for this
        // screen.
        CarouselFragment carouselFragment = (CarouselFragment)getRootParent(this);
        carouselFragment.hideSearchBar();

        // Toolbar styling and analytics run before the list is set up.
        initScreen();

        recyclerView = view.findViewById(R.id.list);

        recyclerView.addOnScrollListener(onScrollListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, R.drawable.divider));
        // The adapter must be set before loadContent, because the response handlers fetch it from
        // the RecyclerView.
        recyclerView.setAdapter(new VideoRecyclerViewAdapter(context, this));

        loadContent();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept after attach because onCreateView and the response handlers read it.
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels pending requests, so their handlers cannot run against a destroyed
        // fragment.
        disposables.dispose();
    }
}
