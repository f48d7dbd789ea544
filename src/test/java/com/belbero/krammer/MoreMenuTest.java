/*
 * Tests of the more tab at index 3. Each menu entry must push its screen with a visible toolbar
 * and matching title, and back must return to the menu. The categories screen must list push
 * categories as switches and save the selection with a PUT. setUp resets the server and rebuilds
 * the PNSM singleton through reflection, so no earlier selection is reused. top() finds the screen
 * pushed on tab 3.
 */
package com.belbero.krammer;

import static com.belbero.krammer.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.belbero.pnsm.PNSM;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        // A push SDK on this test's own files, so no earlier selection is cached.
        Field instance = PNSM.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the private static instance field to null lets build create a new instance;
        // build must come after this reset.
        instance.set(null, null);
        PNSM.build(RuntimeEnvironment.getApplication(), "k", false);
    }

    private static MainActivity openMore() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(3).select();
        // Idling the main looper runs the tab switch's pending work before the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The screen pushed on top of tab 3, or null on the menu itself. */
    private static Fragment top(MainActivity a) {
        Fragment tab = a.carouselFragment.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3");
        return tab.getChildFragmentManager().findFragmentById(R.id.fragment_main);
    }

    private static void awaitPut(String body) {
        // The body is read from a clone, so reading it here does not consume the recorded request
        // for a later check.
        await(() -> TestServer.requests.stream().anyMatch(r -> r.getMethod().equals("PUT")
                && r.getPath().equals("/pnsm/device/categories") && r.getBody().clone().readUtf8().equals(body)));
    }

    @Test
    public void entriesOpenTheirScreensAndBackReturnsToTheMenu() {
        MainActivity a = openMore();
        View toolbar = a.findViewById(R.id.toolbar);
        TextView title = a.findViewById(R.id.lblTitle);
        int[] entries = {R.id.click_partner, R.id.click_organization, R.id.click_imprint, R.id.click_privacy, R.id.click_categories};
        Class<?>[] screens = {PartnerViewFragment.class, OrganisationViewFragment.class, ImprintFragment.class,
                PrivacyFragment.class, CategoryFragment.class};
        int[] titles = {R.string.more_section_1_title, R.string.more_section_2, R.string.more_section_3,
                R.string.more_section_4, R.string.more_section_5};
        for (int i = 0; i < 5; i++) {
            Class<?> screen = screens[i];
            a.findViewById(entries[i]).performClick();
            await(() -> screen.isInstance(top(a)));
            assertEquals(View.VISIBLE, toolbar.getVisibility());
            // Both sides are upper-cased so that case styling of the title does not affect the
            // comparison.
            assertEquals(a.getString(titles[i]).toUpperCase(), title.getText().toString().toUpperCase());
            // The screen lies over the menu's rows, so it hides them and takes their taps.
            View root = top(a).getView();
            // The screen's white background hides the menu rows, and being clickable keeps taps
            // from reaching them.
            assertEquals(Color.WHITE, ((ColorDrawable) root.getBackground()).getColor());
            assertTrue(root.isClickable());
            if (screen == PrivacyFragment.class) {
                TextView text = root.findViewById(R.id.text);
                // The first and last link spans of the privacy text are checked, and the link
                // movement method is what makes them tappable.
                URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
                assertEquals("mailto:info@beispiel-medien.example", links[0].getURL());
                assertEquals("https://www.beispiel-tv.example", links[links.length - 1].getURL());
                assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
            }
            a.onBackPressed();
            await(() -> top(a) == null);
            assertEquals(View.GONE, toolbar.getVisibility());
        }
        // Opening the partner and organisation screens must have fetched their lists.
        await(() -> TestServer.request("/api/partner?") != null && TestServer.request("/api/organisationen?") != null);
    }

    @Test
    public void categoriesShowOneToggleEachAndSaveTheSelection() {
        // The server lists B first, but with index 1 against A's 0, so the screen must order the
        // switches A then B.
        TestServer.route("/pnsm/device/categories", "[{\"hash\":\"h2\",\"name\":\"B\",\"index\":1},{\"hash\":\"h1\",\"name\":\"A\",\"index\":0}]");
        MainActivity a = openMore();
        a.findViewById(R.id.click_categories).performClick();
        await(() -> top(a) instanceof CategoryFragment);
        ViewGroup list = top(a).getView().findViewById(R.id.category_list);
        await(() -> list.getChildCount() == 2);
        SwitchCompat first = (SwitchCompat) list.getChildAt(0);
        SwitchCompat second = (SwitchCompat) list.getChildAt(1);
        // In the server's index order, nothing selected yet.
        assertEquals("A", first.getText().toString());
        assertEquals("B", second.getText().toString());
        assertFalse(first.isChecked() || second.isChecked());

        // Each toggle sends the whole current selection in index order: after B and then A, the
        // body is h1 followed by h2.
        second.performClick();
        awaitPut("{\"categories\":[\"h2\"]}");
        first.performClick();
        awaitPut("{\"categories\":[\"h1\",\"h2\"]}");
    }
}
