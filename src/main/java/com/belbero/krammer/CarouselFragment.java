package com.belbero.krammer;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;

import java.util.List;

/**
 * The root parent of every screen. Its view holds the shared toolbar, the search field, the tabs
 * and the pager with the four tab fragments; the screens restyle the toolbar in initScreen and set
 * the listeners of change-view, favorite and share themselves. Back and search are handled here.
 */
public class CarouselFragment extends Fragment {

    /**
     * GONE until button_search is tapped. Every change of its text goes to performSearch of the
     * visible screen, whose adapter filters its full list (empty text shows all).
     */
    public EditText searchText;

    private ViewPager viewPager;
    private ViewPagerAdapter adapter;

    /**
     * Push payload for the main menu tab. Only a pager built after setCustom gets it.
     */
    private JSONObject custom;

    public CarouselFragment() {
    }

    /**
     * May be called before the view exists; the value is kept until the pager is built.
     */
    void setCustom(JSONObject custom) {
        this.custom = custom;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_carousel, container, false);

        searchText = view.findViewById(R.id.search_field);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                RootFragment screen = getVisibleScreen();
                if (screen != null) {
                    screen.performSearch(s.toString());
                }
            }
        });
        // The list is already filtered while typing, so the search key only closes the keyboard.
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Utils.hideKeyBoard(searchText);
                return true;
            }
            return false;
        });

        view.findViewById(R.id.button_back).setOnClickListener(v -> onBackPressed());
        view.findViewById(R.id.button_search).setOnClickListener(v -> showSearchBar());

        viewPager = view.findViewById(R.id.viewpager);
        adapter = new ViewPagerAdapter(getResources(), getChildFragmentManager(), custom);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The search belongs to the screen it was opened on.
                hideSearchBar();
                initVisibleScreen();
            }
        });

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The pager creates its first pages in its first layout pass, which runs before this.
        viewPager.post(this::initVisibleScreen);

        return view;
    }

    /**
     * Hides the search field first if it shows; otherwise the current tab handles the press
     * (restyle and pop its screen stack). Returns false when there was nothing to go back to.
     */
    public boolean onBackPressed() {
        if (searchText.getVisibility() == View.VISIBLE) {
            hideSearchBar();
            return true;
        }

        Fragment tab = adapter.getRegisteredFragment(viewPager.getCurrentItem());
        if (tab instanceof OnBackPressListener) {
            return ((OnBackPressListener) tab).onBackPressed();
        }
        return false;
    }

    /**
     * Keeps the text, so the field and the filtered list still agree when the screen shows again.
     */
    public void hideSearchBar() {
        searchText.setVisibility(View.GONE);
        Utils.hideKeyBoard(searchText);
    }

    /**
     * Opens an empty field, which also shows the whole list of the visible screen again.
     */
    private void showSearchBar() {
        if (searchText.length() > 0) {
            searchText.setText("");
        }
        searchText.setVisibility(View.VISIBLE);
        searchText.requestFocus();
        InputMethodManager imm = (InputMethodManager) searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Restyles the toolbar for what the current tab shows. Does nothing before the page exists or
     * after this view is gone.
     */
    private void initVisibleScreen() {
        if (getView() == null) {
            return;
        }
        RootFragment screen = getVisibleScreen();
        if (screen != null) {
            screen.initScreen();
        }
    }

    /**
     * The screen on top of the current tab: the last one pushed or added to the tab's child back
     * stack (the order RootFragment.onBackPressed counts in), or the tab fragment itself. Null
     * while the pager has not created the page.
     */
    private RootFragment getVisibleScreen() {
        if (adapter == null) {
            return null;
        }
        Fragment screen = adapter.getRegisteredFragment(viewPager.getCurrentItem());
        if (screen == null) {
            return null;
        }

        FragmentManager fragmentManager = screen.getChildFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (!fragments.isEmpty()) {
                screen = fragments.get(fragments.size() - 1);
            }
        }
        return screen instanceof RootFragment ? (RootFragment) screen : null;
    }
}
