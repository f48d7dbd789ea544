/*
 * Detail screen for one video of a given type. It loads the item by nid, shows its title, text,
 * date, type and thumbnail, and drives the shared toolbar's favorite and share buttons. initScreen
 * restyles the toolbar and reads the favorites file to set isFavorite. onCreateView calls it
 * before the thumbnail exists, so the buttons start grey, and then subscribes to the API on the
 * main thread. Once Picasso finishes or fails, the play, favorite and share handlers are attached.
 * Favorites live in a private file as one serialized list, which initScreen reads and the favorite
 * handler rewrites in whole.
 */
package com.belbero.krammer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.google.android.material.tabs.TabLayout;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.parser.Parser;

import retrofit2.Response;

public class VideoItemFragment extends RootFragment {

    /**
     * Captured in onAttach and used for colors, files, intents and toasts, so every use needs the
     * fragment attached.
     */
    private Context context;

    /**
     * Picks the colors, the item endpoint, the analytics event names and the play icon. It must be
     * set before the view is created.
     */
    public VideoType videoType;

    public DM_VideoItem item;

    /**
     * Id of the video to load and to match against saved favorites. It must be set before the view
     * is created.
     */
    public String nid;

    /**
     * Whether a saved entry has this nid. It is set in initScreen and flipped by the favorite
     * button.
     */
    private boolean isFavorite = false;

    /**
     * In-memory copy of the favorites file. Each entry is a two-element list: a date string, then
     * the DM_VideoItem at index 1. It stays null until a read or a first add succeeds.
     */
    private ArrayList<ArrayList> savedItems;
    private static final String FILENAME = "shk_favorites";

    /**
     * Holds the item request so that onDetach can cancel it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Null until onCreateView assigns it. initScreen uses this to tell the first setup, before any
     * image, from later restyles.
     */
    private ImageView thumbnail;

    /**
     * Same toolbar work as RootFragment.initScreen, but colored by videoType, with share and
     * favorite shown and list-view and search hidden. The title is shown as set, not upper-cased.
     * Favorites are reread from the file on every call, so the state reflects the file each time
     * the screen is restyled.
     */
    @Override
    public void initScreen(){
        Fragment rootForFragment = getRootParent(this);
        if (rootForFragment != null) {
            View rootView = rootForFragment.getView();
            RelativeLayout toolbar = rootView.findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(videoType.color(context));
            toolbar.setVisibility(View.VISIBLE);

            TabLayout tabLayout = rootView.findViewById(R.id.tabs);
            tabLayout.setBackgroundColor(videoType.color(context));

            ((TextView) rootView.findViewById(R.id.lblTitle)).setText(title);

            ImageButton share = rootView.findViewById(R.id.button_share);
            ImageButton addFavorites = rootView.findViewById(R.id.button_favorite);

            // Reset first so that an earlier match does not persist; the loop below only ever sets
            // it true.
            isFavorite = false;

            // A missing or unreadable file is only logged. savedItems then keeps whatever it held
            // before, which is null on a first call.
            try (FileInputStream fileInputStream = context.openFileInput(FILENAME);
                 ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
                // Unchecked cast: the file must hold the list shape that the favorite handler
                // writes.
                savedItems = (ArrayList<ArrayList>) objectInputStream.readObject();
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
                // Any saved entry with a matching nid marks this video as a favorite. Each saved
                // item's nid must be non-null, or equals throws.
                for (int i = 0; i < savedItems.size(); i ++){
                    if (((DM_VideoItem) savedItems.get(i).get(1)).nid.equals(nid))
                        isFavorite = true;
                }
            }

            // On the first call from onCreateView the thumbnail is still null, so both buttons are
            // greyed. Picasso's callback later clears or replaces these filters.
            if (thumbnail == null){
                share.setColorFilter(Color.GRAY);
                addFavorites.setColorFilter(Color.GRAY);
                addFavorites.setImageResource(R.drawable.btn_navbar_favorite);
            } else {
                if (!isFavorite){
                    addFavorites.setImageResource(R.drawable.btn_navbar_favorite);
                } else {
                    // A white SRC_ATOP tint over the active icon marks a saved favorite.
                    addFavorites.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
                    addFavorites.setImageResource(R.drawable.btn_tabbar_favoriten_active_hover_focus);
                }
            }

            share.setImageResource(R.drawable.btn_navbar_share);
            // getColor is not overridden here, so share gets RootFragment's 0, a transparent
            // background, while the other buttons use videoType's color.
            share.setBackgroundColor(getColor());
            share.setVisibility(View.VISIBLE);

            addFavorites.setBackgroundColor(videoType.color(context));
            addFavorites.setVisibility(View.VISIBLE);

            ImageButton changeView = rootView.findViewById(R.id.button_changeView);
            changeView.setVisibility(View.GONE);

            ImageButton search = rootView.findViewById(R.id.button_search);
            search.setVisibility(View.GONE);

            ImageButton back = rootView.findViewById(R.id.button_back);
            back.setVisibility(View.VISIBLE);
            back.setBackgroundColor(videoType.color(context));

            setStatusBarColor(videoType.color(context));
        }
    }

