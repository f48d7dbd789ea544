/*
 * Shows a list of video items, one cell each with the HTML-decoded title, the type with an
 * optional number, the date and a thumbnail that Picasso loads behind an activity indicator.
 * Tapping a cell pushes a VideoItemFragment onto the given RootFragment, carrying the adapter's
 * VideoType and the item itself. addSection replaces the list without calling any notify method.
 */
package com.belbero.krammer;

import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

class MediRecyclerViewAdapter extends RecyclerView.Adapter<MediRecyclerViewAdapter.ViewHolder> {

    private VideoType videoType;

    private ArrayList<DM_VideoItem> items;
    private final RootFragment rootFragment;
    /**
     * One tag handler is shared by every bind.
     */
    private HtmlTagHandler htmlTagHandler = new HtmlTagHandler();


    MediRecyclerViewAdapter(RootFragment rootFragment, VideoType videoType) {
        this.rootFragment = rootFragment;
        this.videoType = videoType;
    }

    /**
     * Replaces the whole list rather than appending to it. The caller's list is stored by
     * reference, so later changes to it show through here.
     */
    public void addSection(ArrayList<DM_VideoItem> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_medi_cell, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final DM_VideoItem mItem = items.get(position);
        // Entities are decoded first and the result is then parsed as HTML. For example,
        // "&lt;b&gt;Hi&lt;/b&gt;" becomes "<b>Hi</b>" and is shown as a bold "Hi".
        Spanned spanned = Html.fromHtml(StringEscapeUtils.unescapeHtml4(mItem.title), null, htmlTagHandler);
        holder.mTitleView.setText(spanned);
        String t = mItem.type;
        // For example, type "Reportage" with nr "12" shows "Reportage 12". Without a number, only
        // the type is shown.
        if (mItem.nr != null) {
            t += " " + mItem.nr;
        }
        holder.mTypeView.setText(t);
        holder.mDateView.setText(mItem.date);
        // Stopping before starting restarts the indicator for a recycled holder whose previous
        // animation may still be running.
        holder.mActivityIndicator.stopAnimation();
        holder.mActivityIndicator.startAnimation();

        String imageUrl = ApiController.defaultInstance().getImageUrl(mItem.thumbnail);

        Picasso.get().load(imageUrl).into(holder.mImageView, new Callback() {
            @Override
            public void onSuccess() {
                holder.mActivityIndicator.stopAnimation();
            }

            @Override
            public void onError(Exception e) {

            }
        });

        // The listener is set again on each bind, so a recycled cell opens the item it currently
        // shows.
        holder.mLinearLayout.setOnClickListener(v -> {
            VideoItemFragment videoItemFragment = new VideoItemFragment();
            videoItemFragment.setTitle(mItem.type.toUpperCase());
            videoItemFragment.nid = mItem.nid;
            videoItemFragment.videoType = videoType;
            videoItemFragment.item = mItem;
            rootFragment.pushFragment(videoItemFragment);
        });
    }

    @Override
    public int getItemCount() {
        // Before addSection is called the list is null and the adapter shows no cells.
        return items == null ? 0 : items.size();
    }

    /**
     * Looks up the cell's views once, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mTitleView;
        final LinearLayout mLinearLayout;
        final TextView mTypeView;
        final TextView mDateView;
        final ImageView mImageView;
        final ActivityIndicatorView mActivityIndicator;


        ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mLinearLayout = view.findViewById(R.id.linear_layout);
            mTypeView = view.findViewById(R.id.type);
            mDateView = view.findViewById(R.id.date);
            mImageView = view.findViewById(R.id.imageView);
            mActivityIndicator = view.findViewById(R.id.activityIndicator);
        }
    }
}
