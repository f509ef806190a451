/*
 * Two-thumb range slider over whole numbers. setStartEnd fixes the bounds and selects the full
 * range. onTouchEvent picks a thumb on touch-down and turns each touch x into a value with
 * xToValue. onDraw maps the values back to pixels with valueToX. The four range fields and
 * mDragThumb are shared between touch handling, drawing and the getters, and mDragThumb carries
 * the chosen thumb from one touch event to the next.
 */
package com.privimex.pbibi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.privimex.pbibi.R;

/**
 * 区间选择
 * Slider with two thumbs over whole numbers from a minimum to a maximum; the chosen range is
 * shown above the track as "start - end".
 */
public class SelectStartEndView extends View {

    /**
     * Until setStartEnd runs, all four values are 0. Touch handling keeps mMin <= mStart <= mEnd
     * <= mMax, given min <= max.
     */
    private int mMin;
    private int mMax;
    private int mStart;
    private int mEnd;
    /**
     * Thumb being dragged: 1 start, 2 end, 0 none.
     */
    private int mDragThumb;
    /**
     * Every size is in dp multiplied by this density: 3dp strokes, 14dp text, a 10dp thumb radius
     * and a 56dp height.
     */
    private final float mDensity;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SelectStartEndView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        int accent = getResources().getColor(R.color.color_194_158_103);
        mTrackPaint.setColor(Color.rgb(221, 221, 221));
        mTrackPaint.setStrokeWidth(3 * mDensity);
        mRangePaint.setColor(accent);
        mRangePaint.setStrokeWidth(3 * mDensity);
        mThumbPaint.setColor(accent);
        mTextPaint.setColor(Color.rgb(111, 111, 111));
        mTextPaint.setTextSize(14 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the range and selects all of it, e.g. (0, 200) gives start 0 and end 200.
     */
    public void setStartEnd(int min, int max) {
        // Chained assignment resets the selection to the whole range, so any earlier selection is
        // lost.
        mMin = mStart = min;
        mMax = mEnd = max;
        invalidate();
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the parent's spec. Height asks for 56dp, which resolveSize caps under
        // AT_MOST and replaces under EXACTLY; at density 2 it asks for 112px.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (56 * mDensity), heightMeasureSpec));
    }

    private float getThumbRadius() {
        return 10 * mDensity;
    }

    /**
     * The track is inset by one thumb radius on each side, so a thumb at either end is drawn
     * whole. With width 500, no padding and density 2, the radius is 20, the track left is 20 and
     * the track width is 460.
     */
    private float getTrackLeft() {
        return getPaddingLeft() + getThumbRadius();
    }

    private float getTrackWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * getThumbRadius();
    }

    private float valueToX(int value) {
        // Linear map from value to pixel. With min 0, max 200, left 20 and width 460, the value 50
        // gives 20 + 50 * 460 / 200 = 135. Equal bounds skip the division and place both thumbs at
        // the left.
        return mMax == mMin ? getTrackLeft() : getTrackLeft() + (value - mMin) * getTrackWidth() / (mMax - mMin);
    }

    private int xToValue(float x) {
        // Inverse of valueToX, rounded to the nearest whole number: x 135 gives 50. The clamp
        // catches touches past the track ends; x 0 gives -8.7, which rounds to -9 and is clamped
        // to 0.
        int value = Math.round(mMin + (x - getTrackLeft()) / getTrackWidth() * (mMax - mMin));
        return Math.max(mMin, Math.min(mMax, value));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb moves; when both sit on one spot, the side of the touch picks.
                float toStart = Math.abs(x - valueToX(mStart));
                float toEnd = Math.abs(x - valueToX(mEnd));
                // A tie happens when both thumbs share a spot, or when the touch is exactly
                // midway. With start at 100, end at 200 and a touch at 150, x < 100 is false, so
                // the end thumb moves.
                mDragThumb = toStart < toEnd || (toStart == toEnd && x < valueToX(mStart)) ? 1 : 2;
                // Keeps scrolling parents from taking the gesture while a thumb is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (mDragThumb == 1) {
                    // A thumb cannot pass the other one: dragging start beyond end pins it at end,
                    // and the reverse holds for end.
                    mStart = Math.min(xToValue(x), mEnd);
                } else if (mDragThumb == 2) {
                    mEnd = Math.max(xToValue(x), mStart);
                }
                invalidate();
                break;
            default:
                // Up, cancel and every other action end the drag, so a later move without a new
                // down changes nothing.
                mDragThumb = 0;
                break;
        }
        // Consumes every event, so the view keeps receiving the move and up events that follow a
        // down.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track sits at 70% of the height and the label baseline at 35%; at 112px these are
        // 78.4 and 39.2.
        float trackY = getHeight() * 0.7f;
        canvas.drawText(mStart + " - " + mEnd, getWidth() / 2f, getHeight() * 0.35f, mTextPaint);
        canvas.drawLine(getTrackLeft(), trackY, getTrackLeft() + getTrackWidth(), trackY, mTrackPaint);
        float startX = valueToX(mStart);
        float endX = valueToX(mEnd);
        // The coloured range is drawn over the grey track, and the thumbs are drawn last, on top
        // of both.
        canvas.drawLine(startX, trackY, endX, trackY, mRangePaint);
        canvas.drawCircle(startX, trackY, getThumbRadius(), mThumbPaint);
        canvas.drawCircle(endX, trackY, getThumbRadius(), mThumbPaint);
    }
}
