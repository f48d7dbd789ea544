/*
 * Finds nearby places of one category around the device's last known location or around a searched
 * address, and shows them both as map markers and as a paged list. onCreateView sets up the list,
 * the map and the controls. onMapReady stores the map and calls getLocation, which sets lat and
 * lng and then calls setupMap. setupMap resets paging, drops pending loads, installs a new adapter
 * for the origin and loads the first page. The category buttons and the address search change type
 * or the origin and call setupMap again, while scrolling loads later pages with the token from the
 * previous response.
 */
package com.belbero.krammer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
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
import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;

import retrofit2.Response;

public class PoiViewFragment extends RootFragment implements OnMapReadyCallback {
	private static final String TAG = "com.belbero.krammer.PoiViewFragment";
	private Context context;
	private CompositeDisposable disposables = new CompositeDisposable();
	private GoogleMap map;
	private MapView mapView;
	/**
	 * Null until a location or a search result is known; the category buttons do nothing while lat
	 * is null.
	 */
	private Double lat;
	private Double lng;
	private RecyclerView recyclerView;
	private FusedLocationProviderClient fusedLocationProviderClient;
	/**
	 * Counts page loads scheduled since the last setupMap; it is compared with the adapter's
	 * section count so that only one further page is requested per page received.
	 */
	private int currentPage = 0;
	private String nextPageToken;
	private EditText searchText;
	/**
	 * Category sent to loadPoiList; because it starts as meal_takeaway, the takeaway button does
	 * nothing until another category has been chosen.
	 */
	private String type = "meal_takeaway";
	/**
	 * Holds the delayed page loads; setupMap removes all of them when the origin or category
	 * changes.
	 */
	private Handler handler = new Handler();

	@Override
	public int getColor() {
		return ContextCompat.getColor(context, R.color.imbiss1);
	}

	@Override
	public void initScreen() {
		Fragment rootParent = getRootParent(this);
		if (rootParent != null) {
			View view = rootParent.getView();

			RelativeLayout toolbar = view.findViewById(R.id.toolbar);
			toolbar.setBackgroundColor(getColor());
			toolbar.setVisibility(View.VISIBLE);

			TabLayout tabLayout = view.findViewById(R.id.tabs);
			tabLayout.setBackgroundColor(getColor());

			TextView header = view.findViewById(R.id.lblTitle);
			header.setText(this.title.toUpperCase());

			ImageButton changeView = view.findViewById(R.id.button_changeView);
			// INVISIBLE keeps the button's space in the toolbar, while the GONE buttons take up no
			// space.
			changeView.setVisibility(View.INVISIBLE);

			ImageButton search = view.findViewById(R.id.button_search);
			search.setVisibility(View.GONE);

			ImageButton favorite = view.findViewById(R.id.button_favorite);
			favorite.setVisibility(View.GONE);

			ImageButton share = view.findViewById(R.id.button_share);
			share.setVisibility(View.GONE);

			ImageButton back = view.findViewById(R.id.button_back);
			back.setBackgroundColor(getColor());
			back.setVisibility(View.VISIBLE);

			setStatusBarColor(getColor());
		}

		// FLURRY
		HashMap flurry_params = new HashMap();
		// Logs the same event, with an empty parameter map, each time initScreen runs.
		FlurryAgent.logEvent("Dashboard_Imbiss-Finder", flurry_params);
	}

