/*
 * Lists feed entries that arrive one page at a time, keeping each page as its own section and
 * mapping flat list positions onto a section and an index within it. FeedViewFragment adds each
 * loaded page through addSection and reads getCurrentPage to decide when to ask for the next one.
 * Tapping a row pushes a FeedItemFragment for that entry onto the root fragment.
 */
package com.belbero.krammer;

import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

class FeedRecyclerViewAdapter extends RecyclerView.Adapter<FeedRecyclerViewAdapter.ViewHolder>  {

    private final RootFragment rootFragment;
    /**
     * One list per loaded page, in arrival order.
     */
    private final ArrayList<ArrayList<DM_FeedItem>> sections = new ArrayList<>();
    private int itemsPerPage;

    FeedRecyclerViewAdapter(RootFragment rootFragment, int itemsPerPage) {
        this.rootFragment = rootFragment;
        this.itemsPerPage = itemsPerPage;
    }

    /**
     * Counts stored sections, that is, pages that brought at least one entry.
     */
    public int getCurrentPage() {
        return sections.size();
    }

    public void addSection(ArrayList<DM_FeedItem> items) {
        // Empty pages are dropped, so an empty page doesn't raise getCurrentPage and paging stops
        // there.
        if (items.size() > 0)
            sections.add(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_feed_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Assumes every section but the last holds exactly itemsPerPage entries: with 10 per page,
        // position 23 maps to section 2, entry 3.
        int sectionIndex = position / itemsPerPage;
        int entryIndex = position % itemsPerPage;

        DM_FeedItem item = sections.get(sectionIndex).get(entryIndex);
        holder.mItem = item;
        // Entities are unescaped first so encoded markup in the title is then parsed as HTML.
        Spanned text = Html.fromHtml(StringEscapeUtils.unescapeHtml4(holder.mItem.title), null, new HtmlTagHandler());
        holder.mTitleView.setText(text);
        String date = item.date;
        holder.mDateView.setText(date);
        // Content is set as plain text, without HTML parsing.
        holder.mContentView.setText(item.content);

        holder.mView.setOnClickListener(view -> {
            FeedItemFragment childController = new FeedItemFragment();
            // The detail screen's title is the entry date.
            childController.setTitle( holder.mItem.date);
            childController.item = holder.mItem;
            rootFragment.addFragment(childController);
        });
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        for (ArrayList<DM_FeedItem> section : sections) {
            itemCount += section.size();
        }
        return itemCount;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        View mView;
        TextView mTitleView;
        TextView mDateView;
        TextView mContentView;
        DM_FeedItem mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mDateView = view.findViewById(R.id.date);
            mContentView = view.findViewById(R.id.content);
        }
    }
}
