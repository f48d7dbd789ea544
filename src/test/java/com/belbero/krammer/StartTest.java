/*
 * Checks the first screen after launch. The routes give the portal one report and one overview
 * item so the start has data, and then the test reads the tab strip and the dashboard grid. The
 * tabs are read right after the synchronous setup, while the grid's adapter is awaited on the main
 * looper first.
 */
package com.belbero.krammer;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Routes and recorded requests live in static collections that outlast a test, so each
        // test clears them first.
        TestServer.reset();
        TestServer.route("/api/reportage", "[{\"nid\":\"1\",\"title\":\"R\",\"type\":\"Reportage\",\"thumbnail\":\"images/r.png\",\"youtube\":\"y\"}]");
        TestServer.route("/api/overview", "[{\"nid\":\"2\",\"title\":\"N\",\"type\":\"Nachrichten\",\"thumbnail\":\"images/n.png\"}]");
    }

    @Test
    public void startShowsFourTabsAndNineTiles() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        int[] titles = {R.string.section_1, R.string.section_2, R.string.section_3, R.string.section_4};
        for (int i = 0; i < 4; i++) {
            assertEquals(activity.getString(titles[i]), tabs.getTabAt(i).getText().toString());
        }
        RecyclerView menu = activity.findViewById(R.id.main_menu);
        TestServer.await(() -> menu.getAdapter() != null);
        assertEquals(9, menu.getAdapter().getItemCount());
    }
}
