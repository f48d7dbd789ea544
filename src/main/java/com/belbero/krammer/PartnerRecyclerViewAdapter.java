/*
 * Binds company items to grid or list cells, each drawing the company's SVG logo in a WebView and
 * opening WebActivity with the item's link when tapped. pageType 1 selects list layouts, with
 * header or item rows chosen from each item's listType; any other pageType uses the grid layout
 * for every row. addSection stores the shown list plus a copy, and filter rebuilds the shown list
 * from the copy by case-insensitive title match. Each ViewHolder owns a SerialDisposable so a
 * rebind cancels its previous SVG request, and its WebViewClient reveals the logo when the page
 * finishes.
 */
package com.belbero.krammer;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.SerialDisposable;

import java.util.ArrayList;

class PartnerRecyclerViewAdapter extends RecyclerView.Adapter<PartnerRecyclerViewAdapter.ViewHolder> {
    private final Context context;
    /**
     * getItemViewType returns these codes in every mode, but only list mode uses them to choose a
     * layout.
     */
    private final int HEADER = 0;
    private final int ITEM = 1;
    private int pageType;
    private final RootFragment rootFragment;
    /**
     * Null until addSection runs, which stores the caller's list object itself, so filter edits
     * that same list in place.
     */
    private ArrayList<DM_CompanyItem> companies = null;
    /**
     * Unfiltered items; filter always rebuilds companies from this copy.
     */
    private ArrayList<DM_CompanyItem> companiesCopy = new ArrayList<>();

    PartnerRecyclerViewAdapter(Context context, RootFragment parentFragment, int pageType) {
        this.context = context;
        this.rootFragment = parentFragment;
        this.pageType = pageType;
    }

    /**
     * Replaces both lists rather than appending, and calls no notify method, so the caller must
     * trigger the relayout.
     */
    public void addSection(ArrayList<DM_CompanyItem> items) {
        this.companies = items;
        this.companiesCopy.clear();
        this.companiesCopy.addAll(items);
    }

    @NonNull
    @Override
    public PartnerRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 1 equals LIST in OrganisationViewFragment.
        if (pageType == 1) { // List Type

            if (viewType == HEADER) {
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_list_header_item, parent, false);
                return new PartnerRecyclerViewAdapter.ViewHolder(headerView);
            } else if (viewType == ITEM) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_list_item, parent, false);
                return new PartnerRecyclerViewAdapter.ViewHolder(itemView);
            }
        } // else Grid Type

        View sectionView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_grid_item, parent, false);
        return new PartnerRecyclerViewAdapter.ViewHolder(sectionView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // position indexes the current, possibly filtered, companies list.
        final DM_CompanyItem companyItem = companies.get(position);

        if (pageType == 1) {
            Spanned decodedString = HtmlCompat.fromHtml(companyItem.title);
            holder.titleView.setText(decodedString);

            // Only holders whose layout has an R.id.header view show a letter; a title "Alpha"
            // gives the header "A".
            if (holder.headerView != null) {
                char firstCharacter = companyItem.title.charAt(0);
                holder.headerView.setTextColor(rootFragment.getColor());
                holder.divider.setBackgroundColor(rootFragment.getColor());
                holder.headerView.setText(String.valueOf(firstCharacter));
            }
        }
        // Restart the indicator for a recycled holder. It is stopped again in onPageFinished, or
        // when the load fails. Setting the load on the holder cancels the one for its previous item.
        holder.activityIndicator.stopAnimation();
        holder.activityIndicator.startAnimation();
        holder.svgLoad.set(ApiController.defaultInstance().loadSvg(companyItem.svg)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                        // Hiding the WebView until onPageFinished keeps the previous item's logo
                        // out of view while the new one loads.
                        holder.svgView.setAlpha(0);
                        // Centers the SVG at full height and 90% width on a transparent
                        // background, so the cell color shows through.
                        String header = "<html><head><style type=\"text/css\">body { margin:0; padding:0px; background-color:transparent; } svg { background-color:transparent; margin:auto; position:absolute; padding:0 0 0 0; top:0; left:0; right:0; bottom:0; height:100%; width:90%; }</style></head><body>";
                        String footer = "</body></html>";

                        holder.svgView.loadDataWithBaseURL("", header + result + footer, "text/html", "UTF-8", "");

                }, error -> {
                    // On failure the WebView stays at alpha 0, so the cell shows no logo.
                    holder.activityIndicator.stopAnimation();
                }));

        // Both this listener and the WebView's touch listener below put the same three extras.
        holder.view.setOnClickListener(v -> {

            Intent newIntent = new Intent(context, WebActivity.class);
            newIntent.putExtra("url", companyItem.link);
            newIntent.putExtra("title", companyItem.title);
            newIntent.putExtra("type", "partner");
            context.startActivity(newIntent);
        });

        // The WebView receives touches over the logo, so it gets its own listener; returning false
        // leaves the event to the WebView as well.
        holder.svgView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Intent newIntent = new Intent(context, WebActivity.class);
                newIntent.putExtra("url", companyItem.link);
                newIntent.putExtra("title", companyItem.title);
                newIntent.putExtra("type", "partner");
                context.startActivity(newIntent);
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        // Zero before addSection, so onBindViewHolder and getItemViewType never index a null list.
        return companies == null ? 0 : companies.size();
    }

    @Override
    public int getItemViewType(int position) {
        DM_CompanyItem item = companies.get(position);
        if (item.listType == ListType.Header) {
            return HEADER;
        }
        return ITEM;
    }

    /**
     * Does nothing before addSection. Example: copy holds "Alpha" and "Beta"; text "AL" keeps only
     * "Alpha", and an empty text restores both.
     */
    public void filter(String text) {
        if (companies != null) {
            companies.clear();
            if (text.isEmpty()) {
                companies.addAll(companiesCopy);
            } else {
                for (DM_CompanyItem item : companiesCopy) {
                    if (item.title.toLowerCase().contains(text.toLowerCase())) {
                        companies.add(item);
                    }
                }
            }
            // The whole list may have changed, so every row is rebound.
            notifyDataSetChanged();
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView headerView;
        View divider;
        TextView titleView;
        WebView svgView;
        ActivityIndicatorView activityIndicator;
        /**
         * One per holder for the holder's lifetime; each set disposes the request that was running
         * before.
         */
        SerialDisposable svgLoad = new SerialDisposable();

        ViewHolder(View view) {
            super(view);
            this.view = view;
            headerView = view.findViewById(R.id.header);
            divider = view.findViewById(R.id.divider);
            titleView = view.findViewById(R.id.title);
            svgView = view.findViewById(R.id.svgView);
            activityIndicator = view.findViewById(R.id.activityIndicator);

            // Starts hidden so no blank page shows before the first logo arrives.
            svgView.setAlpha(0);
            svgView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    svgView.setAlpha(1);
                    activityIndicator.stopAnimation();
                }
            });
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