    /**
     * Inflates the detail layout, restyles the toolbar, and starts the item request. The result
     * fills the views, and Picasso's callback then wires the buttons.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_item, container, false);
        initScreen();

        // The favorite and share buttons live in the root parent's view, not in this layout.
        View view = getRootParent(this).getView();

        final ImageButton btnAddFavorites = view.findViewById(R.id.button_favorite);
        final ImageButton btnShare = view.findViewById(R.id.button_share);

        ((ActivityIndicatorView) rootView.findViewById(R.id.activityIndicator)).startAnimation();

        thumbnail = rootView.findViewById(R.id.thumbnail);
        thumbnail.setImageBitmap(null);
        final ImageView play = rootView.findViewById(R.id.play);
        final FrameLayout thumbnailView = rootView.findViewById(R.id.thumbnail_view);

        // Takes the first element of the response body array. A null body or an empty array makes
        // the map step fail, so the error handler's connection toast is shown instead. observeOn
        // puts both handlers on the main thread, where the views are touched.
        disposables.add(ApiController.defaultInstance().loadVideoItem(videoType.item(context), nid)
                .map(Response::body)
                .map(r -> r[0])
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        videoItem -> {
                            // The same three fields go with each view event, named by type; Market
                            // sends no event.
                            Map<String, String> videoMap = new HashMap<>();
                            videoMap.put("Video_Identifier", videoItem.nid);
                            videoMap.put("Video_Youtube" , videoItem.youtube);
                            videoMap.put("Video_Titel", videoItem.title);

                            if (videoType == VideoType.Montage)
                                FlurryAgent.logEvent("Dashboard_Montage_Video", videoMap);
                            if (videoType == VideoType.Product)
                                FlurryAgent.logEvent("Dashboard_Produkte_Video", videoMap);
                            if (videoType == VideoType.Report)
                                FlurryAgent.logEvent("Dashboard_Reportage_Video", videoMap);
                            if (videoType == VideoType.News)
                                FlurryAgent.logEvent("Dashboard_Nachrichten_Video", videoMap);

                            // jsoup unescapes entities before HtmlCompat.fromHtml turns the markup
                            // into styled text; content below goes the same way.
                            CharSequence title = HtmlCompat.fromHtml(Parser.unescapeEntities(videoItem.title, true));
                            ((TextView) rootView.findViewById(R.id.title)).setText(title);

                            CharSequence content = HtmlCompat.fromHtml(Parser.unescapeEntities(videoItem.content, true));
                            ((TextView) rootView.findViewById(R.id.content)).setText(content);

                            ((TextView) rootView.findViewById(R.id.date)).setText(videoItem.date);

                            // Type label with nr appended after a space when nr is present; for
                            // example, type "A" and nr 3 give "A 3".
                            String strCombined = videoItem.type;

                            if (videoItem.nr != null)
                                strCombined += " " + videoItem.nr;

                            ((TextView) rootView.findViewById(R.id.type)).setText(strCombined);

                            // Listeners are attached once the thumbnail has loaded or failed, so
                            // the buttons work without the image.
                            Picasso.get().load(ApiController.defaultInstance().getImageUrl(videoItem.thumbnail)).into(thumbnail, new Callback() {
                                // Undoes the grey filters that initScreen set on the first pass,
                                // then shows the favorite state, hides the spinner and sets the
                                // play icon for the type.
                                @Override
                                public void onSuccess() {
                                    if (isFavorite){
                                        btnAddFavorites.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
                                        btnAddFavorites.setImageResource(R.drawable.btn_tabbar_favoriten_active_hover_focus);
                                    } else
                                        btnAddFavorites.clearColorFilter();
                                    btnShare.clearColorFilter();

                                    ((ActivityIndicatorView) rootView.findViewById(R.id.activityIndicator)).stopAnimation();
                                    rootView.findViewById(R.id.activityIndicator).setVisibility(View.GONE);

                                    // No default branch: a type not listed here keeps the layout's
                                    // play image.
                                    switch (videoType){
                                        case Montage:
                                            play.setImageResource(R.drawable.ic_play_montage);
                                            break;
                                        case Report:
                                            play.setImageResource(R.drawable.ic_play_reportagen);
                                            break;
                                        case Product:
                                            play.setImageResource(R.drawable.ic_play_produkte);
                                            break;
                                        case Market:
                                            play.setImageResource(R.drawable.ic_play_markt);
                                            break;
                                        case News:
                                            play.setImageResource(R.drawable.ic_play_nachrichten);
                                            break;
                                    }

                                    thumbnailView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Opens VideoActivity with the YouTube id under the
                                            // YOUTUBE extra, which VideoActivity reads in
                                            // onCreate. If the YouTube service is not usable, only
                                            // a toast is shown.
                                            if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context) == YouTubeInitializationResult.SUCCESS) {
                                                Intent intent = new Intent(context, VideoActivity.class);
                                                intent.putExtra("YOUTUBE", videoItem.youtube);
                                                context.startActivity(intent);
                                            } else {
                                                Toast.makeText(context, "Bitte aktivieren Sie YouTube auf Ihrem Gerät.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });

                                    btnAddFavorites.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Toggles on isFavorite. Adding appends an entry and
                                            // rewrites the file; removing drops the matching
                                            // entries and rewrites it.
                                            if (!isFavorite) {
                                                btnAddFavorites.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
                                                btnAddFavorites.setImageResource(R.drawable.btn_tabbar_favoriten_active_hover_focus);

                                                isFavorite = true;
                                                FileOutputStream fileOutputStream = null;
                                                try {
                                                    // Covers the first favorite when no file was read.
                                                    if (savedItems == null)
                                                        savedItems = new ArrayList<>();

                                                    // MODE_PRIVATE replaces the file's content, so the
                                                    // whole list, not just the new entry, is written
                                                    // each time.
                                                    fileOutputStream = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                                                    ObjectOutput objectOutput = new ObjectOutputStream(fileOutputStream);
                                                    String pattern = "dd.MM.yyyy";
                                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                                                    ArrayList savedValue = new ArrayList();
                                                    // The entry shape, a dd.MM.yyyy date and then the
                                                    // item, is what initScreen and the removal loop read
                                                    // back at index 1. The item must be Serializable, or
                                                    // writeObject throws NotSerializableException, which
                                                    // is caught below as an IOException.
                                                    savedValue.add(simpleDateFormat.format(new Date()));
                                                    savedValue.add(videoItem);
                                                    // Added to the list before writing, so the in-memory
                                                    // list holds the entry even if the write fails.
                                                    savedItems.add(savedValue);
                                                    objectOutput.writeObject(savedItems);
                                                    objectOutput.close();
                                                } catch (StreamCorruptedException e) {
                                                    e.printStackTrace();
                                                } catch (FileNotFoundException e) {
                                                    e.printStackTrace();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }

                                            } else if (isFavorite){
                                                // Drops the saved entries for this nid, then rewrites
                                                // the list.
                                                btnAddFavorites.setImageResource(R.drawable.btn_navbar_favorite);

                                                // savedItems is non-null here, because isFavorite
                                                // became true only from a match in a loaded list or
                                                // after the add branch created one.
                                                isFavorite = false;

                                                FileOutputStream fileOutputStream = null;
                                                try {
                                                    // Opening the file empties it before the list is
                                                    // filtered and written back.
                                                    fileOutputStream = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                                                    ObjectOutput objectOutput = new ObjectOutputStream(fileOutputStream);
                                                    for (int i = 0; i < savedItems.size(); i++){
                                                        // remove(i--) steps back so that the element sliding
                                                        // into slot i is checked next. With matches at 0 and
                                                        // 1, removing 0 sets i to -1, and the loop's i++
                                                        // then revisits slot 0, which now holds the former
                                                        // element 1.
                                                        if (((DM_VideoItem) savedItems.get(i).get(1)).nid.equals(videoItem.nid))
                                                            savedItems.remove(i--);
                                                    }
                                                    objectOutput.writeObject(savedItems);
                                                    objectOutput.close();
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
                                        public void onClick(View v) {
                                            // Shares the title as subject and the item's path as
                                            // plain text through a chooser, then logs a share
                                            // event for the type; Market logs none.
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, videoItem.title);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, videoItem.path);
                                            sendIntent.setType("text/plain");
                                            context.startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_with)));

                                            Map<String, String> videoMap = new HashMap<>();
                                            videoMap.put("Video_Identifier", videoItem.nid);
                                            videoMap.put("Video_Youtube" , videoItem.youtube);
                                            videoMap.put("Video_Titel", videoItem.title);

                                            if (videoType == VideoType.Montage)
                                                FlurryAgent.logEvent("Dashboard_Montage_Video_Teilen", videoMap);
                                            if (videoType == VideoType.Product)
                                                FlurryAgent.logEvent("Dashboard_Produkte_Video_Teilen", videoMap);
                                            if (videoType == VideoType.Report)
                                                FlurryAgent.logEvent("Dashboard_Reportage_Video_Teilen", videoMap);
                                            if (videoType == VideoType.News)
                                                FlurryAgent.logEvent("Dashboard_Nachrichten_Video_Teilen", videoMap);
                                        }
                                    });
                                }

                                // Sets up the screen exactly as on success, leaving the thumbnail
                                // empty.
                                @Override
                                public void onError(Exception e) {
                                    onSuccess();
                                }
                            });
                        },
                        error -> Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show()
                ));

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Cancels the pending item request. A disposed CompositeDisposable disposes anything added
     * later at once, so this instance cannot run a new request afterwards.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        disposables.dispose();
    }
}
