/*
 * Binds a growing list of video items to swipeable rows, each with a share action and a favorite
 * toggle. Pages arrive through addSection, which appends them and, on API 24 and up, re-sorts the
 * whole list by date. The owning fragment uses getCurrentPage to decide when to ask for more. On
 * each bind and each favorite tap, the favorites file is read again into savedItems, and a tap
 * rewrites the whole list to that file. Tapping a row opens a detail fragment through the owning
 * VideoTableFragment.
 */
package com.belbero.krammer;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.jsoup.parser.Parser;

class VideoRecyclerViewAdapter extends RecyclerView.Adapter<VideoRecyclerViewAdapter.ViewHolder> {

    /**
     * All loaded rows in display order. Only addSection changes this list, and it is never
     * cleared, so adapter positions refer to it.
     */
    private final ArrayList<DM_VideoItem> videos = new ArrayList<>();

    /**
     * Favorites as read from FILENAME. Each entry is a two-element list holding the save date as a
     * dd.MM.yyyy string at index 0 and the DM_VideoItem at index 1. It stays null until a read or
     * a first add succeeds.
     */
    private ArrayList<ArrayList<Object>> savedItems;

    /**
     * Name of the app-private file that holds the serialized favorites list.
     */
    private String FILENAME = "shk_favorites";

    /**
     * Keeps each row's swipe state keyed by the video's nid, so a recycled holder shows the open
     * or closed state of the item it now displays.
     */
    private ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    private final Context context;
    /**
     * Owner of this list: it supplies the title and video type for the detail screen and hosts the
     * fragment that a row tap opens.
     */
    private final VideoTableFragment videoTableFragment;

    /**
     * Page size sent with each list request, and the divisor in getCurrentPage.
     */
    static final int ITEMS_PER_PAGE = 10;

    /**
     * Returns the number of full pages loaded. For example, after two loads of 10 it returns 2.
     */
    public int getCurrentPage() {
        return videos.size() / ITEMS_PER_PAGE;
    }

