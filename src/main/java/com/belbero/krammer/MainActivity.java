/*
 * Hosts the app's single carousel fragment, asks for fine location permission at startup, and
 * passes on launch intent extras: an "identifier" extra goes to PNSM.shared().setConversion and a
 * "custom" JSON extra goes to the carousel. On first launch the carousel is created and placed in
 * the container. After recreation it is taken from the fragment manager instead. Back presses go
 * to the carousel first and only fall through to the default behaviour when it reports not
 * handling them.
 */
package com.belbero.krammer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belbero.pnsm.PNSM;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate on both the fresh and the restored path, and must be set before the extras
     * handling and onBackPressed use it.
     */
    public CarouselFragment carouselFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        checkPermissions();

        if (savedInstanceState == null) {
            initScreen();
        } else {
            // After recreation the fragment manager has already restored the carousel, so the
            // first fragment is cast to it instead of adding a second copy.
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            carouselFragment = (CarouselFragment) fragmentList.get(0);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("identifier")) {
                PNSM.shared().setConversion(extras.getString("identifier"));
            }

            if (extras.containsKey("custom")) {
                // Malformed custom JSON is dropped silently, and the carousel then gets no value.
                try {
                    JSONObject object = new JSONObject(extras.getString("custom"));
                    carouselFragment.setCustom(object);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    private void initScreen() {
        carouselFragment = new CarouselFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, carouselFragment).commit();
    }

    private void checkPermissions() {
        // Check whether the permission is already granted or not.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Both branches use request code 12. In the rationale branch the request is only made
            // once the user taps the positive button, and cancelling leaves the permission
            // ungranted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showMessageOKCancel(getString(R.string.permission_description),
                        (dialog, which) -> ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12));
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
            }
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("Ok", okListener)
                .setNegativeButton("Abbrechen", null)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        // While the search field is visible, back always goes to the carousel and its result is
        // ignored, so the activity never closes from this branch.
        if (carouselFragment.searchText.getVisibility() == View.VISIBLE) {
            carouselFragment.onBackPressed();
        } else {
            if (!carouselFragment.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

}
