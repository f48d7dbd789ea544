package com.belbero.krammer;

import android.view.View;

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
}
