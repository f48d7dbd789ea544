/*
 * Shows partner companies in a RecyclerView that starts as a three-column grid and can switch to a
 * one-column list through the toolbar's change-view button. initScreen paints the shared toolbar,
 * tabs, buttons and status bar, which belong to the root parent fragment, in the partner color.
 * onCreateView calls it, installs the grid adapter and starts the first company-list request. Each
 * of the two adapters is filled by its own request through loadContent, and a search filters
 * whichever adapter is on screen. Every request goes into one CompositeDisposable, which is
 * disposed in onDestroy.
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

import retrofit2.Response;

public class PartnerViewFragment extends RootFragment {
	/**
	 * Set in onAttach, so getColor, initScreen and loadContent must not run before the fragment is
	 * attached.
	 */
	private Context context;
	private CompositeDisposable disposables = new CompositeDisposable();
	private RecyclerView recyclerView;
	private PartnerRecyclerViewAdapter listAdapter;
	private PartnerRecyclerViewAdapter gridAdapter;
	private ActivityIndicatorView activityIndicatorView;
	private static final int LIST = 1;
	private static final int GRID = 2;
	/**
	 * Tells the click handler which layout is on screen; LIST and GRID are also passed to the
	 * adapter constructors as their display mode.
	 */
	private int viewType = GRID;

	@Override
	public int getColor() {
		return ContextCompat.getColor(context, R.color.partner1);
	}

	@Override
	public void initScreen() {
		// The toolbar views live in the root parent's view, not in this fragment's layout; when no
		// root parent is found, nothing is restyled.
		Fragment rootParent = getRootParent(this);
		if (rootParent != null) {
			View view = rootParent.getView();

			RelativeLayout toolbar = view.findViewById(R.id.toolbar);
			toolbar.setBackgroundColor(getColor());
			toolbar.setVisibility(View.VISIBLE);

			TabLayout tabLayout = view.findViewById(R.id.tabs);
			tabLayout.setBackgroundColor(getColor());

			TextView header = view.findViewById(R.id.lblTitle);
			header.setText(this.title);

			ImageButton changeView = view.findViewById(R.id.button_changeView);
			// The grid comes first, so the button shows the list icon of the view it switches to;
			// the click handler swaps the icon on each toggle.
			changeView.setImageResource(R.drawable.btn_navbar_list_view);
			changeView.setBackgroundColor(getColor());
			changeView.setVisibility(View.VISIBLE);

			ImageButton search = view.findViewById(R.id.button_search);
			search.setImageResource(R.drawable.btn_navbar_search);
			search.setBackgroundColor(getColor());
			search.setVisibility(View.VISIBLE);

			ImageButton favorite = view.findViewById(R.id.button_favorite);
			favorite.setVisibility(View.GONE);

			ImageButton share = view.findViewById(R.id.button_share);
			share.setVisibility(View.GONE);

			ImageButton back = view.findViewById(R.id.button_back);
			back.setVisibility(View.VISIBLE);
			back.setBackgroundColor(getColor());

			setStatusBarColor(getColor());
		}
	}

	/**
	 * On success the indicator stops, Extensions.determineViewTypeForCompanies runs over the list,
	 * and the list is added to the adapter as one section. On error only the indicator stops and a
	 * toast is shown, so the adapter stays as it was.
	 */
	private void loadContent(PartnerRecyclerViewAdapter adapter) {
		// The result goes into the given adapter, even if the RecyclerView holds the other one when
		// the response arrives.
		disposables.add(ApiController.defaultInstance().loadCompanyList(context.getString(R.string.company_partner)).map(Response::body).observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						companyList -> {
							activityIndicatorView.stopAnimation();
							Extensions.determineViewTypeForCompanies(companyList);
							adapter.addSection(companyList);
							recyclerView.requestLayout();
						},
						error -> {
							activityIndicatorView.stopAnimation();
							Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
						}
				)
		);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

		initScreen();

		Fragment rootParent = getRootParent(this);
		View rootView = rootParent.getView();
		// This button sits in the root parent's toolbar, so it is looked up there rather than in
		// the inflated view.
		final ImageButton button_changeView = rootView.findViewById(R.id.button_changeView);

		recyclerView = view.findViewById(R.id.recycler_view);
		// Keeps up to 50 rows that have scrolled off screen bound, so scrolling back does not
		// rebind them.
		recyclerView.setItemViewCacheSize(50);
		recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
		gridAdapter = new PartnerRecyclerViewAdapter(context, this, GRID);
		recyclerView.setAdapter(gridAdapter);
		// Matches the adapter just installed, so the first click takes the GRID branch and opens
		// the list.
		viewType = GRID;

		// LOAD ACTIVITY INDICATOR VIEW
		activityIndicatorView = view.findViewById(R.id.activityIndicator);
		// Started only once here; whichever request answers first, with a result or an error,
		// stops it.
		activityIndicatorView.startAnimation();

		// fill content
		loadContent(gridAdapter);

		// LISTENER --------------------------------
		button_changeView.setOnClickListener(view1 -> {
			// Each toggle builds a new layout manager, so the scroll position is not carried
			// between grid and list.
			if (viewType == LIST) {
				recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
				recyclerView.setAdapter(gridAdapter);

				button_changeView.setImageResource(R.drawable.btn_navbar_list_view);
				viewType = GRID;
			} else if (viewType == GRID) {
				// set adapter
				if (listAdapter == null) {
					// The list adapter is built on the first switch only and filled by its own
					// request. Later toggles reuse both adapters without reloading.
					listAdapter = new PartnerRecyclerViewAdapter(context, PartnerViewFragment.this, LIST);
					// fill content
					loadContent(listAdapter);
				}
				recyclerView.setLayoutManager(new LinearLayoutManager(context));
				recyclerView.setAdapter(listAdapter);

				button_changeView.setImageResource(R.drawable.btn_navbar_grid_view);
				viewType = LIST;
			}
		});
		return view;
	}

	@Override
	public void performSearch(final String query) {
		// Only the adapter now attached gets the query; the hidden adapter is not filtered.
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
	public void onDestroy(){
		super.onDestroy();
		// Cancels any company request still running; anything added to the container after this is
		// disposed at once.
		disposables.dispose();
	}
}
