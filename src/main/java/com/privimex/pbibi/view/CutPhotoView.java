package com.privimex.pbibi.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 裁剪框
 * Dims everything outside a crop frame whose size follows the cut type. Over the camera preview it
 * is only a guide; with a bitmap set, the bitmap can be dragged and pinched under the frame and
 * getCropBitmap returns the part inside it.
 */
public class CutPhotoView extends View {

    private int mCutType;
    private Bitmap mBitmap;
    private float mScale;
    private float mTransX;
    private float mTransY;
    private float mLastX;
    private float mLastY;
    private final RectF mFrame = new RectF();
    private final Paint mMaskPaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final ScaleGestureDetector mScaleDetector;

    public CutPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setColor(0x99000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float minScale = getMinScale();
                float newScale = Math.max(minScale, Math.min(minScale * 4, mScale * detector.getScaleFactor()));
                float factor = newScale / mScale;
                // Zooms around the fingers' focus point.
                mTransX = detector.getFocusX() - (detector.getFocusX() - mTransX) * factor;
                mTransY = detector.getFocusY() - (detector.getFocusY() - mTransY) * factor;
                mScale = newScale;
                clampImage();
                invalidate();
                return true;
            }
        });
    }

    /**
     * Frame by cut type, as CameraFragment crops: 0 a centred square 4/5 of the width, 2 a
     * full-width square, 1 a full-width strip 7/20 of the width high, any other a full-width strip
     * 1/5 of the width high.
     */
    public void setCutType(int cutType) {
        mCutType = cutType;
        updateFrame();
        fitImage();
        invalidate();
    }

    /**
     * The bitmap to crop. It starts just covering the frame, centred on it.
     */
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        fitImage();
        invalidate();
    }

    /**
     * The part of the bitmap inside the frame, in the bitmap's own pixels; null without a bitmap.
     */
    public Bitmap getCropBitmap() {
        if (mBitmap == null || mFrame.isEmpty()) {
            return null;
        }
        int x = Math.max(0, Math.round((mFrame.left - mTransX) / mScale));
        int y = Math.max(0, Math.round((mFrame.top - mTransY) / mScale));
        int w = Math.min(mBitmap.getWidth() - x, Math.round(mFrame.width() / mScale));
        int h = Math.min(mBitmap.getHeight() - y, Math.round(mFrame.height() / mScale));
        return Bitmap.createBitmap(mBitmap, x, y, Math.max(1, w), Math.max(1, h));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFrame();
        fitImage();
    }

    private void updateFrame() {
        int width = getWidth();
        float frameW;
        float frameH;
        if (mCutType == 0) {
            frameW = frameH = width * 4 / 5f;
        } else if (mCutType == 2) {
            frameW = frameH = width;
        } else if (mCutType == 1) {
            frameW = width;
            frameH = width * 7 / 20f;
        } else {
            frameW = width;
            frameH = width / 5f;
        }
        float left = (width - frameW) / 2;
        float top = (getHeight() - frameH) / 2;
        mFrame.set(left, top, left + frameW, top + frameH);
    }

    private float getMinScale() {
        return Math.max(mFrame.width() / mBitmap.getWidth(), mFrame.height() / mBitmap.getHeight());
    }

    private void fitImage() {
        if (mBitmap == null || mFrame.isEmpty()) {
            return;
        }
        mScale = getMinScale();
        mTransX = mFrame.centerX() - mBitmap.getWidth() * mScale / 2;
        mTransY = mFrame.centerY() - mBitmap.getHeight() * mScale / 2;
    }

    /**
     * Keeps the frame fully on the image.
     */
    private void clampImage() {
        mTransX = Math.min(mFrame.left, Math.max(mFrame.right - mBitmap.getWidth() * mScale, mTransX));
        mTransY = Math.min(mFrame.top, Math.max(mFrame.bottom - mBitmap.getHeight() * mScale, mTransY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap touches pass through, e.g. to the camera preview's tap-to-focus.
        if (mBitmap == null) {
            return false;
        }
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Moves go on with the finger that stays, so the image does not jump.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(keep);
                mLastY = event.getY(keep);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress()) {
                    mTransX += event.getX() - mLastX;
                    mTransY += event.getY() - mLastY;
                    clampImage();
                    invalidate();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postScale(mScale, mScale);
            matrix.postTranslate(mTransX, mTransY);
            canvas.drawBitmap(mBitmap, matrix, null);
        }
        mMaskPath.reset();
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        mMaskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mMaskPath.addRect(mFrame, Path.Direction.CW);
        canvas.drawPath(mMaskPath, mMaskPaint);
        canvas.drawRect(mFrame, mFramePaint);
    }
}
