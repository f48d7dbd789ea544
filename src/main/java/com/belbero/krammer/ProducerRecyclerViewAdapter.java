/*
 * Binds producer entries either to a grid of logos or to a list with optional letter headers,
 * chosen once by the page type given at construction. addSection hands in the data and keeps a
 * second copy, so filter can narrow the shown list in place and restore it from the copy. Each
 * bind loads the entry's SVG markup through ApiController, wraps it in an HTML page for the
 * holder's WebView, and reveals it when the page has finished. A tap opens either a web page or a
 * video table filtered by the entry.
 */
package com.belbero.krammer;

import android.content.Intent;
import android.text.Spanned;
import android.util.Log;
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

public class ProducerRecyclerViewAdapter extends RecyclerView.Adapter<ProducerRecyclerViewAdapter.ViewHolder> {

	/**
	 * View type codes returned by getItemViewType; they only choose layouts when pageType is 1.
	 */
	private static final int HEADER = 0;
    private static final int ITEM = 1;
	
	private static final String TAG = ProducerRecyclerViewAdapter.class.getCanonicalName();

    /**
     * The list currently shown is the same object the caller passed to addSection, so filter
     * changes that caller's list too, while producersCopy is this adapter's own full copy.
     */
    private ArrayList<DM_ProducerItem> producers;
    private ArrayList<DM_ProducerItem> producersCopy;

    private ProducerViewFragment rootFragment;
    private int pageType;

    /**
     * A pageType of 1 selects the list layouts; any other value, such as the 2 used for grids,
     * selects the grid item layout.
     */
    ProducerRecyclerViewAdapter(ProducerViewFragment pageFragment, int pageType) {
    	this.producersCopy = new ArrayList<>();
        this.rootFragment = pageFragment;
        this.pageType = pageType;
    }

    /**
     * Replaces any earlier data but sends no change notification of its own.
     */
    void addSection(ArrayList<DM_ProducerItem> producers) {
        this.producers = producers;
        this.producersCopy.clear();
        this.producersCopy.addAll(producers);
    }

