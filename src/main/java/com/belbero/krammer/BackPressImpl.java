package com.belbero.krammer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Back handling on a fragment's child back stack, as RootFragment.onBackPressed uses it.
 */
public class BackPressImpl implements OnBackPressListener {

    private final Fragment parentFragment;

    public BackPressImpl(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    /**
     * The screen on top of the child back stack (the last one added) is offered the press first;
     * if it does not take it, one entry is popped. Returns false only when there is nothing to
     * pop, so the activity can close.
     */
    @Override
    public boolean onBackPressed() {
        FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 0) {
            return false;
        }

        List<Fragment> fragments = fragmentManager.getFragments();
        if (!fragments.isEmpty()) {
            Fragment top = fragments.get(fragments.size() - 1);
            if (top instanceof OnBackPressListener && ((OnBackPressListener) top).onBackPressed()) {
                return true;
            }
        }

        fragmentManager.popBackStack();
        return true;
    }
}
