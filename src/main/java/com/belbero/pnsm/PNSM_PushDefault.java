/*
 * Builds and posts a standard notification from a push message's data map. The constructor
 * resolves the tag hash, the title and message, the thumbnail URL and the custom string. Title and
 * message use text with {{key}} placeholders filled from the cached JSON payload, or else the
 * static text. create then builds the notification through getStandardBuilder and posts it.
 * PNSM_PushImage extends this class and reuses getStandardBuilder, hash and context.
 */
package com.belbero.pnsm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class PNSM_PushDefault {

    // region Variables

    private static final String TAG = "com.belbero.pnsm.PNSM_PushDefault";
    /**
     * Every notification here is built on this channel id; on API 26 and later, Android shows a
     * notification only if its channel exists.
     */
    private static final String CHANNEL_ID = "notification_channel";

    String hash;
    String title;
    String message;
    String thumbnail;
    String custom;

    Context context;

    // endregion Variables


    // region Life Cycle

    PNSM_PushDefault(Map<String, String> args, JSONObject payload, Context context) {
        // collapseId, when present, wins over hash. The result becomes the notification tag and
        // the launch intent's identifier extra.
        this.hash = getHash(args.get("collapseId"), args.get("hash"));
        this.title = getStaticOrDynamic(args.get("staticTitle"), args.get("dynamicTitle"), payload);
        this.message = getStaticOrDynamic(args.get("staticMessage"), args.get("dynamicMessage"), payload);
        this.thumbnail = args.get("thumbnail");
        this.custom = args.get("custom");

        this.context = context;
    }

    // endregion Life Cycle


    // region Methods

    void create() {
        Notification notification = getStandardBuilder().build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        // Because the tag and id 0 are the same, a later push with the same hash replaces the
        // shown notification instead of adding another.
        notificationManager.notify(hash, 0, notification);
    }

    NotificationCompat.Builder getStandardBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(PNSM.shared().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(getLauncherIntent())
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        if (thumbnail != null) {
            try {
                // Picasso's get loads the bitmap synchronously, so the calling thread waits for
                // the download. A failed load leaves the notification without a large icon.
                builder.setLargeIcon(Picasso.get().load(thumbnail).get());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return builder;
    }

    private PendingIntent getLauncherIntent() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // CLEAR_TASK together with NEW_TASK starts the launcher activity in a fresh task and
            // drops the activities already in it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("identifier", hash);
            if (custom != null) {
                intent.putExtra("custom", custom);
            }
        }

        Random random = new Random();
        // A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // overwrite the extras of an earlier notification's intent.
        return PendingIntent.getActivity(context, random.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Uses the dynamic text with its placeholders filled from the payload, or the static text if any placeholder can't be filled
    private static String getStaticOrDynamic(String static_value, String dynamic_value, JSONObject payload) {
        if (dynamic_value != null && payload != null) {
            String replaced = replaceMatchesWithPayload(getDynamicMatches(dynamic_value), dynamic_value, payload);
            if (!replaced.isEmpty()) {
                return replaced;
            }
        }
        return static_value;
    }

    private static ArrayList<String> getDynamicMatches(String value) {
        // The lazy group captures each key between double braces, so "Hi {{city}}" gives [city].
        Matcher matcher = Pattern.compile("\\{\\{(.*?)\\}\\}").matcher(value);
        ArrayList<String> matches = new ArrayList<>();
        while (matcher.find()) {
            matches.add(matcher.group(1));
        }

        return matches;
    }

    private static String replaceMatchesWithPayload(ArrayList<String> matches, String value, JSONObject payload) {
        int count = 0;
        for (String match : matches) {
            if (payload.has(match)) {
                // optString yields the value as text: with payload {"city":"Paris"}, "Hi {{city}}"
                // becomes "Hi Paris". Every occurrence of that placeholder is replaced.
                value = value.replace("{{" + match + "}}", payload.optString(match));
                count += 1;
            }
        }

        // An empty result means at least one key was missing from the payload, and the caller then
        // falls back to the static text. A dynamic text with no placeholders passes through
        // unchanged.
        return count != matches.size() ? "" : value;
    }

    private static String getHash(String collapse_id, String hash) {
        return collapse_id != null ? collapse_id : hash;
    }

    // endregion Methods

}
