package com.belbero.krammer;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * How the tests reach the app's screens: through the dashboard's tiles and the fragments that
 * the app itself pushes.
 */
final class Screens {

    private Screens() {
    }

    /** Taps a dashboard tile once the grid shows it. */
    static void tapTile(MainActivity activity, int tile) {
        RecyclerView menu = activity.findViewById(R.id.main_menu);
        TestServer.await(() -> menu.findViewHolderForAdapterPosition(tile) != null);
        menu.findViewHolderForAdapterPosition(tile).itemView.performClick();
    }

    /** The screen of that type once the app has pushed it anywhere under the activity. */
    static <T> T shown(MainActivity activity, Class<T> type) {
        TestServer.await(() -> find(activity.getSupportFragmentManager(), type) != null);
        return find(activity.getSupportFragmentManager(), type);
    }

    /** The first fragment of that type under the manager, or null. */
    static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    /** The row at position, or null while it is not laid out. */
    static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** On the shown screen of that type, taps the view button twice; list, then grid, must show count rows. */
    static RecyclerView toggleTwice(MainActivity activity, Class<? extends Fragment> type, int count) {
        RecyclerView list = shown(activity, type).getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.button_changeView).performClick();
            TestServer.await(() -> list.getAdapter().getItemCount() == count && row(list, count - 1) != null);
        }
        return list;
    }

    /** Searches each text in turn, then waits a second: the SVG the first row's logo shows then. */
    static String logoAfter(MainActivity activity, RecyclerView list, String... searches) {
        activity.findViewById(R.id.button_search).performClick();
        for (String search : searches) {
            ((EditText) activity.findViewById(R.id.search_field)).setText(search);
            TestServer.await(() -> row(list, 0) != null);
        }
        long end = System.currentTimeMillis() + 1000;
        TestServer.await(() -> System.currentTimeMillis() > end);
        return shadowOf((WebView) row(list, 0).findViewById(R.id.svgView)).getLastLoadDataWithBaseURL().data.replaceAll(".*<body>|</body>.*", "");
    }
}
