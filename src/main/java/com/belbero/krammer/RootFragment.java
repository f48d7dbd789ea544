/*
 * Base for screens that restyle a toolbar owned by the outermost parent fragment and keep their
 * nested screens on a child back stack. initScreen reaches that toolbar through getRootParent and
 * colors it from getColor. pushFragment stacks a child screen. onBackPressed restyles the screen
 * about to reappear, then hands the pop to BackPressImpl. VideoItemFragment overrides initScreen
 * with its own button set.
 */
package com.belbero.krammer;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class RootFragment extends Fragment implements OnBackPressListener {

    /**
     * Shown upper-cased by initScreen, so it must be set before initScreen runs.
     */
    protected String title;

    int currentContainer;

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Works on the root parent's view, whose toolbar every nested screen shares, so that view must
     * already exist. List-view, search and back are shown, and favorite and share are hidden.
     */
    public void initScreen(){
        Fragment rootForFragment = getRootParent(this);
        if (rootForFragment != null) {
            View rootView = rootForFragment.getView();
            RelativeLayout toolbar = rootView.findViewById(R.id.toolbar);
            toolbar.setBackgroundColor(getColor());
            toolbar.setVisibility(View.VISIBLE);

            TabLayout tabLayout = rootView.findViewById(R.id.tabs);
            tabLayout.setBackgroundColor(getColor());

            ((TextView) rootView.findViewById(R.id.lblTitle)).setText(title.toUpperCase());

            ImageButton changeView = rootView.findViewById(R.id.button_changeView);
            changeView.setImageResource(R.drawable.btn_navbar_list_view);
            changeView.setBackgroundColor(getColor());
            changeView.setVisibility(View.VISIBLE);

            ImageButton search = rootView.findViewById(R.id.button_search);
            search.setImageResource(R.drawable.btn_navbar_search);
            search.setBackgroundColor(getColor());
            search.setVisibility(View.VISIBLE);

            ImageButton addFavorites = rootView.findViewById(R.id.button_favorite);
            addFavorites.setVisibility(View.GONE);

            ImageButton share = rootView.findViewById(R.id.button_share);
            share.setVisibility(View.GONE);

            ImageButton back = rootView.findViewById(R.id.button_back);
            back.setVisibility(View.VISIBLE);
            back.setBackgroundColor(getColor());

            setStatusBarColor(getColor());
        }
    }

    /**
     * 0 is a fully transparent ARGB color, so the parts colored from it show no color of their
     * own.
     */
    public int getColor() {
        return 0;
    }

    void setStatusBarColor(int color){
        getActivity().getWindow().setStatusBarColor(color);
    }

    /**
     * One child entry means the pop returns to this fragment, so it restyles itself. With more
     * entries, the screen beneath the top one is at index count - 2; for example, three entries
     * restyle index 1. That fragment must be a RootFragment, or the cast throws.
     */
    @Override
    public boolean onBackPressed() {
        FragmentManager fragmentManager = getChildFragmentManager();

        if (fragmentManager.getBackStackEntryCount() == 1){
            initScreen();
        } else {
            if (fragmentManager.getBackStackEntryCount() > 1)
                ((RootFragment) fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount() - 2)).initScreen();
        }

        return new BackPressImpl(this).onBackPressed();
    }

    /**
     * Goes on this fragment's child back stack, which onBackPressed counts; add keeps the current
     * child, so getFragments() holds one screen per entry.
     */
    protected void pushFragment(Fragment fragment) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.addToBackStack(null);
        ft.add(R.id.fragment_main, fragment).commit();
    }

    /**
     * Uses the manager this fragment sits in, not its child manager, so this entry is outside the
     * stack that onBackPressed counts.
     */
    protected void addFragment(Fragment fragment){
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.addToBackStack(null);
        ft.add(R.id.fragment_main, fragment).commit();
    }

    protected void performSearch(String s){

    }

    /**
     * Returns the fragment itself when it has no parent, so the result is never null.
     */
    protected Fragment getRootParent(Fragment fragment){
        if (fragment.getParentFragment() == null){
            return fragment;
        } else {
            return getRootParent(fragment.getParentFragment());
        }
    }
}
