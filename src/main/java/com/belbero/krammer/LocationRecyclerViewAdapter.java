/*
 * Backs the location list as a list of pages (sections), each appended by addSection as a page
 * arrives. A flat list position is resolved into a section and an index within it when a row is
 * bound. Binding fills the distance, name and address, starts an async SVG icon load into a
 * WebView, and makes a row tap push a LocationItemFragment onto the root fragment. The number of
 * stored pages doubles as the paging counter that the screen's scroll listener reads.
 */
package com.belbero.krammer;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.SerialDisposable;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

class LocationRecyclerViewAdapter extends RecyclerView.Adapter<LocationRecyclerViewAdapter.ViewHolder> {

    /**
     * One inner list per loaded page, in arrival order; the flat list is their concatenation.
     */
    private ArrayList<ArrayList<DM_LocationItem>> sections = new ArrayList<>();
    private Context context;
    private RootFragment rootFragment;

    LocationRecyclerViewAdapter(Context context, RootFragment rootFragment) {
        this.context = context;
        this.rootFragment = rootFragment;
    }

    /**
     * Returns the number of non-empty pages stored, not a page index; the scroll listener compares
     * its own counter against it.
     */
    int getCurrentPage() {
        return sections.size();
    }

    /**
     * Empty pages are skipped, so the page count stops growing and the scroll listener asks for no
     * further pages.
     */
    void addSection(ArrayList<DM_LocationItem> section) {
        if (section.size() > 0) {
            sections.add(section);
            // getItemCount already includes the new section, so its range starts at total minus
            // its size; with sections of 10 and 10, adding 7 gives a total of 27 and inserts 7
            // rows at 20.
            notifyItemRangeInserted(getItemCount() - section.size(), section.size());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_location_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Map the flat position onto a section and the index within it
        int prevSections = 0, sectionIndex = 0, itemIndex;
        // Walks the sections, summing their sizes until the sum passes the position. With sizes 10
        // and 10 and position 13, the first pass gives index 13 and sum 10, the second gives index
        // 3 and sum 20, and the loop ends. sectionIndex ends one past the match, hence the
        // decrement.
        do {
            itemIndex = position - prevSections;
            prevSections += sections.get(sectionIndex++).size();
        } while (prevSections <= position);
        sectionIndex--;

        DM_LocationItem locationItem = sections.get(sectionIndex).get(itemIndex);

        String distWithCommas = locationItem.dist.replace(".", ",");
        String dist = context.getResources().getString(R.string.distance).replace("<dist>", distWithCommas);
        holder.mDistanceView.setText(dist);

        Spanned html = Html.fromHtml(StringEscapeUtils.unescapeHtml4(locationItem.title), null, new HtmlTagHandler());
        holder.mNameView.setText(html);

        String vicinity = context.getResources().getString(R.string.vicinity).replace("<str>", locationItem.str)
                .replace("<zip>", StringUtils.leftPad(locationItem.zip, 5, "0")).replace("<city>", locationItem.city);
        holder.mVicinityView.setText(vicinity);

        // Stopping then starting restarts the indicator on a reused holder whose earlier load may
        // still have it running.
        holder.mActivityIndicator.stopAnimation();
        holder.mActivityIndicator.startAnimation();
        // Replacing the holder's earlier load cancels it, so a late image never lands here.
        holder.mSvgLoad.set(ApiController.defaultInstance().loadSvg(locationItem.svg)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(svg -> {
                // The WebView stays transparent until onPageFinished reveals it, so a recycled
                // holder does not flash the previous icon. The inline style centres the SVG at
                // full height and 90% width on a transparent background.
                holder.mSvgView.setAlpha(0);
                holder.mSvgView.loadDataWithBaseURL("", "<html><head><style type=\"text/css\">body { margin:0; padding:0px; background-color:transparent; } svg { background-color:transparent; margin:auto; position:absolute; padding:0 0 0 0; top:0; left:0; right:0; bottom:0; height:100%; width:90%; }</style></head><body>" + svg + "</body></html>", "text/html", "UTF-8", "");
            }, error -> holder.mActivityIndicator.stopAnimation()));

        // Each binding sets a new listener capturing this row's item, so a recycled holder opens
        // the item it currently shows.
        holder.mLinearLayout.setOnClickListener(view -> {
            LocationItemFragment locationItemFragment = new LocationItemFragment();
            locationItemFragment.locationItem = locationItem;
            locationItemFragment.setTitle(rootFragment.title);
            rootFragment.addFragment(locationItemFragment);
        });
    }

    @Override
    public int getItemCount() {
        // Sums the page sizes on every call rather than keeping a running total.
        int itemCount = 0;
        for(ArrayList<DM_LocationItem> section : sections){
            itemCount += section.size();
        }
        return itemCount;
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView mDistanceView;
        TextView mNameView;
        TextView mVicinityView;
        ActivityIndicatorView mActivityIndicator;
        LinearLayout mLinearLayout;
        WebView mSvgView;
        /**
         * Holds at most one icon load per holder; set() disposes the one before.
         */
        final SerialDisposable mSvgLoad = new SerialDisposable();

        ViewHolder(View view) {
            super(view);
            mView = view;
            mLinearLayout = view.findViewById(R.id.fragment_main);
            mDistanceView = view.findViewById(R.id.distance);
            mNameView = view.findViewById(R.id.title);
            mVicinityView = view.findViewById(R.id.vicinity);
            mSvgView = view.findViewById(R.id.svgView);
            mActivityIndicator = view.findViewById(R.id.activityIndicator);
            // Starts hidden; the client below reveals the icon and stops the indicator once the
            // page has rendered.
            mSvgView.setAlpha(0);
            mSvgView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    mSvgView.setAlpha(1);
                    mActivityIndicator.stopAnimation();
                }
            });
        }

        @Override
        public String toString() {
            // Appends the shown name to the default holder description.
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
