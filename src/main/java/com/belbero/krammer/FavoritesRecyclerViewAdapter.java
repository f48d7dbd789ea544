/*
 * Backs the favorites list with one row per saved item, taken from two parallel lists: the items
 * and the date each was saved. A row gets the header layout when its date differs from the row
 * before it, so rows are grouped under date headings. Today's and yesterday's dates are shown as
 * localized words. Binding fills the text fields, loads the thumbnail with Picasso behind a
 * spinner, and makes a tap push a FavoriteItemFragment for that item onto the owning RootFragment.
 */
package com.belbero.krammer;

import android.content.Context;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

class FavoritesRecyclerViewAdapter
        extends RecyclerView.Adapter<FavoritesRecyclerViewAdapter.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder: 0 for a row
     * that starts a date group, 1 for any other row.
     */
    private final int HEADER;
    private final int ITEM;
    private final RootFragment rootFragment;
    private final Context context;
    /**
     * Starts empty, so getItemCount is 0 and dates, still null, is never read until addSection is
     * called.
     */
    private ArrayList<DM_VideoItem> items = new ArrayList<>();
    private ArrayList<String> dates = null;

    FavoritesRecyclerViewAdapter(Context context, RootFragment rootFragment) {
        HEADER = 0;
        ITEM = 1;

        this.context = context;
        this.rootFragment = rootFragment;
    }

    /**
     * Replaces both lists. They must be the same length and in the same order, since one position
     * indexes both.
     */
    public void addSection(ArrayList<DM_VideoItem> aItems, ArrayList<String> aDates) {
        this.items = aItems;
        this.dates = aDates;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts go through the same ViewHolder; fields whose id is missing from a layout
        // stay null.
        if (viewType == HEADER) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_favorites_header_item, parent, false));
        } else {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_favorites_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final DM_VideoItem item = items.get(position);

        holder.mTitleView.setText(item.title);
        // Content is unescaped before parsing, as on the detail screen.
        Spanned html = Html.fromHtml(StringEscapeUtils.unescapeHtml4(item.content), null, new HtmlTagHandler());
        holder.mContentView.setText(html);

        String type = (item.nr != null) ? item.type + " " + item.nr : item.type;
        holder.mTypeView.setText(type);
        holder.mDateView.setText(item.date);
        holder.mTitleView.setText(item.title);

        // Only the header layout has this label, so a non-null view means the row starts a date
        // group.
        if (holder.mHeaderView != null) {

            // Works because saved dates use the same "dd.MM.yyyy" pattern as these helpers; any
            // other date is shown as stored.
            if (dates.get(position).equals(getYesterdayDateString())) {
                holder.mHeaderView.setText(context.getResources().getString(R.string.favorites_yesterday));
            } else if (dates.get(position).equals(getTodayDateString())) {
                holder.mHeaderView.setText(context.getResources().getString(R.string.favorites_today));
            } else {
                holder.mHeaderView.setText(dates.get(position));
            }
        }

        // Stopping first restarts the spinner on a recycled row that may still be animating from
        // its previous item.
        holder.mActivityIndicator.stopAnimation();
        holder.mActivityIndicator.startAnimation();

        Picasso.get()
                .load(ApiController
                        .defaultInstance()
                        .getImageUrl(item.thumbnail))
                .into(holder.mImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.mActivityIndicator.stopAnimation();
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });

        // The item is captured on each bind, so a recycled row opens the item it now shows.
        holder.mView.setOnClickListener(view -> {

            FavoriteItemFragment favoriteItemFragment = new FavoriteItemFragment();
            favoriteItemFragment.setTitle(context.getResources().getString(R.string.section_3));
            favoriteItemFragment.mItem = item;
            favoriteItemFragment.nid = item.nid;
            rootFragment.pushFragment(favoriteItemFragment);

        });
    }

    private String getYesterdayDateString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return dateFormat.format(cal.getTime());
    }

    private String getTodayDateString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        // Adding zero days leaves the current date, so this returns today's date in the shared
        // format.
        cal.add(Calendar.DATE, 0);
        return dateFormat.format(cal.getTime());
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With dates [d1, d1, d2], positions 0 and 2 get HEADER and position 1 gets ITEM; position
        // 0 always gets HEADER.
        String date = dates.get(position);

        if (position == 0 || position > 0 && !date.equals(dates.get(position - 1))) {
            return HEADER;
        } else {
            return ITEM;
        }
    }

    /**
     * Holds every view either layout may contain; a lookup that finds no view leaves its field
     * null.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View mView, mDivider;
        TextView mHeaderView, mTitleView, mContentView, mTypeView, mDateView;
        LinearLayout mLinearLayout;
        ImageView mImageView;
        ActivityIndicatorView mActivityIndicator;

        ViewHolder(final View itemView) {
            super(itemView);
            mView = itemView;
            mHeaderView = itemView.findViewById(R.id.header);
            mDivider = itemView.findViewById(R.id.divider);
            mTitleView = itemView.findViewById(R.id.title);
            mLinearLayout = itemView.findViewById(R.id.first_layout);
            mContentView = itemView.findViewById(R.id.content);
            mTypeView = itemView.findViewById(R.id.type);
            mDateView = itemView.findViewById(R.id.date);
            mImageView = itemView.findViewById(R.id.imageView);
            mActivityIndicator = itemView.findViewById(R.id.activityIndicator);
        }
    }
}
