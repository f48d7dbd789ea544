/*
 * Shows the product producer catalogue as a three-column grid or a one-column list, toggled by a
 * button in the root parent's view. Each mode has its own adapter, and loadContent fills each
 * adapter through its own request. Searches filter whichever adapter is attached. Pending loads
 * are disposed on detach.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class ProductViewFragment extends RootFragment {

    private static final String TAG = "com.belbero.krammer.ProductViewFragment";
    /**
     * These values double as the adapter's pageType, where 1 means the list layout.
     */
    private static final int LIST = 1;
    private static final int GRID = 2;

    private Context context;
    /**
     * Collects every load subscription so that onDetach can drop them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private ProductRecyclerViewAdapter listAdapter, gridAdapter;
    private int viewType = GRID;
    private RecyclerView recyclerView;
    private ActivityIndicatorView activityIndicatorView;

    /**
     * Color for the adapter's header text and dividers; context comes from onAttach, so this works
     * only while the fragment is attached.
     */
    @Override
    public int getColor() {
        return ContextCompat.getColor(context, R.color.produkte1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs the screen view with an empty parameter map.
        Map<String, String> parameters = new HashMap<>();
        FlurryAgent.logEvent("Dashboard_Produkte", parameters);
    }

    /**
     * Fills the given adapter, even if the other one is attached when the response arrives. The
     * view types are set first so getItemViewType can read them.
     */
    private void loadContent(ProductRecyclerViewAdapter recyclerViewAdapter) {
        // The response body is unwrapped before the switch to the main thread, where the adapter
        // and views are changed.
        disposables.add(ApiController.defaultInstance().loadProducerList("produkte").map(Response::body).observeOn(AndroidSchedulers.mainThread()).subscribe(producers -> {
            activityIndicatorView.stopAnimation();
            Extensions.determineViewTypeForProducers(producers);
            recyclerViewAdapter.addSection(producers);
            // addSection sends no change notification, so this layout request is the only refresh
            // step taken here.
            recyclerView.requestLayout();
        }, error -> {
            // The spinner stops on failure as well; the adapter stays empty and getItemCount
            // reports zero.
            activityIndicatorView.stopAnimation();
            Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
        }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        initScreen();

        recyclerView = view.findViewById(R.id.recycler_view);
        // Keeps up to 50 off-screen cells bound, so scrolling back needn't rebind them and reload
        // their SVGs.
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        gridAdapter = new ProductRecyclerViewAdapter(this, GRID);
        recyclerView.setAdapter(gridAdapter);
        viewType = GRID;

        activityIndicatorView = view.findViewById(R.id.activityIndicator);
        activityIndicatorView.startAnimation();
        loadContent(gridAdapter);

        // The toggle button lives in the root parent's layout, not in this fragment's view.
        final ImageButton button = getRootParent(this).getView().findViewById(R.id.button_changeView);
        button.setOnClickListener(view1 -> {
            // Grid and list need different layout managers, so each switch sets a new one; the
            // button icon then shows the mode the next tap switches to.
            if (viewType == LIST) {
                recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
                recyclerView.setAdapter(gridAdapter);
                button.setImageResource(R.drawable.btn_navbar_list_view);
                viewType = GRID;
            } else if (viewType == GRID) {
                // The list adapter is made on the first switch and loadContent fills it with its
                // own data. The grid adapter keeps its data across switches.
                if (listAdapter == null) {
                    listAdapter = new ProductRecyclerViewAdapter(this, LIST);
                    loadContent(listAdapter);
                }
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(listAdapter);
                button.setImageResource(R.drawable.btn_navbar_grid_view);
                viewType = LIST;
            }
        });

        return view;
    }

    @Override
    public void performSearch(String text) {
        // Only the attached adapter is filtered; the other keeps its last filtered list until it
        // is searched while attached.
        ProductRecyclerViewAdapter recyclerViewAdapter = (ProductRecyclerViewAdapter) recyclerView.getAdapter();
        recyclerViewAdapter.filter(text);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Disposes loads still in flight so that their callbacks don't touch views after the
        // fragment leaves.
        disposables.dispose();
    }
}
