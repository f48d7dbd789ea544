// Stand-in for the swipereveallayout library's SwipeRevealLayout, which no registry serves: a
// two-child layout whose second child (the main row) lies on top of the first (the actions
// panel); a horizontal swipe to the left slides the main row away and reveals the actions at
// the right edge.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

public class SwipeRevealLayout extends FrameLayout {

    /**
     * Told when the layout settles open or closed. ViewBinderHelper uses it to remember the
     * state per id.
     */
    interface SwipeListener {
        void onOpened(SwipeRevealLayout layout);

        void onClosed(SwipeRevealLayout layout);
    }

    private final ViewDragHelper dragHelper;
    private final int minFlingVelocity;

    private boolean opened;
    /** Horizontal offset of the main row: 0 when closed, minus the actions width when open. */
    private int mainOffset;
    private SwipeListener swipeListener;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        minFlingVelocity = (int) (300 * getResources().getDisplayMetrics().density);
    }

    /**
     * Slides the main row to reveal the actions panel.
     */
    public void open(boolean animation) {
        moveTo(true, animation);
    }

    /**
     * Slides the main row back over the actions panel.
     */
    public void close(boolean animation) {
        moveTo(false, animation);
    }

    public boolean isOpened() {
        return opened;
    }

    void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    private void moveTo(boolean open, boolean animation) {
        View main = getMainView();
        if (animation && main != null && isLaidOut()) {
            dragHelper.smoothSlideViewTo(main, getPaddingLeft() + (open ? -getActionsWidth() : 0), main.getTop());
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            dragHelper.abort();
            setOpened(open);
            // onLayout places the main row from the new state.
            requestLayout();
        }
    }

    private void setOpened(boolean open) {
        if (opened == open) return;
        opened = open;
        if (swipeListener != null) {
            if (open) {
                swipeListener.onOpened(this);
            } else {
                swipeListener.onClosed(this);
            }
        }
    }

    private View getActionsView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View getMainView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getActionsWidth() {
        View actions = getActionsView();
        return actions == null ? 0 : actions.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View actions = getActionsView();
        View main = getMainView();
        if (actions == null || main == null) return;

        // The actions panel sits at the right edge, under the main row.
        int end = getWidth() - getPaddingRight();
        actions.layout(end - actions.getMeasuredWidth(), actions.getTop(), end, actions.getBottom());

        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            mainOffset = opened ? -getActionsWidth() : 0;
        }
        main.offsetLeftAndRight(mainOffset);
        updateActionsVisibility();
    }

    /** A closed row hides its actions, so a transparent main row does not show them. */
    private void updateActionsVisibility() {
        View actions = getActionsView();
        if (actions != null) {
            actions.setVisibility(mainOffset == 0 ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getMainView() == null) return super.onInterceptTouchEvent(ev);
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getMainView() == null) return super.onTouchEvent(event);
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return child == getMainView();
        }

        @Override
        public void onViewCaptured(@NonNull View capturedChild, int activePointerId) {
            // A horizontal swipe keeps the touch from a scrolling parent such as a RecyclerView.
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public int getViewHorizontalDragRange(@NonNull View child) {
            return getActionsWidth();
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            int closedLeft = getPaddingLeft();
            return Math.max(closedLeft - getActionsWidth(), Math.min(left, closedLeft));
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            mainOffset = left - getPaddingLeft();
            updateActionsVisibility();
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            boolean open;
            if (xvel < -minFlingVelocity) {
                open = true;
            } else if (xvel > minFlingVelocity) {
                open = false;
            } else {
                open = mainOffset < -getActionsWidth() / 2;
            }
            dragHelper.settleCapturedViewAt(getPaddingLeft() + (open ? -getActionsWidth() : 0), releasedChild.getTop());
            ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                setOpened(mainOffset != 0);
            }
        }
    }
}
