/*
 * Shows one saved video item in detail and lets the user share it, play it, or toggle it in the
 * favorites list kept in a private app file. initScreen styles the parent's toolbar and reads the
 * file to set isFavorite by comparing nid. onCreateView fills in the item's fields and then loads
 * the thumbnail with Picasso. Only when that load ends, whether it succeeds or fails, does the
 * callback set the favorite tint, hide the spinner and attach the play, favorite and share click
 * handlers. The file holds a serialized list whose entries are two-element lists: a date string at
 * index 0 and the DM_VideoItem at index 1.
 */
package com.belbero.krammer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

public class FavoriteItemFragment extends RootFragment {

    /**
     * Set in onAttach. getColor, the file reads and writes and every click handler use it, so none
     * of them can run before the fragment is attached.
     */
    private Context context;
    /**
     * Assigned by the caller before the fragment is shown; onCreateView dereferences it without a
     * null check.
     */
    public DM_VideoItem mItem;
    /**
     * The favorites list screen reads the same private file name, so both screens see the same
     * saved entries.
     */
    private String FILENAME = "shk_favorites";
    /**
     * Decides both the favorite icon and which branch a tap takes, add or remove; each tap flips
     * it.
     */
    private boolean isFavorite = true;
    private ImageView thumbnail;
    /**
     * Last list read from or written to the file. It is kept across calls so that a later toggle
     * edits the list and rewrites all of it.
     */
    private ArrayList<ArrayList<Object>> savedItems;
    /**
     * In this class it is read only by the lookup in initScreen; the remove handler matches on
     * mItem.nid instead.
     */
    public String nid;

    @Override
    public int getColor() {
        return ContextCompat.getColor(context, R.color.extra1);
    }

