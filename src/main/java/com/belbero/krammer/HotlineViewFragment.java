/*
 * Shows the hotline company directory from ApiController in a RecyclerView that a toolbar button
 * toggles between a three-column grid and a single-column list. onAttach stores the context that
 * getColor and the fetches need. onCreateView styles the parent toolbar, installs the grid adapter
 * and starts its fetch. The first switch to list creates a second adapter with its own fetch, and
 * each fetch prepends an entry built from a bundled asset. Search text goes to whichever adapter
 * is installed, and onDestroy disposes every pending fetch.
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

import com.flurry.android.FlurryAgent;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class HotlineViewFragment extends RootFragment {

    /**
     * Passed as the adapter's pageType; the adapter treats 1 as list mode.
     */
    private static final int LIST = 1;
    private static final int GRID = 2;

    /**
     * Collects the fetch subscriptions so onDestroy can dispose them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private HotlineRecyclerViewAdapter gridAdapter;
    /**
     * Stays null until the first switch to list mode.
     */
    private HotlineRecyclerViewAdapter listAdapter;

    /**
     * Set in onAttach; getColor and the fetch requests read it.
     */
    private Context context;
    private ActivityIndicatorView activityIndicatorView;
    private RecyclerView recyclerView;

    /**
     * Tracks which adapter and layout manager are installed. The toggle button reads and flips it.
     */
    private int viewType = GRID;

    public HotlineViewFragment() {
    }

    @Override
    public int getColor() {
        // One color shared by the toolbar, tabs, buttons, status bar and list headers.
        return ContextCompat.getColor(context, R.color.partner1);
    }

    @Override
    public void initScreen() {
        // The toolbar lives in the root parent's view. Without a root parent, only the analytics
        // event is logged.
        Fragment rootParent = getRootParent(this);

        if (rootParent != null) {
            View parentView = rootParent.getView();

            RelativeLayout rel = parentView.findViewById(R.id.toolbar);
            rel.setBackgroundColor(getColor());
            rel.setVisibility(View.VISIBLE);

            TabLayout tabLayout = parentView.findViewById(R.id.tabs);
            tabLayout.setBackgroundColor(getColor());

            TextView txtTitle = parentView.findViewById(R.id.lblTitle);
            txtTitle.setText(title.toUpperCase());

            ImageButton changeViewButton = parentView.findViewById(R.id.button_changeView);
            // The grid is shown first, so the button offers the list icon.
            changeViewButton.setImageResource(R.drawable.btn_navbar_list_view);
            changeViewButton.setBackgroundColor(getColor());
            changeViewButton.setVisibility(View.VISIBLE);

            ImageButton searchButton = parentView.findViewById(R.id.button_search);
            searchButton.setImageResource(R.drawable.btn_navbar_search);
            searchButton.setBackgroundColor(getColor());
            searchButton.setVisibility(View.VISIBLE);

            ImageButton favoriteButton = parentView.findViewById(R.id.button_favorite);
            favoriteButton.setVisibility(View.GONE);

            ImageButton shareButton = parentView.findViewById(R.id.button_share);
            shareButton.setVisibility(View.GONE);

            ImageButton backButton = parentView.findViewById(R.id.button_back);
            backButton.setVisibility(View.VISIBLE);
            backButton.setBackgroundColor(getColor());

            setStatusBarColor(getColor());
        }

        Map<String, String> articleParams = new HashMap<>();
        // Logs the screen visit to Flurry with empty parameters.
        FlurryAgent.logEvent("Dashboard_Hersteller-Hotlines", articleParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // SHK-Schulungen
    public static String convertStreamToString(InputStream is) throws Exception {
        // Appends "\n" after every line read, so the result ends in a newline and "\r\n" endings
        // become "\n". It decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;

        while ((line = reader.readLine()) != null) {
            sb.append(line).append( "\n" );
        }

        reader.close();
        return sb.toString();
    }

    /**
     * Inserts a fixed entry at index 0, ahead of every fetched item, and returns the same list. If
     * the asset cannot be read, svg is left empty. directOpen makes a tap open its link in
     * WebActivity.
     */
    private ArrayList<DM_CompanyItem> addSHKSchulungen(ArrayList<DM_CompanyItem> list) {
        DM_CompanyItem schulungen = new DM_CompanyItem();
        schulungen.address = "";
        String svgFile = "svgs/shk_schulungen_logo.svg";

        try {
            InputStream is = getActivity().getAssets().open(svgFile);
            schulungen.svg = convertStreamToString(is);
            is.close();
        } catch (Exception e) {
            schulungen.svg = "";
        }

        schulungen.title = "Weiterbildungsportal";
        schulungen.info = "";
        schulungen.mobile = "";
        schulungen.link = "https://weiterbildung.example";
        schulungen.listType = ListType.Item;
        schulungen.website = "";
        schulungen.directOpen = true;

        list.add(0, schulungen);
        return list;
    }

    /**
     * Results go to the given adapter, even if the RecyclerView holds the other one when they
     * arrive. A null body or any failure ends in the error branch.
     */
    private void loadContent(HotlineRecyclerViewAdapter adapter) {
        disposables.add(
                ApiController.defaultInstance()
                        .loadCompanyList(context.getString(R.string.company_hotlines))
                        .map(Response::body)
                        .map(this::addSHKSchulungen)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(items -> {
                            // Hide the Loading Screen
                            activityIndicatorView.stopAnimation();

                            // add ListType to items
                            Extensions.determineViewTypeForCompanies(items);
                            adapter.addSection(items);
                            // addSection sends no change notification, so this layout request is
                            // the only signal to the RecyclerView here.
                            recyclerView.requestLayout();
                        }, throwable -> {
                            // Any failure stops the spinner and shows a toast.
                            activityIndicatorView.stopAnimation();
                            Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                        })
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        // Init Screen
        initScreen();

        // Set the adapter
        recyclerView = view.findViewById(R.id.recycler_view);
        // Keeps up to 50 offscreen cells that come back without rebinding, so their WebView logos
        // are not reloaded on scroll.
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));

        gridAdapter = new HotlineRecyclerViewAdapter(this, GRID);
        recyclerView.setAdapter(gridAdapter);
        viewType = GRID;

        activityIndicatorView = view.findViewById(R.id.activityIndicator);
        activityIndicatorView.startAnimation();

        // Load Content
        loadContent(gridAdapter);

        Fragment rootParent = getRootParent(this);
        // Requires a root parent with a view, since the toggle button lives there.
        View parentView = rootParent.getView();

        final ImageButton changeViewButton = parentView.findViewById(R.id.button_changeView);

        changeViewButton.setOnClickListener(v -> {
            if (viewType == LIST) {
                // Switching back to the grid reuses gridAdapter and its data, so nothing is
                // fetched again.
                recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
                recyclerView.setAdapter(gridAdapter);

                changeViewButton.setImageResource(R.drawable.btn_navbar_list_view);

                viewType = GRID;
            } else if (viewType == GRID) {
                // The list adapter is created on the first switch and gets its own fetch, whose
                // data lands there. The grid keeps its data.
                if (listAdapter == null) {
                    listAdapter = new HotlineRecyclerViewAdapter(this, LIST);
                    loadContent(listAdapter);
                }

                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(listAdapter);

                changeViewButton.setImageResource(R.drawable.btn_navbar_grid_view);

                viewType = LIST;
            }
        });

        return view;
    }

    @Override
    public void performSearch(String searchText) {
        // Filters only the installed adapter; the other adapter keeps its own filter state.
        HotlineRecyclerViewAdapter adapter = (HotlineRecyclerViewAdapter) recyclerView.getAdapter();
        adapter.filter(searchText);
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        context = c;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending fetches stop. Any fetch added afterwards is disposed at once.
        disposables.dispose();
    }
}
