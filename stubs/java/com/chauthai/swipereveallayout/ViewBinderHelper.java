// Stand-in for the swipereveallayout library's ViewBinderHelper, which no registry serves: it
// remembers which ids have their SwipeRevealLayout open, restores that state when a recycled
// layout is bound to an id, and can keep at most one row open.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {

    private final Set<String> openIds = new HashSet<>();
    private final Map<String, SwipeRevealLayout> layoutsById = new HashMap<>();
    private final Map<SwipeRevealLayout, String> idsByLayout = new HashMap<>();
    private boolean openOnlyOne;

    private final SwipeRevealLayout.SwipeListener listener = new SwipeRevealLayout.SwipeListener() {
        @Override
        public void onOpened(SwipeRevealLayout layout) {
            String id = idsByLayout.get(layout);
            if (id == null) return;
            if (openOnlyOne) {
                for (String other : new HashSet<>(openIds)) {
                    if (other.equals(id)) continue;
                    openIds.remove(other);
                    SwipeRevealLayout otherLayout = layoutsById.get(other);
                    if (otherLayout != null) {
                        otherLayout.close(true);
                    }
                }
            }
            openIds.add(id);
        }

        @Override
        public void onClosed(SwipeRevealLayout layout) {
            String id = idsByLayout.get(layout);
            if (id != null) {
                openIds.remove(id);
            }
        }
    };

    /**
     * Ties a (possibly recycled) layout to an id and shows the state last seen for that id.
     */
    public void bind(SwipeRevealLayout layout, String id) {
        String previousId = idsByLayout.remove(layout);
        if (previousId != null && layoutsById.get(previousId) == layout) {
            layoutsById.remove(previousId);
        }
        SwipeRevealLayout previousLayout = layoutsById.get(id);
        if (previousLayout != null && previousLayout != layout) {
            idsByLayout.remove(previousLayout);
        }
        layoutsById.put(id, layout);
        idsByLayout.put(layout, id);

        // The restore itself is not a user action, so the listener is attached afterwards.
        layout.setSwipeListener(null);
        if (openIds.contains(id)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setSwipeListener(listener);
    }

    /**
     * With true, opening one row closes every other open row.
     */
    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }
}