    @Override
    public void initScreen() {

        // When no root parent is found, the whole toolbar setup is skipped and the header is left
        // as it was.
        Fragment rootParent = getRootParent(this);
        if (rootParent != null) {

            View rootParentView = rootParent.getView();
            RelativeLayout toolbar = rootParentView.findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(getColor());
            toolbar.setVisibility(View.VISIBLE);
            rootParentView.findViewById(R.id.tabs).setBackgroundColor(getColor());
            ((TextView) rootParentView.findViewById(R.id.lblTitle)).setText(title.toUpperCase());

            ImageButton btnShare = rootParentView.findViewById(R.id.button_share);
            ImageButton btnAddFavorites = rootParentView.findViewById(R.id.button_favorite);

            /* Look in favorites list if there is an item with the same nid */

            isFavorite = false;
            // Any read failure, including a missing file on first use, is only printed. savedItems
            // then keeps its earlier value (null if nothing was ever read), and the item counts as
            // not favorite.
            try (FileInputStream fis = context.openFileInput(FILENAME);
                 ObjectInputStream is = new ObjectInputStream(fis)) {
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

            if (savedItems != null) {
                for (int i = 0; i < savedItems.size(); i++) {
                    // Index 1 of each entry is the item; index 0 is the date string written when
                    // it was saved.
                    DM_VideoItem item = (DM_VideoItem) savedItems.get(i).get(1);
                    // The loop does not stop at the first match; one or several entries with this
                    // nid give the same result.
                    if (item.nid.equals(nid)) {
                        isFavorite = true;
                    }
                }
            }

            // thumbnail is null until onCreateView has looked it up, so the first call greys both
            // buttons. onSuccess below clears the tint once the image has loaded or failed.
            if (thumbnail == null) {
                isFavorite = true;
                btnShare.setColorFilter(Color.GRAY);
                btnAddFavorites.setColorFilter(Color.GRAY);
                btnAddFavorites.setImageResource(R.drawable.btn_navbar_favorite);
            } else if (!isFavorite) {
                btnAddFavorites.setImageResource(R.drawable.btn_navbar_favorite);
            } else {
                // SRC_ATOP paints white over the icon's visible pixels only, so the active icon
                // keeps its shape.
                btnAddFavorites.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
                btnAddFavorites.setImageResource(R.drawable.btn_tabbar_favoriten_active_hover_focus);
            }

            btnShare.setImageResource(R.drawable.btn_navbar_share);
            btnShare.setBackgroundColor(getColor());
            btnShare.setVisibility(View.VISIBLE);

            btnAddFavorites.setBackgroundColor(getColor());
            btnAddFavorites.setVisibility(View.VISIBLE);

            // These two buttons belong to other screens that share the parent toolbar, and they
            // are hidden while this detail is shown.
            rootParentView.findViewById(R.id.button_changeView).setVisibility(View.GONE);
            rootParentView.findViewById(R.id.button_search).setVisibility(View.GONE);

            ImageButton btn = rootParentView.findViewById(R.id.button_back);
            btn.setVisibility(View.VISIBLE);
            btn.setBackgroundColor(getColor());

            setStatusBarColor(getColor());
        }
    }

    /**
     * Builds the detail view from mItem, which must be non-null here. The share, play and favorite
     * actions are wired once the thumbnail has loaded or failed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        currentContainer = R.layout.fragment_video_item;
        View rootView = inflater.inflate(currentContainer, container, false);
        // Runs before thumbnail is assigned below, so the state this call leaves is what the
        // Picasso callback starts from.
        initScreen();

        Fragment rootParent = getRootParent(this);
        // Unlike initScreen, this assumes a root parent exists and dereferences its view directly.
        View rootParentView = rootParent.getView();

        ImageButton btnAddFavorites = rootParentView.findViewById(R.id.button_favorite);
        ImageButton btnShare = rootParentView.findViewById(R.id.button_share);

        ((ActivityIndicatorView) rootView.findViewById(R.id.activityIndicator)).startAnimation();

        thumbnail = rootView.findViewById(R.id.thumbnail);
        // Clears any previous bitmap so nothing stale shows while Picasso loads.
        thumbnail.setImageBitmap(null);

        ImageView play = rootView.findViewById(R.id.play);
        FrameLayout thumbnailView = rootView.findViewById(R.id.thumbnail_view);

        ((TextView) rootView.findViewById(R.id.title)).setText(mItem.title);
        // Content arrives entity-escaped, so it is unescaped first and then parsed.
        // "&lt;b&gt;x&lt;/b&gt;" becomes "<b>x</b>" and shows x in bold.
        Spanned html = Html.fromHtml(StringEscapeUtils.unescapeHtml4(mItem.content), null, new HtmlTagHandler());
        ((TextView) rootView.findViewById(R.id.content)).setText(html);
        ((TextView) rootView.findViewById(R.id.date)).setText(mItem.date);
        // With type "Markt" and nr 12 the label reads "Markt 12"; with nr null it is just "Markt".
        String type = (mItem.nr != null) ? mItem.type + " " + mItem.nr : mItem.type;
        ((TextView) rootView.findViewById(R.id.type)).setText(type);

        // The callback captures the button and view references found above, so its handlers act on
        // the parent's toolbar buttons.
        Picasso.get()
                .load(ApiController.defaultInstance().getImageUrl(mItem.thumbnail))
                .into(thumbnail, new Callback() {
                    @Override
                    public void onSuccess() {

                        // No click handler exists yet when this runs, so isFavorite is still the
                        // value initScreen set.
                        if (isFavorite) {
                            btnAddFavorites.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
                            btnAddFavorites.setImageResource(R.drawable.btn_tabbar_favoriten_active_hover_focus);
                        } else {
                            btnAddFavorites.clearColorFilter();
                        }

                        btnShare.clearColorFilter();
                        ((ActivityIndicatorView) rootView.findViewById(R.id.activityIndicator)).stopAnimation();
                        rootView.findViewById(R.id.activityIndicator).setVisibility(View.GONE);

                        // Types not listed here keep whatever play icon the layout defines.
                        switch (mItem.type) {
                            case "Nachrichten":
                                play.setImageResource(R.drawable.ic_play_nachrichten);
                                break;
                            case "Markt":
                                play.setImageResource(R.drawable.ic_play_markt);
                                break;
                            case "Montage":
                                play.setImageResource(R.drawable.ic_play_montage);

                                break;
                            case "Produkte":
                                play.setImageResource(R.drawable.ic_play_produkte);

                                break;
                            case "Reportage":
                                play.setImageResource(R.drawable.ic_play_reportagen);

                                break;
                        }

                        thumbnailView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Opens the player with the item's youtube value under the
                                // "YOUTUBE" extra.
                                Intent intent = new Intent(context, VideoActivity.class);
                                intent.putExtra("YOUTUBE", mItem.youtube);
                                context.startActivity(intent);
                            }
                        });

                        btnAddFavorites.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                /* Add item to favorites list */

                                if (!isFavorite) {
                                    btnAddFavorites.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
                                    btnAddFavorites.setImageResource(R.drawable.btn_tabbar_favoriten_active_hover_focus);

                                    isFavorite = true;

                                    // The new entry is appended to the list in memory, then the
                                    // whole list is written over the file.
                                    try {
                                        if ( savedItems == null ) {
                                            savedItems = new ArrayList<>();
                                        }
                                        // MODE_PRIVATE replaces the file's contents, so the full
                                        // list must be written on each save.
                                        FileOutputStream fos = context.openFileOutput(FILENAME, context.MODE_PRIVATE);
                                        ObjectOutputStream os = new ObjectOutputStream(fos);

                                        // The favorites list compares against this same pattern
                                        // when it labels today and yesterday.
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

                                        // Entries must keep the date at index 0 and the item at
                                        // index 1, since readers cast by position.
                                        ArrayList<Object> list = new ArrayList<>();
                                        list.add(sdf.format(new Date()));
                                        list.add(mItem);

                                        savedItems.add(list);

                                        os.writeObject(savedItems);
                                        os.close();
                                    } catch (StreamCorruptedException e) {
                                        e.printStackTrace();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                } else if (isFavorite) {

                                    /* Remove item from favorites list */

                                    btnAddFavorites.setImageResource(R.drawable.btn_navbar_favorite);
                                    isFavorite = false;

                                    try {
                                        // Opening the output replaces the file before the list is
                                        // filtered; the filtered list is then written.
                                        FileOutputStream fos = context.openFileOutput(FILENAME, context.MODE_PRIVATE);
                                        ObjectOutputStream os = new ObjectOutputStream(fos);

                                        // Removes every entry whose item has this nid, not only
                                        // the first.
                                        for (int i = 0; i < savedItems.size(); i++) {
                                            DM_VideoItem item = (DM_VideoItem) savedItems.get(i).get(1);
                                            if (item.nid.equals(mItem.nid)) {
                                                // Stepping i back keeps it on the element that
                                                // shifted into the removed slot. For [A, B, C] with
                                                // B and C matching, removing B at 1 sets i to 0, the
                                                // loop moves to 1, and C is checked there and
                                                // removed.
                                                savedItems.remove(i--);
                                            }
                                        }
                                        os.writeObject(savedItems);
                                        os.close();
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

                        btnShare.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Intent sharingIntent = new Intent();
                                sharingIntent.setAction(Intent.ACTION_SEND);
                                // Shares the title as subject and the item's path as plain text
                                // through the system chooser.
                                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mItem.title);
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, mItem.path);
                                sharingIntent.setType("text/plain");
                                context.startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_with)));
                            }
                        });

                    }

                    @Override
                    public void onError(Exception ex) {
                        // A failed image load still enables the buttons and stops the spinner, the
                        // same as a successful one.
                        onSuccess();
                    }
                });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for getColor, the file access and the click handlers, which all need a context.
        this.context = context;
    }
}
