package com.belbero.krammer;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * Plays the host's part that Robolectric leaves out: on a phone FirebaseInitProvider and
 * PicassoProvider run before Application.onCreate, so FirebaseApp and Picasso are ready for it.
 * Tests also point the app's settings at TestServer.
 */
public class TestShkApplication extends ShkApplication {

    @Override
    public void onCreate() {
        // The launcher hands the stubs/ servers' addresses on; tests use their own server.
        if (!Boolean.getBoolean("krammer.launcher")) {
            TestServer.start();
        }
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        // A Picasso per application: Robolectric ends the previous test's threads.
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, new Picasso.Builder(this).build());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
