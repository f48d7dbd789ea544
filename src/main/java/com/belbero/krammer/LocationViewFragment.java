/*
 * Main location screen: a map and a paged list of locations around a centre point. The centre
 * comes from the device's last known location once the map is ready, or from the first result of
 * an address search. Each new centre or filter goes through setupMap, which resets the adapter and
 * paging and loads page 0. loadContent then adds markers and a list section per page, and the
 * scroll listener asks for the next page after each one arrives. The filter screen writes
 * checkedLocationType, which initScreen applies. All requests share one CompositeDisposable that
 * setupMap clears and onDestroy disposes.
 */
package com.belbero.krammer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;

import retrofit2.Response;

public class LocationViewFragment extends RootFragment implements OnMapReadyCallback {
    private static final String TAG = "com.belbero.krammer.LocationViewFragment";

    private Context context;
    /**
     * Holds the search and page requests; clearing it in setupMap drops loads from an earlier
     * centre or filter.
     */
    CompositeDisposable disposables = new CompositeDisposable();

    private RecyclerView recyclerView;
    private GoogleMap map;
    private MapView mapView;
    private EditText searchText;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Null until a device location or search result sets them; loadContent unboxes them, so it
     * must not run before.
     */
    private Double lat, lng;
    /**
     * Index of the page to request next; it moves ahead only once the adapter holds more pages
     * than this value.
     */
    private int currentPage = 0;
    /**
     * currentLocationType is the filter in use; checkedLocationType is the filter screen's pending
     * choice, null until it is first used.
     */
    public LocationType currentLocationType = LocationType.Alle, checkedLocationType = null;


    @Override
    public int getColor() {
        return ContextCompat.getColor(getActivity(), R.color.abhollager1);
    }

