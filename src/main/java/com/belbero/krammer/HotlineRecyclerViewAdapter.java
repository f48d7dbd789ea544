/*
 * Binds company entries to RecyclerView cells, either as a grid of logos or, when pageType is 1,
 * as a titled list with letter header rows. addSection stores the list to show and keeps a
 * snapshot that filter rebuilds it from on each search. onBindViewHolder renders the title,
 * fetches the logo SVG through ApiController, and wraps it in an HTML page for the cell's WebView.
 * It also wires taps to open a WebActivity or to hand a HotlineItemFragment to the owning
 * fragment. Each ViewHolder owns the subscription for its current logo load.
 */
package com.belbero.krammer;

import android.content.Intent;
import android.text.Html;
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

import org.apache.commons.lang3.StringEscapeUtils;

class HotlineRecyclerViewAdapter extends RecyclerView.Adapter<HotlineRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = HotlineRecyclerViewAdapter.class.getCanonicalName();

    /**
     * Owning fragment. It supplies the header color and the context, and it receives item
     * fragments on tap.
     */
    private final HotlineViewFragment rootFragment;

    /**
     * Holds the list passed to addSection, which filter clears and refills in place. It is null
     * until then, and getItemCount reports 0.
     */
    private ArrayList<DM_CompanyItem> companies = null;
    /**
     * Unfiltered snapshot taken in addSection. filter always rebuilds companies from it, so the
     * visible list can shrink and grow again as the search text changes.
     */
    private ArrayList<DM_CompanyItem> companiesCopy = new ArrayList<>();

    private HtmlTagHandler htmlTagHandler = new HtmlTagHandler();

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final int HEADER = 0;
    private final int ITEM = 1;

    /**
     * 1 selects list layouts with titles and headers; any other value uses the grid cell for every
     * row. HotlineViewFragment passes its LIST (1) or GRID (2) constant.
     */
    private int pageType;

    HotlineRecyclerViewAdapter(HotlineViewFragment root, int pageType) {
        rootFragment = root;
        this.pageType = pageType;
    }

    /**
     * Replaces the data and snapshots it for filtering. It sends no change notification itself.
     */
    public void addSection(ArrayList<DM_CompanyItem> list) {
        companies = list;

        companiesCopy.clear();
        companiesCopy.addAll(list);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        if (pageType == 1) {
            // In list mode the view type picks the header layout or the plain item layout.
            if (viewType == HEADER) {
                View headerView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.fragment_list_header_item, parent, false);

                return new ViewHolder(headerView);
            } else if (viewType == ITEM) {
                View itemView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.fragment_list_item, parent, false);

                return new ViewHolder(itemView);
            }
        }
        // Grid mode, or an unknown view type in list mode, falls through to the grid cell.
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.fragment_grid_item, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // position indexes companies, which filter may have shrunk.
        final DM_CompanyItem company = companies.get(position);

        if (pageType == 1) {
            // Titles may carry HTML entities. They are unescaped first, so "&amp;" becomes "&"
            // before the tags are parsed.
            Spanned sp = Html.fromHtml(
                    StringEscapeUtils.unescapeHtml4(company.title),
                    null,
                    htmlTagHandler
            );
            holder.mTitleView.setText(sp);

            // Only layouts with R.id.header give a non-null mHeaderView, so only header rows show
            // the first character of the title, e.g. "Heizung" gives "H", in the fragment's color.
            if (holder.mHeaderView != null) {
                Character headerTitle = company.title.charAt(0);

                holder.mHeaderView.setTextColor(rootFragment.getColor());
                holder.mDivider.setBackgroundColor(rootFragment.getColor());
                holder.mHeaderView.setText(headerTitle.toString());
            }
        }

        // Stopping and then starting restarts the spinner for a rebound cell. onPageFinished or
        // the error branch stops it again.
        holder.mActivityIndicator.stopAnimation();
        holder.mActivityIndicator.startAnimation();


        // The result is observed on the main thread because the callback touches views. Setting it
        // on the holder cancels the load of the holder's previous item.
        holder.mSvgLoad.set(ApiController.defaultInstance()
                .loadSvg(company.svg)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(svg -> {
                    // Hidden until onPageFinished sets alpha back to 1, so the logo appears only
                    // once the page has loaded.
                    holder.mSvgView.setAlpha(0);

                    String mimeType = "text/html";

                    // Centres the svg absolutely in a transparent body at full height and 90%
                    // width, so the logo scales to the cell.
                    String css = "<style type=\"text/css\">" +
                            "body { margin:0; padding:0px; background-color:transparent; } svg { background-color:transparent; margin:auto; position:absolute; padding:0 0 0 0; top:0; left:0; right:0; bottom:0; height:100%; width:90%; }" +
                            "</style>";

                    String header = "<html><head>" + css + "</head><body>";
                    String footer = "</body></html>";

                    String svgData = header + svg + footer;

                    // The page is built in memory, so both the base URL and the history URL are
                    // empty.
                    holder.mSvgView.loadDataWithBaseURL("", svgData, mimeType, "UTF-8", "");

                }, error -> {
                    // String.valueOf keeps a null message from reaching Log.d as null.
                    Log.d(TAG, String.valueOf(error.getLocalizedMessage()));
                    holder.mActivityIndicator.stopAnimation();
                }));

        // directOpen entries open their link in WebActivity. Other entries push a
        // HotlineItemFragment carrying the company through the root fragment.
        holder.mView.setOnClickListener(v -> {
            if (company.directOpen) {
                Intent browserIntent = new Intent(rootFragment.getContext(), WebActivity.class);
                browserIntent.putExtra("url", company.link);
                browserIntent.putExtra("title", company.title);
                browserIntent.putExtra("type", "hotlines");

                rootFragment.getContext().startActivity(browserIntent);

            } else {
                HotlineItemFragment fragment = new HotlineItemFragment();
                fragment.setTitle(company.title);
                fragment.company = company;

                rootFragment.addFragment(fragment);
            }

        });

        // Touches on the WebView do not reach mView's click listener, so the same action runs here
        // on ACTION_UP. Returning false leaves the event to the WebView's own handling.
        holder.mSvgView.setOnTouchListener((view, motionEvent) -> {

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (company.directOpen) {
                    Intent browserIntent = new Intent(rootFragment.getContext(), WebActivity.class);
                    browserIntent.putExtra("url", company.link);
                    browserIntent.putExtra("title", company.title);
                    browserIntent.putExtra("type", "hotlines");

                    rootFragment.getContext().startActivity(browserIntent);

                } else {
                    HotlineItemFragment fragment = new HotlineItemFragment();
                    fragment.setTitle(company.title);
                    fragment.company = company;

                    rootFragment.addFragment(fragment);
                }
            }

            return false;
        });
    }

    @Override
    public int getItemCount() {
        if (companies == null)
            return 0;

        return companies.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows are decided by the ListType set on each item. Grid mode ignores the result
        // in onCreateViewHolder.
        DM_CompanyItem company = companies.get(position);

        if (company.listType == ListType.Header) {
            return HEADER;
        } else {
            return ITEM;
        }
    }

    /**
     * Case-insensitive substring match of titles against the snapshot, e.g. "ter" keeps "Peter"
     * and "TERRA"; empty text restores every entry. Header items are matched by their own title
     * too. Before addSection this does nothing.
     */
    public void filter(String searchText) {
        if (companies != null) {
            companies.clear();
            if (searchText.isEmpty()) {
                companies.addAll(companiesCopy);
            } else {
                for (DM_CompanyItem item : companiesCopy) {
                    if (item.title.toLowerCase().contains(searchText.toLowerCase())) {
                        companies.add(item);
                    }
                }

            }
            notifyDataSetChanged();
        }
    }

    /**
     * Serves every layout. header and divider come back null in layouts that lack them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View mView;

        TextView mTitleView;
        WebView mSvgView;

        TextView mHeaderView;
        View mDivider;

        ActivityIndicatorView mActivityIndicator;

        /**
         * Holds the current logo subscription; set disposes the one it replaces.
         */
        SerialDisposable mSvgLoad = new SerialDisposable();

        ViewHolder(View view) {
            super(view);

            mView = view;

            mHeaderView = view.findViewById(R.id.header);
            mDivider = view.findViewById(R.id.divider);

            mTitleView = view.findViewById(R.id.title);
            mSvgView = view.findViewById(R.id.svgView);
            mActivityIndicator = view.findViewById(R.id.activityIndicator);

            mSvgView.setAlpha(0);

            // Reveals the logo and stops this holder's spinner once the page finishes.
            mSvgView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    mSvgView.setAlpha(1);
                    mActivityIndicator.stopAnimation();
                }
            });
        }
    }
}
