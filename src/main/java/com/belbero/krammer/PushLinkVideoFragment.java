/*
 * Builds the video push detail screen from the page that PushLinkActivity parsed. getData pulls
 * type, number, date, title, body text and the YouTube id out of doc, normalizing type to the
 * capitalized names that getColor knows. initScreen then colors the toolbar and status bar, fills
 * the text views and loads the thumbnail. Any exception while parsing shows a connection toast and
 * skips initScreen, leaving the screen unfilled.
 */
package com.belbero.krammer;

import android.content.Context;
import android.content.Intent;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Detail screen for a video push. PushLinkActivity sets type and doc, and the content is shown
 * only once the thumbnail has loaded or failed.
 */
public class PushLinkVideoFragment extends Fragment {

    /**
     * Root of YouTube's thumbnail server, with a trailing slash. The system property
     * krammer.thumbnailUrl overrides it.
     */
    static final String THUMBNAIL_URL = System.getProperty("krammer.thumbnailUrl", "http://img.youtube.com/");
    /**
     * Set in onAttach; used for colors, toasts and launching VideoActivity.
     */
    private Context context;
    /**
     * doc and type are set by PushLinkActivity before the transaction. type starts as the link's
     * lowercase path segment, and getData rewrites it.
     */
    Document doc;
    String type;
    private String date;
    private String title;
    /**
     * Empty by default because the produkte and montage branches never set it.
     */
    private String number = "";
    private String content;
    private String youtubeId;

    //views
    private TextView headerView;
    private TextView dateView;
    private TextView typeView;
    private TextView titleView;
    private TextView contentView;
    private RelativeLayout toolbar;
    private ImageButton back;
    private ImageView thumbnail;
    private ImageView playButton;
    private RelativeLayout layout;
    private FrameLayout thumbnailView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pushlink_video, container, false);

        headerView = view.findViewById(R.id.lblTitle);
        typeView = view.findViewById(R.id.type);
        dateView = view.findViewById(R.id.date);
        titleView = view.findViewById(R.id.title);
        contentView = view.findViewById(R.id.content);
        toolbar = view.findViewById(R.id.toolbar);
        back = view.findViewById(R.id.button_back);
        thumbnail = view.findViewById(R.id.thumbnail);
        playButton = view.findViewById(R.id.play);
        layout = view.findViewById(R.id.main_content);
        thumbnailView = view.findViewById(R.id.thumbnail_view);
        getData();

        return view;
    }

    private void getData() {
        try {
            // format data
            if (type.equals("produkte") || type.equals("montage")) {
                Elements upperSection = doc.getElementsByClass("datetime");
                date = upperSection.text();
                type = Character.toUpperCase(type.charAt(0)) + type.substring(1);
            } else {
                Elements upperSection = doc.getElementsByClass("content-footer");
                // Other types read whitespace-separated words from the footer spans. With fewer
                // than four words they are type, number and date in order, e.g. 'Reportage 12 …'.
                // With four or more, a fixed type is used, and the fourth and fifth words become
                // number and date.
                String[] items = upperSection.select("span").text().split("\\s+");
                if (items.length < 4) {
                    type = items[0];
                    number = items[1];
                    date = items[2];
                } else {
                    type = "Produkt im Blickpunkt";
                    number = items[3];
                    date = items[4];
                }
            }

            Elements bodyContent = doc.getElementsByClass("content-body");
            // Text only; any markup in the body is dropped.
            content = bodyContent.text();

            Elements lowerSection = doc.select("h2");
            // The text of every h2 on the page, joined with spaces.
            title = lowerSection.text();

            // youtube video
            Elements youtube = doc.getElementsByClass("content-youtube");
            // A missing iframe gives null here, which ends in the catch below.
            Element iframe = youtube.select("iframe").first();
            String src = iframe.attr("src");
            // Adding 6 skips "embed/"; the id runs to the next "?" or the end: ".../embed/abc?rel=0"
            // and ".../embed/abc" give "abc".
            int start = src.indexOf("embed") + 6;
            int end = src.indexOf("?", start);
            youtubeId = src.substring(start, end < 0 ? src.length() : end);
            // Reached only when every field above has parsed.
            initScreen();
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
        }
    }

    private void initScreen() {
        // Called first because it also sets the play icon that matches the type.
        int backgroundColor = getColor(type);
        setStatusBarColor(backgroundColor);
        toolbar.setBackgroundColor(backgroundColor);
        back.setBackgroundColor(backgroundColor);
        headerView.setText(type);
        // For produkte and montage the number is empty, so this shows e.g. 'Produkte ' with a
        // trailing space.
        typeView.setText(String.format("%s %s", type, number));
        dateView.setText(date);
        titleView.setText(title);
        contentView.setText(content);
        // The thumbnail URL is built from youtubeId. The content is revealed and the back and play
        // handlers are wired once the image has loaded or failed.
        Picasso.get().load(String.format("%svi/%s/0.jpg", THUMBNAIL_URL, youtubeId)).into(thumbnail, new Callback() {

            @Override
            public void onSuccess() {
                layout.setVisibility(View.VISIBLE);

                // Back and play are wired only here, so neither responds until the thumbnail
                // request has ended.
                back.setOnClickListener(v -> getActivity().finish());

                thumbnailView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // VideoActivity needs the YouTube API service; when it is unavailable, a
                        // toast asks the user to enable YouTube instead.
                        if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context) == YouTubeInitializationResult.SUCCESS) {
                            Intent intent = new Intent(context, VideoActivity.class);
                            intent.putExtra("YOUTUBE", youtubeId);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "Bitte aktivieren Sie YouTube auf Ihrem Gerät.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                onSuccess();
            }
        });
    }

    private void setStatusBarColor(int color) {
        // The status bar takes the same color as the toolbar and back button.
        getActivity().getWindow().setStatusBarColor(color);
    }

    /**
     * Maps the capitalized type to a background color and play icon. 'Produkt im Blickpunkt'
     * shares the Markt look. Any other type returns 0, a fully transparent color, and leaves the
     * layout's default icon in place.
     */
    private int getColor(String type) {
        int backgroundColor = 0;
        switch (type) {
            case "Produkte":
                backgroundColor = ContextCompat.getColor(context, R.color.produkte1);
                playButton.setImageResource(R.drawable.ic_play_produkte);
                break;
            case "Montage":
                backgroundColor = ContextCompat.getColor(context, R.color.montage1);
                playButton.setImageResource(R.drawable.ic_play_montage);
                break;
            case "Produkt im Blickpunkt":
            case "Markt":
                backgroundColor = ContextCompat.getColor(context, R.color.markt1);
                playButton.setImageResource(R.drawable.ic_play_markt);
                break;
            case "Reportage":
                backgroundColor = ContextCompat.getColor(context, R.color.reportage1);
                playButton.setImageResource(R.drawable.ic_play_reportagen);
                break;
            case "Nachrichten":
                backgroundColor = ContextCompat.getColor(context, R.color.nachrichten1);
                playButton.setImageResource(R.drawable.ic_play_nachrichten);
                break;
        }

        return backgroundColor;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

}
