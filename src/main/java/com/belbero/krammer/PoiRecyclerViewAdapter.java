/*
 * Lists places that arrive in pages, keeping each page as its own section and mapping flat row
 * positions onto those sections. Each row shows the distance in kilometres from the origin given
 * to the constructor, the name, the vicinity and an open or closed badge. Tapping the row or the
 * badge opens a chooser for a directions link from the origin to the place. getCurrentPage returns
 * the number of sections, which the fragment compares with its own page counter to decide when to
 * ask for the next page.
 */
package com.belbero.krammer;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class PoiRecyclerViewAdapter extends RecyclerView.Adapter<PoiRecyclerViewAdapter.ViewHolder> {
	private Context context;
	/**
	 * One list per loaded page, in arrival order; empty pages are never added, so the section
	 * count equals the number of non-empty pages.
	 */
	private ArrayList<ArrayList<DM_PoiItem>> sections = new ArrayList<>();
	private double lat = 0;
	private double lng = 0;


	/**
	 * Every distance and directions link starts from this origin, so a new origin needs a new
	 * adapter.
	 */
	PoiRecyclerViewAdapter(Context context, double lat, double lng) {
		this.context = context;
		this.lat = lat;
		this.lng = lng;
	}

	int getCurrentPage() {
		return this.sections.size();
	}

	void addSection(ArrayList<DM_PoiItem> items) {
		if (items.size() > 0) {
			sections.add(items);
			// Runs after the add, so the range starts at the old count: with 20 rows and a new
			// page of 20, getItemCount is 40 and rows 20 to 39 are inserted.
			notifyItemRangeInserted(getItemCount() - items.size(), items.size());
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_poi_cell, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// Calculate position to new list of items;
		int itemPosition = position;
		int totalItemsCount = 0;
		int sectionPosition = 0;
		// Finds the section that holds the row. With sections of 20 and 20 and position 25, the
		// first pass gives total 20, which is still at most 25; the second gives itemPosition 5
		// and total 40, and the loop stops. The decrement below then selects row 5 of the second
		// section.
		do {
			itemPosition = position - totalItemsCount;
			totalItemsCount += sections.get(sectionPosition).size();
			sectionPosition++;
		} while (totalItemsCount <= position);
		sectionPosition--;

    	final DM_PoiItem item = sections.get(sectionPosition).get(itemPosition);

		// Distance to item
		float[] result = new float[1];
		Location.distanceBetween(lat, lng, Double.parseDouble(item.geometry.location.lat), Double.parseDouble(item.geometry.location.lng), result);
		// Converts metres to kilometres, swaps the decimal point for a comma and keeps four
		// characters: 1234.5 m becomes 1.2345, then "1,2345", then "1,23".
		String newText = Float.toString(result[0] / 1000);
		newText = newText.replace(".", ",");
		newText = newText.substring(0, Math.min(4, newText.length()));

		String dist = context.getResources().getString(R.string.distance);
		// Puts the number where the string resource has the <dist> placeholder.
		dist = dist.replace("<dist>", newText);

		holder.mDistanceView.setText(dist);
		holder.mNameView.setText(item.name);
		holder.mVicinityView.setText(item.vicinity);

		// A reused row keeps the badge of its previous place unless this place shows its own.
		holder.mOpenButton.setVisibility(View.GONE);
		if (item.openingHours != null) {
			if (item.openingHours.isOpen != null) {
				holder.mOpenButton.setVisibility(View.VISIBLE);
				// isOpen is compared as text, so any non-null value other than "true" shows the
				// closed badge.
				if (item.openingHours.isOpen.equals("true")) {
					holder.mOpenButton.setText(context.getResources().getString(R.string.open));
					holder.mOpenButton.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_open));
					holder.mOpenButton.setAlpha(1);
				} else {
					holder.mOpenButton.setText(context.getResources().getString(R.string.closed));
					holder.mOpenButton.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_closed));
					holder.mOpenButton.setAlpha(0.8f);
				}
			}
		}

		// Row and badge open the same directions link; the chooser title is the name and the
		// vicinity on two lines.
		holder.mLinearLayout.setOnClickListener(view -> {
			Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?f=d&hl=en&saddr=" + lat + "," + lng + "&daddr=" + item.geometry.location.lat + "," + item.geometry.location.lng);

			Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

			context.startActivity(Intent.createChooser(intent, item.name + "\n" + item.vicinity));
		});

		holder.mOpenButton.setOnClickListener(view -> {
			Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?f=d&hl=en&saddr=" + lat + "," + lng + "&daddr=" + item.geometry.location.lat + "," + item.geometry.location.lng);

			Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

			context.startActivity(Intent.createChooser(intent, item.name + "\n" + item.vicinity));
		});
	}

	@Override
	public int getItemCount() {
		// Adds up all section sizes on every call; addSection relies on it for the insert
		// position.
		int count = 0;
		for (ArrayList<DM_PoiItem> section : sections) {
			count += section.size();
		}
		return count;
	}

	/**
	 * Caches the row's child views once, so binding does not search the layout again.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		TextView         mDistanceView;
		TextView         mNameView;
		TextView         mVicinityView;
		Button           mOpenButton;
		LinearLayout     mLinearLayout;
		View             mView;

		ViewHolder(View view) {
			super(view);
			mView = view;

			mLinearLayout = view.findViewById(R.id.fragment_main);
			mDistanceView = view.findViewById(R.id.distance);
			mNameView = view.findViewById(R.id.content);
			mVicinityView = view.findViewById(R.id.vicinity);
			mOpenButton = view.findViewById(R.id.open_now);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + mNameView.getText() + "'";
		}
	}
}