    @Override
    public void initScreen() {
        Fragment rootParent = getRootParent(this);
        // Toolbar work needs the root parent's view; the analytics event below is logged on every
        // call either way.
        if (rootParent != null) {
            View view = rootParent.getView();
            RelativeLayout toolbar = view.findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(getColor());
            toolbar.setVisibility(View.VISIBLE);

            view.findViewById(R.id.tabs).setBackgroundColor(getColor());

            ((TextView) view.findViewById(R.id.lblTitle)).setText(title);

            ImageButton button = view.findViewById(R.id.button_changeView);
            button.setImageResource(R.drawable.btn_navbar_filter);
            button.setBackgroundColor(getColor());
            button.setVisibility(View.VISIBLE);
            // Opens the filter screen with a back-reference so its choice is written straight into
            // this fragment's fields.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocationFilterFragment fragment = new LocationFilterFragment();
                    fragment.setTitle(getResources().getString(R.string.standorte_filter));
                    fragment.parent = LocationViewFragment.this;
                    addFragment(fragment);
                }
            });

            button = view.findViewById(R.id.button_search);
            button.setVisibility(View.GONE);

            button = view.findViewById(R.id.button_favorite);
            button.setVisibility(View.GONE);

            button = view.findViewById(R.id.button_share);
            button.setVisibility(View.GONE);

            ImageButton btnBack = view.findViewById(R.id.button_back);
            btnBack.setBackgroundColor(getColor());
            btnBack.setVisibility(View.VISIBLE);

            setStatusBarColor(getColor());

            // Checked on each initScreen call; on the first call checkedLocationType is null, so
            // the map, which may not be ready yet, is not touched. A changed filter clears the old
            // markers and reloads from page 0.
            if (checkedLocationType != null && checkedLocationType != currentLocationType) {
                map.clear();
                currentLocationType = checkedLocationType;
                setupMap();
            }
        }

        HashMap<String, String> params = new HashMap<>();
        FlurryAgent.logEvent("Dashboard_Abhol-Lager-Standorte", params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_view, container,  false);
        // A recreated view starts paging again from the first page.
        currentPage = 0;
        initScreen();

        // Set before the map is requested, since getLocation uses it from onMapReady.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.addOnScrollListener(onScrollListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, R.drawable.divider));

        // Map init
        mapView = view.findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        searchText = view.findViewById(R.id.search_text);
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH)
                return false;

            // Spaces become plus signs; "Main St 5" is sent as "Main+St+5".
            String input = searchText.getText().toString().replace(" ", "+");

            // Only an IME search action gets here; other actions returned false above and are left
            // to default handling.
            disposables.add(ApiController.defaultInstance().loadSearchLocationItem(input)
                .map(Response::body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(searchRoot -> {
                    // Old markers are cleared on every reply, including one with no results.
                    map.clear();
                    Utils.hideKeyBoard(searchText);
                    searchText.clearFocus();

                    // null or empty results show the error toast. Otherwise the first result's
                    // address replaces the input, and its coordinates become the new centre.
                    if(searchRoot.results == null || searchRoot.results.isEmpty()){
                        Toast.makeText(context, getResources().getString(R.string.wrong_address_input), Toast.LENGTH_LONG).show();
                    } else{
                        SearchItem result = searchRoot.results.get(0);
                        searchText.setText(result.address);

                        lat = Double.parseDouble(result.geometry.location.lat);
                        lng = Double.parseDouble(result.geometry.location.lng);

                        setupMap();
                    }
                }, throwable -> Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show()));

            return true;
        });

        return view;
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // offset plus height is positive whenever the list has any height, so the page check
            // below does the gating.
            int offset = recyclerView.computeVerticalScrollOffset();

            int viewHeight = recyclerView.getHeight();

            if (offset + viewHeight > 0) {
                LocationRecyclerViewAdapter locationRecyclerViewAdapter = (LocationRecyclerViewAdapter) recyclerView.getAdapter();
                // After page 0 arrives the adapter holds 1 page, so 0 < 1 asks for page 1. Until
                // that page is stored, 1 < 1 blocks repeat requests. An empty page is never
                // stored, which ends the paging.
                if (currentPage < locationRecyclerViewAdapter.getCurrentPage()) {
                    currentPage++;
                    loadContent();
                }
            }
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored for loadContent and the filter and search paths; they use it only after it is set
        // here.
        map = googleMap;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // The list loads only after this, since lat and lng come from the location it fetches.
        getLocation();
    }

    private void getLocation() {
        // Only checks the permission; no request is made here, so without it the screen shows a
        // toast and no list.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, getResources().getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
        } else {
            fusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        // getLastLocation can give null, for example with no recent fix, and then
                        // nothing is loaded.
                        if (location == null) {
                            Toast.makeText(context, getResources().getString(R.string.no_gps), Toast.LENGTH_SHORT).show();
                        } else {
                            lat = location.getLatitude();
                            lng = location.getLongitude();

                            setupMap();
                        }
                    });
        }
    }

    /**
     * A new adapter drops all earlier sections and pending loads, and paging restarts at 0.
     * Markers are not cleared here. The callers that change the centre or filter clear the map
     * first.
     */
    private void setupMap() {
        // A new adapter drops earlier sections, so currentPage restarts at 0 to match its page
        // count.
        currentPage = 0;
        disposables.clear();
        recyclerView.setAdapter(new LocationRecyclerViewAdapter(context, this));

        loadContent();
    }

    private void loadContent() {
        // Requests 10 items per page for the current category, near lat and lng; Alle passes null
        // as the category.
        disposables.add(ApiController.defaultInstance().loadLocationList(currentLocationType.get(), lat, lng, currentPage, 10)
            .map(Response::body)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(locationList -> {
                // The red centre marker is added again with each page, with green markers for that
                // page's locations. Markers pile up until map.clear.
                map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).
                        icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

                for(DM_LocationItem location : locationList) {
                    map.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(location.lat), Double.parseDouble(location.lng))).
                            title(location.title).snippet(location.city).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                }

                // Each page moves the camera back to the centre at zoom 13.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 13));

                ((LocationRecyclerViewAdapter) (recyclerView.getAdapter())).addSection(locationList);
                recyclerView.requestLayout();
            }, throwable -> Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // After dispose the composite disposes anything added later at once, so no request
        // outlives the fragment.
        disposables.dispose();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public boolean onBackPressed() {
        // Only hides the keyboard if the search field has focus; false is returned either way.
        if (searchText.hasFocus()) {
            Utils.hideKeyBoard(searchText);
        }

        return false;
    }
}
