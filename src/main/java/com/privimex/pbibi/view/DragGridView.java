/*
 * Reorders grid cells by dragging a snapshot of the pressed cell. dispatchTouchEvent records where
 * each gesture begins, and the long-click listener then snapshots that cell, hides it and starts
 * the drag. onTouchEvent moves the snapshot with the finger and reports each new drop position to
 * the listener. layoutChildren keeps the cell at the lifted position hidden after the adapter
 * rebinds, and dispatchDraw paints the snapshot over the children. A non-null mDragBitmap marks a
 * drag in progress, and onTouchEvent, layoutChildren and dispatchDraw all check it.
 */
package com.privimex.pbibi.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.privimex.pbibi.adapters.DragPhotoAdapter;

/**
 * 可拖动排序的GridView
 * A long press lifts a cell; dragging it over another cell moves it there (the listener's onChange
 * reorders the data) and releasing drops it. With a DragPhotoAdapter that still shows its trailing
 * add cell, that cell can't be lifted or dropped on.
 */
public class DragGridView extends GridView {

    /**
     * onStartDrag fires once when a cell is lifted. onChange fires each time the finger enters
     * another droppable cell, with the lifted cell's current position and the new one. onStopDrag
     * fires on release or cancel.
     */
    public interface OnChanageListener {
        void onStartDrag();

        void onStopDrag();

        void onChange(int from, int to);
    }

    private OnChanageListener mChangeListener;
    private int mDragPosition = INVALID_POSITION;
    /**
     * Snapshot of the lifted cell; it is non-null only while dragging, and it is recycled and
     * cleared on up or cancel.
     */
    private Bitmap mDragBitmap;
    private final Paint mDragPaint = new Paint();
    /**
     * Latest finger position in the grid's coordinates. Because every down sets it, it still holds
     * the press point when the long click fires.
     */
    private int mTouchX;
    private int mTouchY;
    /**
     * Where inside the cell the press landed, so the snapshot stays under the finger instead of
     * jumping to put its corner there.
     */
    private int mOffsetX;
    private int mOffsetY;

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragPaint.setAlpha(180);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!canDrag(position)) {
                    // Returning false leaves the long click unhandled and starts no drag.
                    return false;
                }
                startDrag(view, position);
                return true;
            }
        });
    }

    public void setOnChangeListener(OnChanageListener listener) {
        mChangeListener = listener;
    }

    private boolean canDrag(int position) {
        if (getAdapter() instanceof DragPhotoAdapter) {
            DragPhotoAdapter adapter = (DragPhotoAdapter) getAdapter();
            // When isPhotoInLast is false the last position is excluded: with a count of 5,
            // positions 0 to 3 pass and position 4 fails, both for lifting and as a drop target.
            return adapter.isPhotoInLast() || position < adapter.getCount() - 1;
        }
        return true;
    }

    private void startDrag(View view, int position) {
        mDragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(mDragBitmap));
        // Example: a press at x = 130 on a cell whose left is 100 gives an offset of 30, and the
        // snapshot is later drawn at touch x minus 30.
        mOffsetX = mTouchX - view.getLeft();
        mOffsetY = mTouchY - view.getTop();
        mDragPosition = position;
        view.setVisibility(INVISIBLE);
        // Keeps parent views from taking the gesture over for their own scrolling while the cell
        // follows the finger.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (mChangeListener != null) {
            mChangeListener.onStartDrag();
        }
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchX = (int) ev.getX();
            mTouchY = (int) ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragBitmap == null) {
            return super.onTouchEvent(ev);
        }
        // While a cell is lifted the grid neither scrolls nor clicks.
        mTouchX = (int) ev.getX();
        mTouchY = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition(mTouchX, mTouchY);
                // A target is only accepted when it is a real cell, differs from the current one,
                // and may take a drop.
                if (target != INVALID_POSITION && target != mDragPosition && canDrag(target)) {
                    if (mChangeListener != null) {
                        mChangeListener.onChange(mDragPosition, target);
                    }
                    // From here on, moves are compared against the new position and layoutChildren
                    // hides the cell there, so onChange must move the data in the same way.
                    mDragPosition = target;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragBitmap.recycle();
                mDragBitmap = null;
                mDragPosition = INVALID_POSITION;
                // Shows every cell again, including the one that was hidden at the drop position.
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setVisibility(VISIBLE);
                }
                // The grid's own touch state, left at the long press, is reset by a cancel.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                if (mChangeListener != null) {
                    mChangeListener.onStopDrag();
                }
                invalidate();
                break;
        }
        return true;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Rebound cells after a reorder: only the one now at the lifted position stays hidden.
        if (mDragBitmap != null) {
            for (int i = 0; i < getChildCount(); i++) {
                // Example: with the first visible position at 3, child 2 is position 5 and stays
                // hidden only if 5 is the lifted position.
                getChildAt(i).setVisibility(getFirstVisiblePosition() + i == mDragPosition ? INVISIBLE : VISIBLE);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            // Drawn at about 70% opacity (alpha 180 of 255), offset so the pressed spot stays
            // under the finger.
            canvas.drawBitmap(mDragBitmap, mTouchX - mOffsetX, mTouchY - mOffsetY, mDragPaint);
        }
    }
}
