/*
 * Extends the standard push with pictures whose URLs arrive as a JSON array string in the data
 * map. One URL gives an expanded big-picture notification, and several give a custom slider layout
 * with previous and next buttons. The slider's images, view, notification and current position
 * live in static fields of the nested receiver. That receiver handles the button broadcasts and
 * reloads the image into notification id 3.
 */
package com.belbero.pnsm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class PNSM_PushImage extends PNSM_PushDefault {

    // region Variables

    private static final String TAG = "com.belbero.pnsm.PNSM_PushImage";

    private String contentSwitchDelay;
    private ArrayList<String> contentUrls = new ArrayList<>();

    // endregion Variables


    // region Life Cycle

    PNSM_PushImage(Map<String, String> args, JSONObject payload, Context context) {
        super(args, payload, context);

        this.contentSwitchDelay = args.get("contentSwitchDelay");
        try {
            // A missing or malformed contentUrls value is ignored and leaves the list empty, so
            // create falls back to the standard notification. Each entry is taken as text through
            // optString.
            JSONArray urls = new JSONArray(args.get("contentUrls"));
            for (int i = 0; i < urls.length(); i++) {
                contentUrls.add(urls.optString(i));
            }
        } catch (Exception e) { }
    }

    // endregion Life Cycle


    // region Methods

    @Override
    void create() {
        // Two or more URLs get the slider, one a single big picture, none a standard notification.
        if (contentUrls.size() > 1) {
            createImageSliderNotification();
        } else if (contentUrls.isEmpty()) {
            super.create();
        } else {
            createImageNotification();
        }
    }

    private void createImageNotification() {
        NotificationCompat.Builder builder = getStandardBuilder();

        try {
            // The bitmap is fetched synchronously; if the load fails, the notification is posted
            // without the big-picture style.
            Bitmap bitmap = Picasso.get().load(contentUrls.get(0)).get();
            // bigLargeIcon(null) hides the large icon while the notification is expanded.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null));
        } catch (IOException e) { }

        NotificationManager notificationManager = (NotificationManager) PNSM.shared().context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        // Id 1 under the hash tag keeps this notification apart from the standard one, which uses
        // id 0 under the same tag.
        notificationManager.notify(hash, 1, builder.build());
    }

    private void createImageSliderNotification() {
        NotificationCompat.Builder builder = getStandardBuilder();

        Bitmap bitmap = null;
        try {
            // If the first image fails to load, the slider view is built with a null bitmap.
            bitmap = Picasso.get().load(contentUrls.get(0)).get();
        } catch (IOException e) { }

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.push_notification_slider);
        contentView.setImageViewBitmap(R.id.image, bitmap);

        // setOnlyAlertOnce keeps the later updates, when the receiver swaps images, from sounding
        // again.
        Notification notification = builder.setCustomBigContentView(contentView).setOnlyAlertOnce(true).build();

        ArrayList<String> validUrls = new ArrayList<>();
        try {
            // Each URL is loaded again only as a check. The first failure ends the loop, so only
            // the URLs before it are kept: for [a, b, c] with b failing, the list holds [a].
            for (String url : contentUrls) {
                Picasso.get().load(url).get();
                validUrls.add(url);
            }
        } catch (IOException e) { }

        if (validUrls.isEmpty()) {
            // If even the first URL fails the check, nothing is posted.
            return;
        }

        NotificationDismissedReceiver.contentUrls = validUrls;
        NotificationDismissedReceiver.contentView = contentView;
        NotificationDismissedReceiver.notification = notification;
        // A new slider starts at its first image, which is the one shown.
        NotificationDismissedReceiver.position = 0;

        Intent intentPrevious = new Intent(context, NotificationDismissedReceiver.class);
        intentPrevious.putExtra("action", "previous");
        // Fixed request codes 1 and 2 keep the two PendingIntents apart, because Intent extras do
        // not count when PendingIntents are matched. A later slider reuses the same two.
        PendingIntent pendingintentPrevious = PendingIntent.getBroadcast(context, 1, intentPrevious, 0);
        contentView.setOnClickPendingIntent(R.id.previous, pendingintentPrevious);

        Intent intentNext = new Intent(context, NotificationDismissedReceiver.class);
        intentNext.putExtra("action", "next");
        PendingIntent pendingintentNext = PendingIntent.getBroadcast(context, 2, intentNext, 0);
        contentView.setOnClickPendingIntent(R.id.next, pendingintentNext);

        NotificationManager notificationManager = (NotificationManager) PNSM.shared().context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        // The receiver passes id 3, with no tag, to Picasso, so image swaps update this
        // notification; a new slider replaces an older one.
        notificationManager.notify(3, notification);
    }

    // endregion Methods


    public static class NotificationDismissedReceiver extends BroadcastReceiver {

        // region Variables

        static RemoteViews contentView;
        static Notification notification;
        static ArrayList<String> contentUrls;
        /**
         * Index into contentUrls of the image currently shown.
         */
        static int position = 0;

        // endregion Variables


        // region Life Cycle

        @Override
        public void onReceive(Context context, Intent intent) {
            // The slider's state is gone when the process was restarted, so the tap does nothing.
            if (contentUrls == null) {
                return;
            }

            String action = intent.getStringExtra("action");
            // Previous wraps from the first image to the last: with 3 URLs, position 0 becomes 3,
            // index 2 is loaded, and position ends at 2.
            if (action.equals("previous")) {
                if (position == 0) {
                    position = contentUrls.size();
                }

                // Picasso loads asynchronously into the view and then reposts notification 3,
                // while position changes at once, before the image arrives.
                Picasso.get().load(contentUrls.get(position - 1)).into(contentView, R.id.image, 3, notification);
                position -= 1;
            } else if (action.equals("next")) {
                // Next wraps from the last image to the first: with 3 URLs, position 2 becomes -1,
                // index 0 is loaded, and position ends at 0.
                if (position == (contentUrls.size() - 1)) {
                    position = -1;
                }

                Picasso.get().load(contentUrls.get(position + 1)).into(contentView, R.id.image, 3, notification);
                position += 1;
            }
        }

        // endregion Life Cycle
    }
}