	private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			// Runs on every scroll event. With currentPage 0 and one page received, the first
			// scroll sets currentPage to 1 and schedules page two; further scrolls do nothing
			// until page two arrives and the section count reaches 2.
			int allVerticalScroll = recyclerView.computeVerticalScrollOffset() + recyclerView.getHeight();
			if (allVerticalScroll > 0) {
				PoiRecyclerViewAdapter adapter = ((PoiRecyclerViewAdapter) recyclerView.getAdapter());
				int adapterCurrentPage = adapter.getCurrentPage();
				if (currentPage < adapterCurrentPage && nextPageToken != null) {
					currentPage++;
					// load the next page after a short delay
					// The lambda reads nextPageToken when the delay ends, not when it is
					// scheduled.
					handler.postDelayed(() -> loadContent(nextPageToken), 2000L);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_poi_view, container, false);

		initScreen();

		// Used by getLocation, which only runs once the map is ready.
		fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

		// RECYCLER VIEW
		recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.addOnScrollListener(onScrollListener);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.addItemDecoration(new DividerItemDecoration(context, R.drawable.divider));

		// MAP
		mapView = view.findViewById(R.id.mapview);
		// MapView needs the fragment lifecycle forwarded: onCreate here, then onResume, onPause,
		// onDestroy and onLowMemory below.
		mapView.onCreate(savedInstanceState);
		// Calls onMapReady later; the location lookup waits for it, since each result places
		// markers on the map.
		mapView.getMapAsync(this);

		// BUTTONS
		final Button btnTakeaway = view.findViewById(R.id.btn_takeaway);
		final Button btnBakery = view.findViewById(R.id.btn_bakery);
		final Button btnRestaurant = view.findViewById(R.id.btn_restaurant);

		btnTakeaway.setOnClickListener(view1 -> {
			// Acts only when the origin is known and the category changes: it highlights this
			// button, resets the other two, clears the markers, puts back the red origin marker
			// and reloads through setupMap.
			if (lat != null && !type.equals("meal_takeaway")) {
				btnTakeaway.setBackgroundColor(ContextCompat.getColor(context, R.color.imbiss_pressed));
				btnBakery.setBackgroundColor(ContextCompat.getColor(context, R.color.imbiss1));
				btnRestaurant.setBackgroundColor(ContextCompat.getColor(context, R.color.imbiss1));
				type = "meal_takeaway";

				map.clear();
				map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
				setupMap();
			}
		});

		btnBakery.setOnClickListener(view1 -> {
			if (lat != null && !type.equals("bakery")) {
				btnBakery.setBackgroundColor(ContextCompat.getColor(context, R.color.imbiss_pressed));
				btnTakeaway.setBackgroundColor(ContextCompat.getColor(context, R.color.imbiss1));
				btnRestaurant.setBackgroundColor(ContextCompat.getColor(context, R.color.imbiss1));
				type = "bakery";

				map.clear();
				map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
				setupMap();
			}
		});

		btnRestaurant.setOnClickListener(view1 -> {
			if (lat != null && !type.equals("restaurant")) {
				btnRestaurant.setBackgroundColor(ContextCompat.getColor(context, R.color.imbiss_pressed));
				btnTakeaway.setBackgroundColor(ContextCompat.getColor(context, R.color.imbiss1));
				btnBakery.setBackgroundColor(ContextCompat.getColor(context, R.color.imbiss1));
				type = "restaurant";

				map.clear();
				map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
				setupMap();
			}
		});

		// SEARCH TEXT
		searchText = view.findViewById(R.id.search_text);
		searchText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
			// Any other editor action returns false, so the default handling still runs for it.
			if (actionId != EditorInfo.IME_ACTION_SEARCH)
				return false;
			String searchString = searchText.getText().toString();
			// Spaces become '+' before the text is sent to the address lookup.
			searchString = searchString.replace(" ", "+");
			disposables.add(ApiController.defaultInstance().loadSearchLocationItem(searchString).map(Response::body).observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							item -> {
								// The map is cleared before the results are checked, so an address
								// with no match leaves an empty map while the old list stays.
								map.clear();
								Utils.hideKeyBoard(searchText);
								searchText.clearFocus();
								if (item.results == null || item.results.isEmpty()) {
									Toast.makeText(context, getResources().getString(R.string.wrong_address_input), Toast.LENGTH_LONG).show();
									return;
								}
								// Only the first match is used: its address replaces the typed
								// text, and its coordinates, given as strings, become the new
								// origin.
								SearchItem result = item.results.get(0);
								searchText.setText(result.address);
								lat = Double.parseDouble(result.geometry.location.lat);
								lng = Double.parseDouble(result.geometry.location.lng);

								setupMap();
							},
							error -> Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show()
					))
			;
			return true;
		});

		return view;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.getUiSettings().setZoomControlsEnabled(true);

		getLocation();
	}

	private void getLocation() {
		// Only checks the permission; without it a toast is shown and lat stays null, which also
		// leaves the category buttons inactive.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(context, getResources().getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
			return;
		}

		// getLastLocation gives null when the device has no last known fix; then only a toast is
		// shown.
		fusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
			if (location == null) {
				Toast.makeText(context, getResources().getString(R.string.no_gps), Toast.LENGTH_SHORT).show();
				return;
			}
			lat = location.getLatitude();
			lng = location.getLongitude();

			setupMap();
		});
	}

	private void setupMap() {
		// Reset together with the new adapter's empty section list, so the paging comparison
		// starts again from 0 against 0.
		currentPage = 0;
		// A new adapter per location or category drops the old pages and their count, matching
		// currentPage = 0, and the page loads still pending or waiting go with them.
		disposables.clear();
		handler.removeCallbacksAndMessages(null);
		recyclerView.setAdapter(new PoiRecyclerViewAdapter(context, lat, lng));
		loadContent();
	}

	private void loadContent() {
		loadContent(null);
	}

	private void loadContent(String nextPageToken) {
		// Sends the origin as strings; a null token asks for the first page.
		disposables.add(ApiController.defaultInstance().loadPoiList(type, String.valueOf(lat), String.valueOf(lng), nextPageToken)
				.map(Response::body)
				.observeOn(AndroidSchedulers.mainThread())
				.map(poiList -> {
					// Saved on the main thread, so a dropped load leaves it alone. It becomes null
					// on the last page, which stops scroll paging.
					this.nextPageToken = poiList.nextPageToken;
					return poiList.results;
				})
				.subscribe(
						(poiItems) -> {
							// Each page adds the red origin marker again along with one green
							// marker per place. Markers from earlier pages stay, and the camera
							// centres on the origin at zoom 13 again.
							map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
							for (DM_PoiItem item : poiItems) {
								LatLng location = new LatLng(Double.parseDouble(item.geometry.location.lat), Double.parseDouble(item.geometry.location.lng));
								map.addMarker(new MarkerOptions().position(location).title(item.name).snippet(item.vicinity).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
							}
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 13));

							((PoiRecyclerViewAdapter) recyclerView.getAdapter()).addSection(poiItems);
							// Asks for a new layout pass after the rows have been added.
							recyclerView.requestLayout();
						},
						error -> {
							Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
						}
				));
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onResume() {
		// Each lifecycle callback is forwarded to the MapView, as the comment in onCreateView
		// requires.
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
		// Cancels any place or address request still running when the fragment is destroyed.
		disposables.dispose();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public boolean onBackPressed() {
		// hat das Suchfeld den Fokus?
		if (searchText.hasFocus()) {
			Utils.hideKeyBoard(searchText);
		}
		return false;
	}
}
