package com.belbero.krammer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belbero.pnsm.PNSM;
import com.belbero.pnsm.PNSM_CategoryItem;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Push categories of the SDK, one switch each in the server's index order. Every change saves the
 * whole selection at once; the SDK caches it only after the server accepted it.
 */
public class CategoryFragment extends RootFragment {

    private Context context;
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The list the switches change; it is sent as a whole on every change.
     */
    private ArrayList<PNSM_CategoryItem> categories;

    /**
     * The save in flight. A newer change replaces it, because it sends the newer selection.
     */
    private Disposable saving;

    @Override
    public int getColor() {
        // context is assigned in onAttach, so this is only valid while attached.
        return ContextCompat.getColor(context, R.color.shkLogo1);
    }

    /**
     * Toolbar with title and back only, like the other pages of the more tab.
     */
    @Override
    public void initScreen() {
        Fragment rootParent = getRootParent(this);

        if (rootParent != null) {
            View parentView = rootParent.getView();

            RelativeLayout toolbar = parentView.findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(getColor());
            toolbar.setVisibility(View.VISIBLE);

            TabLayout tabLayout = parentView.findViewById(R.id.tabs);
            tabLayout.setBackgroundColor(getColor());

            TextView txtTitle = parentView.findViewById(R.id.lblTitle);
            txtTitle.setText(title);

            ImageButton changeViewButton = parentView.findViewById(R.id.button_changeView);
            changeViewButton.setVisibility(View.GONE);

            ImageButton searchButton = parentView.findViewById(R.id.button_search);
            searchButton.setVisibility(View.GONE);

            ImageButton favoriteButton = parentView.findViewById(R.id.button_favorite);
            favoriteButton.setVisibility(View.GONE);

            ImageButton shareButton = parentView.findViewById(R.id.button_share);
            shareButton.setVisibility(View.GONE);

            ImageButton backButton = parentView.findViewById(R.id.button_back);
            backButton.setVisibility(View.VISIBLE);
            backButton.setBackgroundColor(getColor());

            setStatusBarColor(getColor());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        initScreen();

        LinearLayout list = view.findViewById(R.id.category_list);
        ActivityIndicatorView activityIndicator = view.findViewById(R.id.activityIndicator);
        activityIndicator.startAnimation();

        // Offline, the SDK answers from its cache; with no cache it fails and only a toast shows.
        disposables.add(PNSM.shared().getCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    activityIndicator.stopAnimation();
                    Collections.sort(items, (a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
                    categories = items;
                    for (PNSM_CategoryItem item : items) {
                        list.addView(createRow(inflater, list, item));
                    }
                }, e -> {
                    activityIndicator.stopAnimation();
                    Toast.makeText(context, getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show();
                }));

        return view;
    }

    private View createRow(LayoutInflater inflater, ViewGroup list, PNSM_CategoryItem item) {
        SwitchCompat toggle = (SwitchCompat) inflater.inflate(R.layout.fragment_category_item, list, false);
        toggle.setText(item.getName());
        toggle.setChecked(item.selected);
        // Set after setChecked, so showing the stored state saves nothing.
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            item.setSelected(isChecked);
            saveSelection();
        });
        return toggle;
    }

    /**
     * On failure the switch keeps its new state and a toast shows; the next change sends it again.
     * The save outlives the screen, so leaving right after a change still saves it.
     */
    private void saveSelection() {
        if (saving != null) {
            saving.dispose();
        }
        Context appContext = context.getApplicationContext();
        saving = PNSM.shared().set(categories)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                }, e -> Toast.makeText(appContext, appContext.getString(R.string.no_connection_info), Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        context = c;
    }

    /**
     * The pending load ends with the view, since its callback fills it. clear keeps the container
     * usable for a view created again later.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
    }
}
