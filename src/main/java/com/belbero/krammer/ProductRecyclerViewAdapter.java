/*
 * Binds producer entries into list or grid cells for ProductViewFragment, loads each entry's SVG
 * into a WebView, and opens a filtered VideoTableFragment on tap. addSection hands the adapter a
 * list that filter later empties and refills in place. A separate copy keeps every entry, so an
 * empty query can restore them. In list mode (pageType 1), header rows get their own layout
 * showing the title's first letter. Grid mode uses one cell layout for every row.
 */
package com.belbero.krammer;

import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.SerialDisposable;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

class ProductRecyclerViewAdapter extends RecyclerView.Adapter<ProductRecyclerViewAdapter.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder only tells them apart when
     * pageType is 1.
     */
    private static final int HEADER = 0;
    private static final int ITEM = 1;

    /**
     * The list passed to addSection, held by reference; filter empties and refills it, so the
     * caller's list object changes too.
     */
    private ArrayList<DM_ProducerItem> producers;
    /**
     * Snapshot of every entry from the last addSection and the source that filter draws from; it
     * is a separate list, so clearing producers loses no entries.
     */
    private ArrayList<DM_ProducerItem> producersCopy = new ArrayList<>();
    /**
     * 1 selects list layouts with headers and styled titles; any other value, such as 2 for the
     * grid, selects the grid cell for every row.
     */
    private int pageType;
    private HtmlTagHandler htmlTagHandler = new HtmlTagHandler();
    private ProductViewFragment rootFragment;

    ProductRecyclerViewAdapter(ProductViewFragment rootFragment, int pageType) {
        this.rootFragment = rootFragment;
        this.pageType = pageType;
    }

    /**
     * Replaces both lists but sends no change notification, so the caller must refresh the view.
     */
    void addSection(ArrayList<DM_ProducerItem> producers) {
        this.producers = producers;
        producersCopy.clear();
        producersCopy.addAll(producers);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView header;
        View viewDivider;
        TextView title;
        WebView svgView;
        ActivityIndicatorView activityIndicator;
        SerialDisposable svgLoad = new SerialDisposable();

        ViewHolder(View view) {
            super(view);
            this.view = view;
            header = view.findViewById(R.id.header);
            viewDivider = view.findViewById(R.id.divider);
            title = view.findViewById(R.id.title);
            svgView = view.findViewById(R.id.svgView);
            activityIndicator = view.findViewById(R.id.activityIndicator);

            // Hidden until the page finishes so that a blank or stale picture never shows while
            // the spinner runs; the client below reveals it and stops the spinner.
            svgView.setAlpha(0);
            svgView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView w, String s) {
                    svgView.setAlpha(1.0f);
                    activityIndicator.stopAnimation();
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and item layouts apply only in list mode; in grid mode a header row still gets
        // the grid cell.
        if (pageType == 1 && viewType == HEADER) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_list_header_item, parent, false));
        } else if (pageType == 1 && viewType == ITEM){
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_list_item, parent, false));
        } else {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_grid_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final DM_ProducerItem item = producers.get(position);
        if (pageType == 1) {
            // The title is HTML-unescaped first and then parsed as HTML with the custom tag
            // handler, so entities such as &amp; and inline tags render as styled text.
            Spanned spanned = Html.fromHtml(StringEscapeUtils.unescapeHtml4(item.title), null, htmlTagHandler);
            holder.title.setText(spanned);

            // findViewById gives null when the inflated layout has no header view, so this checks
            // the layout rather than the view type. The header shows the raw title's first
            // character, e.g. 'D' for 'Dachrinnen', in the fragment's color.
            if (holder.header != null) {
                Character character = item.title.charAt(0);
                holder.header.setTextColor(rootFragment.getColor());
                holder.viewDivider.setBackgroundColor(rootFragment.getColor());
                holder.header.setText(character.toString());
            }
        }

        // Stopping first resets an indicator that a recycled holder may still be running, and
        // setting the load on the holder cancels the one for its previous entry.
        holder.activityIndicator.stopAnimation();
        holder.activityIndicator.startAnimation();
        // The result is delivered on the main thread because the WebView may only be touched
        // there.
        holder.svgLoad.set(ApiController.defaultInstance().loadSvg(item.svg).observeOn(AndroidSchedulers.mainThread()).subscribe(svg -> {
            holder.svgView.setAlpha(0);
            // The SVG is wrapped in a page with a transparent, margin-free body and the image
            // absolutely centered at full height and 90% width, so the WebView shows only the
            // drawing.
            String data = "<html><head><style type=\"text/css\">body { margin:0; padding:0px; background-color:transparent; } svg { background-color:transparent; margin:auto; position:absolute; padding:0 0 0 0; top:0; left:0; right:0; bottom:0; height:100%; width:90%; }</style></head><body>" + svg + "</body></html>";
            // The page is self-contained, so empty base and history URLs suffice; onPageFinished
            // then fades it in.
            holder.svgView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
        }, error -> {
            // On failure the spinner stops and the view stays at alpha 0.
            holder.activityIndicator.stopAnimation();
        }));

        // Listeners are set on every bind so that a recycled cell opens its current entry: a
        // VideoTableFragment filtered by the entry's nid and titled with it.
        holder.view.setOnClickListener(v -> {
            VideoTableFragment fragment = new VideoTableFragment();
            fragment.setFilterId(item.nid);
            fragment.videoType = VideoType.Product;
            fragment.setTitle(item.title);
            rootFragment.addFragment(fragment);

        });

        // Returning false leaves the touch to the WebView as well; the fragment opens on finger
        // lift only.
        holder.svgView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                VideoTableFragment fragment = new VideoTableFragment();
                fragment.setFilterId(item.nid);
                fragment.videoType = VideoType.Product;
                fragment.setTitle(item.title);
                rootFragment.addFragment(fragment);
            }
            return false;
        });

    }

    @Override
    public int getItemCount() {
        // Zero until addSection has run, so an adapter attached before its load finishes shows
        // nothing.
        if (producers == null)
            return 0;
        return this.producers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // listType is set on each entry before addSection, through
        // Extensions.determineViewTypeForProducers in ProductViewFragment.
        ListType listType = producers.get(position).listType;
        if (listType == ListType.Header)
            return HEADER;
        else
            return ITEM;
    }

    /**
     * Case-insensitive substring match of the query against each title in the full copy,
     * rebuilding producers in place; e.g. 'ro' keeps 'Rohr' and 'Profil'. An empty query restores
     * every entry, and nothing happens before addSection.
     */
    void filter(String text) {
        if (producers == null)
            return;
        producers.clear();
        if (text.isEmpty()) {
            producers.addAll(producersCopy);
        } else {
            for (DM_ProducerItem item: producersCopy) {
                if(item.title.toLowerCase().contains(text.toLowerCase())) {
                    producers.add(item);
                }
            }
        }
        // A full refresh, since rows can both vanish and return.
        notifyDataSetChanged();
    }
}
