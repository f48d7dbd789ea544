// Stand-in for the carouselview library's CarouselView, which no registry serves: a horizontal
// RecyclerView pager that inflates `size` items from the layout in the XML attribute
// `app:resource`, binds them through CarouselViewListener, can advance by itself, and has a
// row of indicator dots.
package com.jama.carouselview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jama.carouselview.enums.OffsetType;

public class CarouselView extends FrameLayout {

    /** Time each item stays before auto-play moves on. */
    private static final long AUTO_PLAY_DELAY_MS = 4000;

    private final int itemLayout;
    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final PagerSnapHelper snapHelper;
    private final LinearLayout indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int size;
    private boolean autoPlay;
    private boolean indicatorHidden;
    private OffsetType offsetType = OffsetType.CENTER;
    private CarouselViewListener listener;
    private boolean shown;
    private int currentPosition;

    private final Runnable autoPlayStep = new Runnable() {
        @Override
        public void run() {
            if (size > 0) {
                // Wraps around to the first item after the last one.
                scrollTo((currentPosition + 1) % size);
            }
            handler.postDelayed(this, AUTO_PLAY_DELAY_MS);
        }
    };

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attr belongs to the app's R, which this package cannot import, so it is looked up by
        // name.
        int resourceAttr = context.getResources().getIdentifier("resource", "attr", context.getPackageName());
        // Only app:resource is read from XML in this stub; the library also takes attributes such
        // as app:size and app:setAutoPlay, which are ignored here, so size and auto-play must be
        // set in code before show().
        int layout = 0;
        if (attrs != null && resourceAttr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{resourceAttr});
            layout = a.getResourceId(0, 0);
            a.recycle();
        }
        itemLayout = layout;

        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        snapHelper = new PagerSnapHelper() {
            @Override
            public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager lm, @NonNull View targetView) {
                int[] out = super.calculateDistanceToFinalSnap(lm, targetView);
                if (offsetType == OffsetType.START) {
                    out[0] = lm.getDecoratedLeft(targetView) - recyclerView.getPaddingLeft();
                }
                return out;
            }
        };
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View snapped = snapHelper.findSnapView(layoutManager);
                    if (snapped != null) {
                        currentPosition = layoutManager.getPosition(snapped);
                        updateIndicator();
                    }
                }
            }
        });
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        int margin = dp(8);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = margin;
        addView(indicator, indicatorParams);
    }

    public void hideIndicator(boolean hide) {
        indicatorHidden = hide;
        indicator.setVisibility(hide ? GONE : VISIBLE);
    }

    /**
     * Unlike the library, this stub has no setResource method, so the item layout can come only
     * from the app:resource attribute given at construction.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (shown) {
            restartAutoPlay();
        }
    }

    public void setCarouselOffset(OffsetType offsetType) {
        this.offsetType = offsetType;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the items from the current settings: `size` views inflated from the item layout,
     * each passed to the listener. Calling it again rebuilds from the first item.
     */
    public void show() {
        if (itemLayout == 0) {
            throw new IllegalStateException("CarouselView needs an item layout in app:resource");
        }
        shown = true;
        currentPosition = 0;
        recyclerView.setAdapter(new ItemAdapter());
        layoutManager.scrollToPosition(0);

        indicator.removeAllViews();
        int dot = dp(8);
        for (int i = 0; i < size; i++) {
            View view = new View(getContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.WHITE);
            view.setBackground(circle);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dot, dot);
            params.leftMargin = dot / 2;
            params.rightMargin = dot / 2;
            indicator.addView(view, params);
        }
        indicator.setVisibility(indicatorHidden ? GONE : VISIBLE);
        updateIndicator();

        restartAutoPlay();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (shown) {
            restartAutoPlay();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(autoPlayStep);
        super.onDetachedFromWindow();
    }

    private void restartAutoPlay() {
        handler.removeCallbacks(autoPlayStep);
        if (autoPlay) {
            handler.postDelayed(autoPlayStep, AUTO_PLAY_DELAY_MS);
        }
    }

    private void scrollTo(int position) {
        currentPosition = position;
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                if (offsetType == OffsetType.START) {
                    return boxStart - viewStart;
                }
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
        updateIndicator();
    }

    private void updateIndicator() {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            indicator.getChildAt(i).setAlpha(i == currentPosition ? 1f : 0.4f);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (listener != null) {
                listener.onBindView(holder.itemView, position);
            }
        }

        @Override
        public int getItemCount() {
            return size;
        }
    }
}
