/*
 * Shows the montage producers either in a three-column grid or in a single-column list, switched
 * by the root parent's change-view button. Each mode has its own adapter, filled by its own
 * request for the producer list, and performSearch filters whichever adapter is attached. Requests
 * are collected in a CompositeDisposable that onDestroy disposes. The context saved in onAttach
 * supplies colors, layout managers and toast messages.
 */
package com.belbero.krammer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Response;

public class ProducerViewFragment extends RootFragment {

    private static final String TAG = ProducerViewFragment.class.getCanonicalName();

    /**
     * Page type codes passed to the adapter; LIST matches the adapter's pageType 1 for list
     * layouts.
     */
    private static final int LIST = 1;
    private static final int GRID = 2;

    //region Fields
    private RecyclerView recyclerView;
    private Context context;
    private ActivityIndicatorView activityIndicatorView;
    //endregion

    //region Variables
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * gridAdapter is rebuilt each time the view is created, while listAdapter, once built, is kept
     * for the fragment's lifetime.
     */
    private ProducerRecyclerViewAdapter gridAdapter;
    private ProducerRecyclerViewAdapter listAdapter;

    /**
     * Tracks which adapter is attached, and the click handler flips it together with the layout
     * manager and the button icon.
     */
    private int viewType = GRID;
    //endregion

    //region Overrides
    @Override
    public int getColor() {
        return ContextCompat.getColor(context, R.color.montage1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs an analytics event with no parameters once per fragment creation.
        FlurryAgent.logEvent("Dashboard_Montage", new HashMap());
    }

    /**
     * The result goes to the given adapter, even if the other one is attached when the response
     * arrives.
     */
    private void loadContent(ProducerRecyclerViewAdapter adapter) {
        // Requests the producer entries, unwraps the HTTP body and passes it through
        // addSHKCraftguide before switching to the main thread; a null body makes map emit a
        // NullPointerException, which ends in the error branch.
        Disposable disposable = ApiController.defaultInstance().loadProducerList("montage")
                .map(Response::body)
                .map(this::addSHKCraftguide)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                            // Stop indicator...
                            activityIndicatorView.stopAnimation();

                            // Determine Viewtype for each Producer item...
                            Extensions.determineViewTypeForProducers(data);

                            // Put data into adapter...
                            adapter.addSection(data);
                            // addSection sends no change notification, so this asks the recycler
                            // for a new layout pass.
                            recyclerView.requestLayout();
                        },
                        error -> {
                            // The spinner also stops on failure, and the adapter keeps whatever
                            // data it already had.
                            activityIndicatorView.stopAnimation();
                            Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                        }
                );

        // Kept so that onDestroy can cancel a request still in flight.
        disposables.add(disposable);
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        initScreen();

        recyclerView = rootView.findViewById(R.id.recycler_view);
        // Keeps up to 50 off-screen item views bound, so scrolling back to them does not rebind
        // them and reload their WebViews.
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        gridAdapter = new ProducerRecyclerViewAdapter(this, GRID);
        recyclerView.setAdapter(gridAdapter);
        viewType = GRID;

        activityIndicatorView = rootView.findViewById(R.id.activityIndicator);
        activityIndicatorView.startAnimation();

        // Only the grid is loaded here; the list is fetched on the first switch to list view.
        loadContent(gridAdapter);

        //region ChangeView
        Fragment rootParent = getRootParent(ProducerViewFragment.this);
        // Expects a root parent whose view holds button_changeView, and sets the listener on that
        // shared button each time this view is created.
        View view = rootParent.getView();
        final ImageButton changeViewButton = view.findViewById(R.id.button_changeView);
        changeViewButton.setOnClickListener(v -> {
            if(viewType == LIST){
                // Going back to the grid makes no request, because the grid adapter already holds
                // its data.
                recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
                recyclerView.setAdapter(gridAdapter);
                changeViewButton.setImageResource(R.drawable.btn_navbar_list_view);
                viewType = GRID;

            } else if(viewType == GRID) {
                // The list adapter is built and loaded only on the first switch to list, and the
                // response fills the list adapter.
                if(listAdapter == null) {
                    listAdapter = new ProducerRecyclerViewAdapter(this, LIST);
                    loadContent(listAdapter);
                }

                // The list may still be empty if its request has not answered yet, and its own
                // response fills it later.
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(listAdapter);
                changeViewButton.setImageResource(R.drawable.btn_navbar_grid_view);
                viewType = LIST;
            }
        });
        //endregion

        return rootView;
    }

    @Override
    public void performSearch(String searchText) {
        // Filters only the attached adapter, so after a switch the other adapter shows its
        // unfiltered or earlier-filtered list.
        ProducerRecyclerViewAdapter adapter = (ProducerRecyclerViewAdapter) this.recyclerView.getAdapter();
        adapter.filter(searchText);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Stored for getColor, the layout managers and the toasts, and set before onCreateView
        // runs.
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending producer requests so their callbacks no longer run; later adds to a
        // disposed CompositeDisposable are disposed at once.
        disposables.dispose();
    }
//endregion

    //region Helper
    private ArrayList<DM_ProducerItem> addSHKCraftguide(ArrayList<DM_ProducerItem> data) {
        // Returns the given list unchanged, so the map step in loadContent passes the data through
        // as is.
        return data;
    }

    //endregion

}