    //region Overrides
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // In list mode, a viewType other than HEADER or ITEM falls through to the grid layout
        // below.
        if (pageType == 1) {
            if (viewType == HEADER) {
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_list_header_item, parent, false));
            } else if (viewType == ITEM) {
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_list_item, parent, false));
            }
        }

        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Get the item...
        final DM_ProducerItem item = producers.get(position);
        // Stopping and then starting restarts the spinner for the new entry, and it runs until the
        // page finishes loading or the load fails.
        holder.activityIndicator.stopAnimation();
        holder.activityIndicator.startAnimation();

        // Load SVG Source, cancelling the load of the holder's previous item...
        holder.svgLoad.set(ApiController.defaultInstance().loadSvg(item.svg)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(html -> {
                    // Kept hidden until onPageFinished in the ViewHolder sets alpha back to 1, so
                    // neither the previous entry's logo nor a half-rendered page shows.
                    holder.svgView.setAlpha(0);
                    // Embeds the SVG markup in a page with a transparent background, centred by
                    // absolute positioning at full height and 90% width.
                    holder.svgView.loadDataWithBaseURL("",
                            "<html>" +
                            "<head>" +
                            "<style type=\"text/css\">" +
                                "body {" +
                                " margin:0;" +
                                " padding:0px;" +
                                " background-color:transparent;" +
                                " }" +
                                " " +
                                "svg {" +
                                " background-color:transparent;" +
                                " margin:auto;" +
                                " position:absolute;" +
                                " padding:0 0 0 0;" +
                                " top:0;" +
                                " left:0;" +
                                " right:0;" +
                                " bottom:0;" +
                                " height:100%;" +
                                " width:90%;" +
                                " }" +
                            "</style>" +
                            "</head>" +
                            "<body>" + html + "</body></html>", "text/html", "UTF-8", "");
                }, error -> {
                    // String.valueOf turns a null error message into the text null before it is
                    // logged.
                    Log.d(TAG, String.valueOf(error.getLocalizedMessage()));
                    holder.activityIndicator.stopAnimation();
                }));

        // The listener is replaced on every bind, so it always captures the holder's current item.
        holder.svgView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // An id starting with an http or https scheme is opened as a web address in
                // WebActivity; any other id, for example a numeric one, filters a Montage video
                // table pushed onto the root fragment.
                if (item.nid.startsWith("https://") || item.nid.startsWith("http://")) {
                    Intent intent = new Intent(rootFragment.getContext(), WebActivity.class);
                    intent.putExtra("url", item.nid);
                    intent.putExtra("title", item.title);
                    intent.putExtra("type", "montage");
                    rootFragment.getContext().startActivity(intent);
                } else {
                    VideoTableFragment fragment = new VideoTableFragment();
                    fragment.setFilterId(item.nid);
                    fragment.videoType = VideoType.Montage;
                    fragment.setTitle(item.title);
                    rootFragment.addFragment(fragment);
                }
            }

            // Returning false leaves the event unconsumed, so the WebView still handles the touch
            // itself.
            return false;
        });

        // Grid items stop here, because only the list layouts bind a title and a header.
        if (pageType != 1)
            return;

        Spanned title = HtmlCompat.fromHtml(item.title);
        holder.title.setText(title);

        // Only layouts that contain a header view go further; the others return after the title is
        // set.
        if (holder.header == null)
            return;

        // The header shows the raw title's first character, e.g. a title Zinc gives Z, so the
        // title must be non-empty for charAt(0).
        char firstCharacter = item.title.charAt(0);
        holder.header.setTextColor(rootFragment.getColor());
        holder.viewDivider.setBackgroundColor(rootFragment.getColor());
        holder.header.setText(Character.toString(firstCharacter));
    }

    @Override
    public int getItemCount() {
        // Returns zero until addSection has supplied a list.
        return producers == null ? 0 : producers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView calls this only for positions below getItemCount, so producers is non-null
        // here.
        return producers.get(position).listType == ListType.Header ? HEADER : ITEM;
    }

    //endregion

    //region Helper
    void filter(String searchText){
        // Before addSection there is nothing to filter, and the call does nothing.
        if(producers != null){
            producers.clear();

            // If no search text exists, restore the full producer list...
            if(searchText.isEmpty()){
                producers.addAll(producersCopy);

                // Or search for matching producers in the full list...
            } else {
                for(DM_ProducerItem item : producersCopy){
                    // Matches the search text anywhere in the raw title, ignoring case, and keeps
                    // the copy's order; e.g. searching ab keeps Kabel, and header entries are
                    // matched by their title like any other entry.
                    if(item.title.toLowerCase().contains(searchText.toLowerCase()))
                        producers.add(item);
                }
            }

            // Any number of rows may have changed, so every row is rebound.
            notifyDataSetChanged();
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView header;
        View viewDivider;
        TextView title;
        WebView svgView;
        ActivityIndicatorView activityIndicator;
        /**
         * Setting a new load disposes the one it replaces, so a late SVG result cannot land in a
         * holder already rebound to another entry.
         */
        SerialDisposable svgLoad = new SerialDisposable();

        ViewHolder(View view) {
            super(view);
            this.view = view;

            // findViewById returns null for ids missing from the inflated layout; header, divider
            // and title may be absent, but svgView and activityIndicator are used unconditionally
            // and must exist in every item layout.
            this.header = view.findViewById(R.id.header);
            this.viewDivider = view.findViewById(R.id.divider);
            this.title = view.findViewById(R.id.title);
            this.svgView = view.findViewById(R.id.svgView);
            this.activityIndicator = view.findViewById(R.id.activityIndicator);

            this.svgView.setAlpha(0);
            // Reveals the WebView and stops the spinner once the content has rendered, pairing
            // with the alpha reset in onBindViewHolder.
            this.svgView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    svgView.setAlpha(1);
                    activityIndicator.stopAnimation();
                }
            });
        }
    }
    //endregion
}
