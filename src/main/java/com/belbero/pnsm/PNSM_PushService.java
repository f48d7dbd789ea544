/*
 * Receives Firebase Cloud Messaging events: a new registration token goes to PNSM, and each data
 * message becomes a notification. The message's contentType picks the class: image gives
 * PNSM_PushImage, and standard or any other value gives PNSM_PushDefault. A message without
 * contentType is dropped.
 */
package com.belbero.pnsm;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class PNSM_PushService extends FirebaseMessagingService {

    // region Variables

    private static final String TAG = "com.belbero.pnsm.PNSM_PushService";

    // endregion Variables


    // region Methods

    @Override
    public void onNewToken(String token) {
        PNSM.shared().setDeviceToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String contentType = data.get("contentType");
        if (contentType == null) {
            return;
        }

        Context context = getApplicationContext();
        // The payload is reread from its cache file for every message and may be null, in which
        // case only the static titles and messages are used.
        JSONObject payload = PNSM_Cache.readPayload(context);

        PNSM_PushDefault pnsm_push;
        switch (contentType) {
            case "standard":
            default:
                pnsm_push = new PNSM_PushDefault(data, payload, context);
                break;

            case "image":
                pnsm_push = new PNSM_PushImage(data, payload, context);
                break;
        }

        // Firebase calls onMessageReceived off the main thread, which lets the synchronous Picasso
        // loads inside create run here.
        pnsm_push.create();
    }

    // endregion Methods

}
