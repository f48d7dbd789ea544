package com.belbero.krammer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading spinner: a grey arc that turns once per second. It is visible and drawn only between
 * startAnimation and stopAnimation; stopAnimation leaves it INVISIBLE, so the layout keeps its
 * place. Calling stop then start restarts it, as the adapters do for recycled rows.
 */
public class ActivityIndicatorView extends View {

    private static final long TURN_MILLIS = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private boolean animating = false;
    private long startTime;

    public ActivityIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.GRAY);
    }

    public void startAnimation() {
        animating = true;
        startTime = SystemClock.uptimeMillis();
        setVisibility(View.VISIBLE);
        invalidate();
    }

    public void stopAnimation() {
        animating = false;
        setVisibility(View.INVISIBLE);
    }

    /**
     * The arc is a square centred in the view; the stroke is a tenth of its side.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!animating) {
            return;
        }

        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 10f;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + stroke / 2f, top + stroke / 2f, left + size - stroke / 2f, top + size - stroke / 2f);
        paint.setStrokeWidth(stroke);

        long elapsed = (SystemClock.uptimeMillis() - startTime) % TURN_MILLIS;
        float angle = 360f * elapsed / TURN_MILLIS;
        canvas.drawArc(bounds, angle, 270f, false, paint);

        // Drawing the next frame is asked for only while this view is drawn, so a hidden or
        // detached spinner costs nothing.
        postInvalidateOnAnimation();
    }
}
