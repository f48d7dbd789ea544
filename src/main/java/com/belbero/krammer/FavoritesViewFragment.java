/*
 * Shows the saved favorites as a list with the newest first, or a label in its place when there
 * are none. initScreen hides the shared toolbar, colors the tabs and status bar, builds the
 * adapter, reads the favorites file into two parallel lists and hands them over. It reads
 * rootView, so it can only run after onCreateView has inflated the layout.
 */
package com.belbero.krammer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class FavoritesViewFragment extends RootFragment {

    /**
     * Must match the name the detail screen writes to.
     */
    private static final String FILENAME = "shk_favorites";
    private Context context;
    private View rootView;

    @Override
    public int getColor() {
        return ContextCompat.getColor(getActivity(), R.color.extra1);
    }

    @Override
    public void initScreen() {

        Fragment rootParent = getRootParent(this);
        if (rootParent != null) {

            View rootParentView = rootParent.getView();
            rootParentView.findViewById(R.id.toolbar).setVisibility(View.GONE);
            rootParentView.findViewById(R.id.tabs).setBackgroundColor(getColor());
            setStatusBarColor(getColor());

            RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // A new adapter is created on each call, so showing the screen again reloads the file.
            FavoritesRecyclerViewAdapter recyclerAdapter = new FavoritesRecyclerViewAdapter(context, this);
            recyclerView.setAdapter(recyclerAdapter);

            TextView labelView = rootView.findViewById(R.id.textView);
            ArrayList<String> dates = new ArrayList<>();
            ArrayList<DM_VideoItem> items = new ArrayList<>();

            try (FileInputStream fis = context.openFileInput(FILENAME);
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                ArrayList<ArrayList<Object>> saved = (ArrayList<ArrayList<Object>>) is.readObject();
                if (saved.size() > 0) {
                    for (ArrayList<Object> object : saved) {
                        // Inserting at index 0 reverses the file order, and entries are appended
                        // when saved, so the latest saved item shows first.
                        dates.add(0, (String) object.get(0));
                        items.add(0, (DM_VideoItem) object.get(1));
                    }
                }

                // An empty list takes the same path as a missing or unreadable file: the label is
                // shown and the adapter stays empty.
                if (items.isEmpty()) throw new Exception();

            } catch (Exception e) {
                labelView.setVisibility(View.VISIBLE);
                return;
            }

            labelView.setVisibility(View.GONE);
            recyclerAdapter.addSection(items, dates);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_favorites_main, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Used for the layout manager, the adapter and the file read.
        this.context = context;
    }
}
