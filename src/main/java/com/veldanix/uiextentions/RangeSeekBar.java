/*
 * Draws a horizontal track, a filled part and a round thumb, and maps the touch x position to a
 * whole-number value. Both track ends are inset by the padding plus the thumb radius, so the
 * thumb's circle stays inside the view. thumbX and moveThumbTo convert between value and position
 * over that span. Every touch event moves the thumb; a down event also starts tracking, and an up
 * or cancel event ends it.
 */
package com.veldanix.uiextentions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with one thumb, dragged by touch, whose value goes from 0 to 100. The listener hears
 * of the start of a drag, each change and the end.
 */
public class RangeSeekBar extends View
{
    private static final float MIN = 0f;
    private static final float MAX = 100f;
    private static final int TRACK_COLOR = Color.LTGRAY;

    /**
     * A thumb of the bar and its value.
     */
    public static class SeekBar
    {
        /**
         * Starts at MIN and is written only by moveThumbTo.
         */
        private float progress = MIN;

        public float getProgress()
        {
            return progress;
        }
    }

    private final SeekBar leftSeekBar = new SeekBar();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int progressColor = Color.BLUE;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context)
    {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // 12 dp in pixels; for example, at density 2 the radius is 24 px and the minimum height is
        // 72 px.
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (thumbRadius * 3));
    }

    public void setProgressColor(int color)
    {
        progressColor = color;
        invalidate();
    }

    public SeekBar getLeftSeekBar()
    {
        return leftSeekBar;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener)
    {
        this.listener = listener;
    }

    private float trackStart()
    {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackEnd()
    {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float thumbX()
    {
        // Linear map from progress to position; for example, with width 400, no padding and radius
        // 24 the track runs from 24 to 376, and progress 50 gives x 200.
        return trackStart() + (trackEnd() - trackStart()) * (leftSeekBar.progress - MIN) / (MAX - MIN);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Asks for three thumb radii plus the vertical padding, but an exact height from the
        // parent wins through resolveSize; the width takes what the parent offers.
        int height = resolveSize((int) (thumbRadius * 3) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Vertical center of the padded area, used by both the track and the thumb.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(TRACK_COLOR);
        canvas.drawLine(trackStart(), centerY, trackEnd(), centerY, paint);
        paint.setColor(progressColor);
        canvas.drawLine(trackStart(), centerY, thumbX(), centerY, paint);
        canvas.drawCircle(thumbX(), centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the drag over once it has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null)
                    listener.onStartTrackingTouch(this, true);
                moveThumbTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumbTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveThumbTo(event.getX());
                if (listener != null)
                    listener.onStopTrackingTouch(this, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumbTo(float x)
    {
        float length = trackEnd() - trackStart();
        // A track of zero or negative length (not laid out yet, or too narrow for the padding and
        // two radii) pins the value at MIN instead of dividing by it; on a 24 to 376 track, x 200
        // gives (200 - 24) / 352 * 100 = 50.
        float value = length <= 0 ? MIN : MIN + (x - trackStart()) / length * (MAX - MIN);
        // Rounded and clamped, so touches left of the track give 0 and touches right of it give
        // 100; progress only ever holds whole numbers.
        leftSeekBar.progress = Math.max(MIN, Math.min(MAX, Math.round(value)));
        invalidate();
        // Called on every move, even when the rounded value has not changed; MAX is passed as the
        // second value.
        if (listener != null)
            listener.onRangeChanged(this, leftSeekBar.progress, MAX, true);
    }
}
