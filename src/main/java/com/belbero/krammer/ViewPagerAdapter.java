/*
 * Supplies the four tab screens of a pager: MainMenuFragment, MediViewFragment,
 * FavoritesViewFragment and MoreMenuFragment, with titles from string resources. getItem builds a
 * new fragment for a position and hands the main menu the custom JSON object. instantiateItem and
 * destroyItem keep a position-to-fragment map of live pages, so other code can reach the current
 * instance through getRegisteredFragment.
 */
package com.belbero.krammer;

import android.content.res.Resources;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.json.JSONObject;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final Resources resources;
    /**
     * JSON handed to the main menu fragment when it is created.
     */
    private JSONObject custom;

    ViewPagerAdapter(Resources resources, FragmentManager fm, JSONObject _custom) {
        super(fm);
        this.resources = resources;
        this.custom = _custom;
    }

    @Override
    public Fragment getItem(int position) {

        // Positions outside 0 to 3 leave this null.
        Fragment fragment = null;

        switch (position) {
            case 0:
                MainMenuFragment mainMenuFragment = new MainMenuFragment();
                fragment = mainMenuFragment;
                mainMenuFragment.setCustom(custom);
                break;
            case 1:
                fragment = new MediViewFragment();
                break;
            case 2:
                fragment = new FavoritesViewFragment();
                break;
            case 3:
                fragment = new MoreMenuFragment();
                break;
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return resources.getString(R.string.section_1);
            case 1:
                return resources.getString(R.string.section_2);
            case 2:
                return resources.getString(R.string.section_3);
            case 3:
                return resources.getString(R.string.section_4);
        }
        return null;
    }

    /**
     * Live fragments by position, filled after instantiation and cleared on destroy.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may return a fragment already held by the FragmentManager instead of
        // calling getItem, so registering here catches both new and restored pages.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Null when the page at that position is not currently instantiated.
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        // Must match the cases handled in getItem and getPageTitle.
        return 4;
    }
}
