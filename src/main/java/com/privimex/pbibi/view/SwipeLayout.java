/*
 * Row that can be swiped left, using ViewDragHelper, to slide its content aside and reveal an
 * action view on its right. Touch events go to the helper. Its callback clamps each drag and moves
 * both children together. On release the content is animated either fully open or back to 0, with
 * computeScroll driving each frame. Across all instances only the row touched most recently stays
 * open, and a tap that never moved past the touch slop is passed on as a click.
 */
package com.privimex.pbibi.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class SwipeLayout extends LinearLayout {

    /**
     * Shared by all instances, so touching one row closes the row touched before it. At most one
     * row stays open. Held weakly, so a destroyed screen's rows can be freed.
     */
    private static WeakReference<SwipeLayout> mCurrenLayout = new WeakReference<SwipeLayout>(null);
    /**
     * Fling speed in pixels per second, as ViewDragHelper reports it. Above this speed the
     * direction of release decides open or closed, whatever the position.
     */
    private final double AUTO_OPEN_SPEED_LIMIT = 800.0;

    private ViewDragHelper viewDragHelper;
    /**
     * Width of the action view, read again after each measure; it is how far the content may slide
     * left.
     */
    private int dragDistance;
    private View actionView;
    private View contentView;
    private int draggedX;
    /**
     * Set once a drag moves past the touch slop in the current gesture; while set, ACTION_UP is
     * not turned into a click.
     */
    private boolean mIsLeftMove;

    public SwipeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewDragHelper = ViewDragHelper.create(this, new DragHelperCallback());
    }

    public SwipeLayout(final Context context) {
        this(context, null);
    }

    public SwipeLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, -1);
    }

    @Override
    protected void onFinishInflate() {
        // Needs at least two children: the first is the sliding content and the second the action
        // view. The action view stays hidden until the first drag moves something.
        contentView = getChildAt(0);
        actionView = getChildAt(1);
        actionView.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        dragDistance = actionView.getMeasuredWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        return viewDragHelper.shouldInterceptTouchEvent(ev) ? true : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // A new touch closes the row touched before this one, makes this row the current one and
        // clears the drag flag for the new gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            SwipeLayout current = mCurrenLayout.get();
            if (current != null && current != SwipeLayout.this) {
                current.toLeft();
            }
            mCurrenLayout = new WeakReference<SwipeLayout>(SwipeLayout.this);
            mIsLeftMove = false;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (!mIsLeftMove) {
                performClick();
            }
        }

        viewDragHelper.processTouchEvent(ev);
        // Returns true for every event, so the rest of the gesture keeps arriving here and reaches
        // the helper.
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Keeps posting animation frames while the helper is still settling a slide started by
        // smoothSlideViewTo.
        if (viewDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * 复原
     */
    public void toLeft() {
        viewDragHelper.smoothSlideViewTo(contentView, 0, 0);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(final View child, final int pointerId) {
            return child == contentView || child == actionView;
        }

        @Override
        public void onViewPositionChanged(final View changedView, final int left, final int top, final int dx, final int dy) {
            // draggedX is the content's left, whichever child is dragged.
            draggedX = changedView == contentView ? left : contentView.getLeft() + dx;
            if (changedView == contentView) {
                // Moves the other child by the same dx, so the content and action view stay edge
                // to edge.
                actionView.offsetLeftAndRight(dx);
            } else {
                contentView.offsetLeftAndRight(dx);
            }

            if (actionView.getVisibility() == View.GONE) {
                actionView.setVisibility(View.VISIBLE);
            }
            invalidate();
        }

        @Override
        public int clampViewPositionHorizontal(final View child, final int left, final int dx) {

            if (!mIsLeftMove && Math.abs(left) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                mIsLeftMove = true;
            }

            int newLeft;
            if (child == contentView) {
                // The content's left is held between -(paddingLeft + dragDistance) and 0. With no
                // padding and a 200 px action view, a drag to -350 gives -200 and a drag to 40
                // gives 0.
                int minLeftBound = -getPaddingLeft() - dragDistance;
                newLeft = Math.min(Math.max(minLeftBound, left), 0);
            } else {
                // The action view's left is held between contentWidth - dragDistance and the full
                // width. With 1080 px of content, a 200 px action view and no padding, that range
                // is 880 to 1080.
                int minLeftBound = getPaddingLeft() + contentView.getMeasuredWidth() - dragDistance;
                int maxLeftBound = getPaddingLeft() + contentView.getMeasuredWidth() + getPaddingRight();
                newLeft = Math.min(Math.max(left, minLeftBound), maxLeftBound);
            }

            return newLeft;
        }

        @Override
        public int getViewHorizontalDragRange(final View child) {
            return dragDistance;
        }

        @Override
        public void onViewReleased(final View releasedChild, final float xvel, final float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            boolean settleToOpen;
            // A fast fling right closes the row and a fast fling left opens it. A slower release
            // opens only if the content has moved at least halfway. With dragDistance 200,
            // draggedX -120 opens to -200 and draggedX -80 closes to 0.
            if (xvel > AUTO_OPEN_SPEED_LIMIT) {
                settleToOpen = false;
            } else if (xvel < -AUTO_OPEN_SPEED_LIMIT) {
                settleToOpen = true;
            } else if (draggedX <= -dragDistance / 2) {
                settleToOpen = true;
            } else if (draggedX > -dragDistance / 2) {
                settleToOpen = false;
            } else {
                settleToOpen = false;
            }

            final int settleDestX = settleToOpen ? -dragDistance : 0;

            // Only the content is animated. Each step reaches onViewPositionChanged, which moves
            // the action view along with it.
            viewDragHelper.smoothSlideViewTo(contentView, settleDestX, 0);
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }
    }
}
