/*
 * Shows the organisation companies in one RecyclerView that the parent's change-view button
 * switches between a three-column grid and a linear list. Each mode has its own
 * PartnerRecyclerViewAdapter with its own request: the grid one loads on view creation, the list
 * one on the first switch to list. viewType records which adapter is attached, and performSearch
 * filters only that one. initScreen shows and tints the parent toolbar with back, search and view
 * buttons and hides favourite and share. Requests are kept in a CompositeDisposable disposed in
 * onDestroy.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import retrofit2.Response;

public class OrganisationViewFragment extends RootFragment {

    private static final String TAG = OrganisationViewFragment.class.getCanonicalName();

    /**
     * These are passed to PartnerRecyclerViewAdapter as pageType, and that adapter treats 1 as
     * list mode, so LIST must stay 1.
     */
    private static final int LIST = 1;
    private static final int GRID = 2;

    private Context context;

    private ActivityIndicatorView activityIndicatorView;
    private RecyclerView recyclerView;
    private PartnerRecyclerViewAdapter gridAdapter;
    private PartnerRecyclerViewAdapter listAdapter;

    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Must match the attached adapter; the click handler reads it to pick the other mode.
     */
    private int viewType = GRID;

    @Override
    public int getColor() {
        return ContextCompat.getColor(context, R.color.partner1);
    }

    @Override
    public void initScreen() {
        Fragment fragment = getRootParent(this);
        if (fragment != null) {
            View view = fragment.getView();
            RelativeLayout toolbar = view.findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(getColor());
            toolbar.setVisibility(View.VISIBLE);

            TabLayout tabLayout = view.findViewById(R.id.tabs);
            tabLayout.setBackgroundColor(getColor());

            TextView lblTitle = view.findViewById(R.id.lblTitle);
            lblTitle.setText(title);

            ImageButton btnVC = view.findViewById(R.id.button_changeView);
            // The grid is the starting mode, so the button offers the list icon; the click handler
            // swaps it on each change.
            btnVC.setImageResource(R.drawable.btn_navbar_list_view);
            btnVC.setBackgroundColor(getColor());
            btnVC.setVisibility(View.VISIBLE);

            ImageButton btnSearch = view.findViewById(R.id.button_search);
            btnSearch.setImageResource(R.drawable.btn_navbar_search);
            btnSearch.setBackgroundColor(getColor());
            btnSearch.setVisibility(View.VISIBLE);

            ImageButton btnFav = view.findViewById(R.id.button_favorite);
            btnFav.setVisibility(View.GONE);

            ImageButton btnShare = view.findViewById(R.id.button_share);
            btnShare.setVisibility(View.GONE);

            ImageButton btnBack = view.findViewById(R.id.button_back);
            btnBack.setVisibility(View.VISIBLE);
            btnBack.setBackgroundColor(getColor());

            setStatusBarColor(getColor());
        }
    }

    /**
     * The result goes to the given adapter, even if the other one is attached to recyclerView
     * when the response arrives.
     */
    private void loadContent(PartnerRecyclerViewAdapter adapter) {
        // Both modes hit the same endpoint and each adapter receives its own list instance. With
        // RxJava 2 a null body from map is raised as an error, so it ends in the error branch with
        // a toast.
        Disposable disposable = ApiController.defaultInstance().loadCompanyList(context.getString(R.string.company_organisations))
                .map(Response::body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                        // The indicator is stopped on success and on failure alike.
                        activityIndicatorView.stopAnimation();

                        // Runs on the items before the adapter gets them; the adapter's
                        // getItemViewType reads each item's listType.
                        Extensions.determineViewTypeForCompanies(items);

                        adapter.addSection(items);
                        // addSection replaces the adapter's data without any notify call; this
                        // layout request prompts the RecyclerView to lay out again.
                        recyclerView.requestLayout();

                }, error -> {
                    activityIndicatorView.stopAnimation();
                    Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                });

        disposables.add(disposable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        // The change-view button lives in the root parent's view, so that parent must already have
        // a view when this one is created.
        this.initScreen();
        final ImageButton btnVC = getRootParent(this).getView().findViewById(R.id.button_changeView);
        // Set the adapter
        {
            recyclerView = view.findViewById(R.id.recycler_view);
            // Up to 50 off-screen holders stay bound, so scrolling back to them skips
            // onBindViewHolder and its SVG request.
            recyclerView.setItemViewCacheSize(50);
            // context is the field set in onAttach, which runs before onCreateView.
            recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
            gridAdapter = new PartnerRecyclerViewAdapter(context, this, GRID);
            recyclerView.setAdapter(gridAdapter);
            this.viewType = GRID;

            activityIndicatorView = view.findViewById(R.id.activityIndicator);
            // Stopped by the first callback of the grid load below.
            activityIndicatorView.startAnimation();

            loadContent(gridAdapter);
        }
        btnVC.setOnClickListener(v -> {

            // Going back to grid reattaches gridAdapter with its existing data; no new request is
            // made.
            if (this.viewType == LIST) {
                recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
                recyclerView.setAdapter(gridAdapter);
                btnVC.setImageResource(R.drawable.btn_navbar_list_view);
                this.viewType = GRID;

            } else if (this.viewType == GRID) {
                // The list adapter is created and loaded only on the first switch to list mode.
                if (listAdapter == null) {
                    listAdapter = new PartnerRecyclerViewAdapter(context, this, LIST);
                    loadContent(listAdapter);
                }
                // A filter applied in one mode edits only that mode's adapter, so it does not
                // carry over after a switch.
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(listAdapter);
                btnVC.setImageResource(R.drawable.btn_navbar_grid_view);
                this.viewType = LIST;
            }
        });
        return view;
    }

    @Override
    public void performSearch(String query) {
        // Whichever adapter is attached at the moment is the one filtered.
        PartnerRecyclerViewAdapter adapter = (PartnerRecyclerViewAdapter) recyclerView.getAdapter();
        adapter.filter(query);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }
}