    /**
     * Appends a page of items; an empty page changes nothing. Below API 24 the items stay in
     * arrival order.
     */
    public void addSection(ArrayList<DM_VideoItem> items) {
        if (items.size() > 0) {
            videos.addAll(items);

            // Newest first
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The whole list is sorted again, not just the new page, so items from different
                // pages interleave by date. For two parsable dates the later one sorts first,
                // because d2 is compared to d1.
                videos.sort(new Comparator<DM_VideoItem>() {
                    public int compare(DM_VideoItem o1, DM_VideoItem o2) {
                        // A new formatter is built for each comparison; the pattern expects day,
                        // month and four-digit year separated by dots.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                        try {
                            Date d1 = sdf.parse(o1.date);
                            Date d2 = sdf.parse(o2.date);

                            return d2.compareTo(d1);
                        } catch (Exception ignored) {
                        }
                        // A date that fails to parse, or is null, goes after every date that
                        // parses, so the order stays consistent; two such items count as equal.
                        return Boolean.compare(o1.date == null || sdf.parse(o1.date, new ParsePosition(0)) == null,
                                o2.date == null || sdf.parse(o2.date, new ParsePosition(0)) == null);
                    }
                });
            }

        }


    }

    VideoRecyclerViewAdapter(Context _context, VideoTableFragment _videoTableFragment) {
        context = _context;
        videoTableFragment = _videoTableFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_video_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final DM_VideoItem video = videos.get(position);

        // Binding by nid links this holder's swipe layout to the item's stored open state. With
        // open-only-one set, opening a row closes any other open row.
        viewBinderHelper.bind(holder.mSwipeRevealLayout, video.nid);
        viewBinderHelper.setOpenOnlyOne(true);

        // jsoup first turns HTML entities into characters, then the HTML markup is rendered into
        // styled text.
        final Spanned title = HtmlCompat.fromHtml(Parser.unescapeEntities(video.title, true));
        final Spanned content = HtmlCompat.fromHtml(Parser.unescapeEntities(video.content, true));

        holder.mTitleView.setText(title);
        holder.mContentView.setText(content);

        // Type label with the optional number appended: type Markt and nr 12 give "Markt 12", and
        // a null nr leaves just the type.
        String typText = video.type;
        if (video.nr != null) {
            typText = typText + " " + video.nr;
        }

        holder.mTypeView.setText(typText);
        holder.mDateView.setText(video.date);

        // Stopping first resets any animation left running from the item this holder showed
        // before.
        holder.mActivityIndicator.stopAnimation();
        holder.mActivityIndicator.startAnimation();
        // The thumbnail id becomes a full URL through the API controller before Picasso loads it
        // into the row.
        Picasso.get().load(ApiController.defaultInstance().getImageUrl(video.thumbnail)).into(holder.mImageView, new Callback() {
            @Override
            public void onSuccess() {
                holder.mActivityIndicator.stopAnimation();
            }

            @Override
            public void onError(Exception e) {
                // A failed load is handled like a success, so the spinner stops either way.
                onSuccess();
            }
        });

        // Tapping the row content opens the detail fragment with the list's title, the item's nid
        // and a video type.
        holder.mLinearLayout.setOnClickListener(view -> {
            VideoItemFragment videoItemFragment = new VideoItemFragment();
            videoItemFragment.setTitle(videoTableFragment.title);
            videoItemFragment.nid = video.nid;
            // A mixed news and market list picks the type per item: Nachrichten gives News, Markt
            // gives Market, and any other type keeps News_n_Market.
            if (videoTableFragment.videoType == VideoType.News_n_Market) {
                VideoType vtype = VideoType.News;
                if (!video.type.equals("Nachrichten")) {
                    if (!video.type.equals("Markt")) {
                        vtype = videoTableFragment.videoType;
                    } else {
                        vtype = VideoType.Market;
                    }
                }
                videoItemFragment.videoType = vtype;
            } else {
                videoItemFragment.videoType = videoTableFragment.videoType;
            }
            videoTableFragment.addFragment(videoItemFragment);
        });

        // Tints the share icon black over its drawn pixels.
        PorterDuffColorFilter porterDuffColorFilterForSquareView2 = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.SRC_ATOP);
        holder.mBtnShare.setColorFilter(porterDuffColorFilterForSquareView2);
        holder.mBtnShare.setImageResource(R.drawable.btn_navbar_share);
        holder.mTextShare.setText(context.getResources().getString(R.string.share));

        // Share action
        holder.squareShare.setOnClickListener(view -> {
            // Shares the title as the subject and the item's path as plain text through the system
            // chooser.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, video.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, video.path);
            sendIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_with)));
        });

        // Favorites action
        readSavedItems();

        // The favorite state lives in the row view's tag under the favorites button id. It is
        // reset to false on every bind because holders are reused, then set to true if any saved
        // entry has this item's nid.
        holder.mView.setTag(R.id.squareCardView1, false);


        if (savedItems != null) {
            for (int i = 0; i < savedItems.size(); i++) {
                // Entries are matched by nid, not by object identity, because saved items come
                // back from deserialization.
                if (((DM_VideoItem) savedItems.get(i).get(1)).nid.equals(video.nid)) {
                    holder.mView.setTag(R.id.squareCardView1, true);
}
            }
        }
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.SRC_ATOP);
        holder.mBtnFavorites.setColorFilter(porterDuffColorFilter);
        // The icon and label show the remove action for a favorite and the add action otherwise.
        if ((boolean) holder.mView.getTag(R.id.squareCardView1)) {
            holder.mBtnFavorites.setImageResource(R.drawable.btn_tabbar_favoriten_active_hover_focus);
            holder.mTextFavorites.setText(context.getResources().getString(R.string.remove_from_favorites));
        } else {
            holder.mBtnFavorites.setImageResource(R.drawable.btn_navbar_favorite);
            holder.mTextFavorites.setText(context.getResources().getString(R.string.add_to_favorites));
        }
        // A tap toggles the state recorded in the tag and rewrites the whole favorites file.
        holder.squareFavorites.setOnClickListener(view -> {
            // Another screen may have changed the file since this row was bound.
            readSavedItems();

            // Adding: the row switches to the favorite look first, then the entry is appended and
            // saved.
            if (!(boolean) holder.mView.getTag(R.id.squareCardView1)) {
                holder.mBtnFavorites.setImageResource(R.drawable.btn_tabbar_favoriten_active_hover_focus);
                holder.mTextFavorites.setText(context.getResources().getString(R.string.remove_from_favorites));
                holder.mView.setTag(R.id.squareCardView1, true);
                try {
                    if (savedItems == null) {
                        savedItems = new ArrayList<>();
                    }
                    // openFileOutput in private mode replaces the file, so the full list is
                    // written each time.
                    FileOutputStream fos = context.openFileOutput(FILENAME, context.MODE_PRIVATE);
                    ObjectOutput out = new ObjectOutputStream(fos);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    ArrayList<Object> list = new ArrayList<Object>();
                    // Entry layout is the save date as dd.MM.yyyy at index 0 and the video at
                    // index 1, matching the reads above.
                    list.add(sdf.format(new Date()));
                    list.add(video);
                    savedItems.add(list);
                    out.writeObject(savedItems);
                    out.close();
                } catch (Exception e) {
                    // Any failure is logged and not rethrown.
                    Log.d(this.getClass().getName(), "error: " + e.getLocalizedMessage());
                }
            } else {
                if ((boolean) holder.mView.getTag(R.id.squareCardView1) == true) {
                    holder.mBtnFavorites.setImageResource(R.drawable.btn_navbar_favorite);
                    holder.mTextFavorites.setText(context.getResources().getString(R.string.add_to_favorites));

                    // Removing: the row returns to the add look, then every entry with this nid is
                    // dropped and the rest is saved.
                    holder.mView.setTag(R.id.squareCardView1, false);

                    try {
                        FileOutputStream fos = context.openFileOutput(FILENAME, context.MODE_PRIVATE);
                        ObjectOutput out = new ObjectOutputStream(fos);
                        // remove(i--) steps back so the entry that moves into slot i is checked
                        // too. For entries A, B, B, C, removing B at index 1 makes the loop check
                        // index 1 again, where the second B now sits, so both are removed.
                        for (int i = 0; i < savedItems.size(); i++) {
                            if (((DM_VideoItem) savedItems.get(i).get(1)).nid.equals(video.nid)) {
                                savedItems.remove(i--);
                            }
                        }

                        out.writeObject(savedItems);
                        out.close();
                    } catch (StreamCorruptedException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * Loads the saved favorites from the private file. It is read on every bind and before every
     * favorite tap. If it is missing or unreadable, savedItems keeps its previous value, which may
     * be null.
     */
    private void readSavedItems() {
        // Both streams are closed by try-with-resources whether or not the read succeeds.
        try (FileInputStream fis = context.openFileInput(FILENAME);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            // Replaces the whole cached list. The cast is unchecked, so entry contents are only
            // checked when they are used.
            savedItems = (ArrayList<ArrayList<Object>>) is.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * Holds the row's views, looked up once by id when the row is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final TextView mTitleView;
        final SwipeRevealLayout mSwipeRevealLayout;
        final LinearLayout mLinearLayout;
        final TextView mContentView;
        final TextView mTypeView;
        final TextView mDateView;
        final ImageView mImageView;
        final TextView mTextFavorites;
        final TextView mTextShare;
        final ImageView mBtnFavorites;
        final ImageView mBtnShare;
        /**
         * The two square action buttons revealed by swiping: favorites and share.
         */
        final SquareCardView squareFavorites;
        final SquareCardView squareShare;
        final ActivityIndicatorView mActivityIndicator;


        ViewHolder(View view) {
            super(view);
            this.mView = view;
            mSwipeRevealLayout = view.findViewById(R.id.swipelayout);
            mTitleView = view.findViewById(R.id.title);
            mLinearLayout = view.findViewById(R.id.first_layout);
            mContentView = view.findViewById(R.id.content);
            mTypeView = view.findViewById(R.id.type);
            mDateView = view.findViewById(R.id.date);
            mImageView = view.findViewById(R.id.imageView);
            mTextFavorites = view.findViewById(R.id.favorites_text);
            mTextShare = view.findViewById(R.id.share_text);
            mBtnFavorites = view.findViewById(R.id.btn_favorites);
            mBtnShare = view.findViewById(R.id.btn_share);
            squareFavorites = view.findViewById(R.id.squareCardView1);
            squareShare = view.findViewById(R.id.squareCardView2);
            mActivityIndicator = view.findViewById(R.id.activityIndicator);
        }

        @Override
        public String toString() {
            // Adds the content text to the default description for debug output.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
