/*
 * Shows the feed as an endlessly scrolling list, loading pages of itemsPerPage entries through
 * ApiController into a FeedRecyclerViewAdapter. currentPage is the last page requested. The scroll
 * listener asks for the next page only once the adapter holds more sections than currentPage, so
 * at most one page request is pending. Results arrive on the main thread, where a success appends
 * a section and a failure rolls currentPage back so the same page is asked for again.
 */
package com.belbero.krammer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class FeedViewFragment extends RootFragment {

    public RecyclerView recyclerView;
    /**
     * Zero-based number of the page most recently requested.
     */
    private int currentPage = 0;
    /**
     * Page size, also handed to the adapter for its position mapping.
     */
    private int itemsPerPage = 10;
    private CompositeDisposable disposables = new CompositeDisposable();
    private Context context;
    private ActivityIndicatorView activityIndicatorView;


    @Override
    public int getColor() {
        return ContextCompat.getColor(context, R.color.push1);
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
        // Sent with an empty parameter map.
        FlurryAgent.logEvent("Dashboard_SHK-Branchenpost",articleParams);
    }

    /**
     * Requests page currentPage; a null body fails inside map and takes the error path.
     */
    private void loadContent() {
        disposables.add(
                ApiController.defaultInstance().loadFeedList(currentPage, itemsPerPage)
                .map(Response::body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(feedItems -> {
                    activityIndicatorView.stopAnimation();
                    FeedRecyclerViewAdapter adapter = (FeedRecyclerViewAdapter) recyclerView.getAdapter();
                    adapter.addSection(feedItems);
                    // The new section sits at the end, so the inserted range starts at the new
                    // total minus its size: 20 entries after adding 10 gives start 10. An empty
                    // page isn't stored and notifies a range of zero.
                    adapter.notifyItemRangeInserted(adapter.getItemCount() - feedItems.size(), feedItems.size());
                    recyclerView.requestLayout();
                },
                e -> {
                    // The failed page is asked for again on the next scroll.
                    activityIndicatorView.stopAnimation();
                    // Example: page 2 fails with two sections stored; currentPage drops to 1, so
                    // the next scroll sees 1 < 2 and requests page 2 again.
                    currentPage = currentPage - 1;
                    Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_table, container, false);

        // Reset together with the fresh adapter below, so page numbers and stored sections start
        // in step; loads still pending for the old view are dropped.
        currentPage = 0;
        disposables.clear();

        initScreen();

        recyclerView = view.findViewById(R.id.list);
        recyclerView.addOnScrollListener(onScrollListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, R.drawable.divider));
        // A new adapter per view starts with no sections, matching currentPage reset to 0.
        recyclerView.setAdapter(new FeedRecyclerViewAdapter(this, itemsPerPage));

        activityIndicatorView = view.findViewById(R.id.activityIndicator);
        // Stopped once the first page arrives or fails.
        activityIndicatorView.startAnimation();

        loadContent();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dispose rather than clear: the fragment is finished, and anything added afterwards is
        // disposed at once.
        disposables.dispose();
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dX, int dY) {
            super.onScrolled(recyclerView, dX, dY);

            if (recyclerView.computeVerticalScrollOffset() + recyclerView.getHeight() > recyclerView.getHeight() - recyclerView.getHeight()) {
                FeedRecyclerViewAdapter adapter = (FeedRecyclerViewAdapter) recyclerView.getAdapter();
                // Trace: while page 0 is loading the test is 0 < 0, so nothing happens; once it
                // arrives it is 0 < 1, currentPage becomes 1 and page 1 is requested. A page still
                // loading, or an empty last page, keeps the test false.
                if (currentPage < adapter.getCurrentPage()) {
                    currentPage = currentPage + 1;
                    loadContent();
                }
            }
        }
    };
}
