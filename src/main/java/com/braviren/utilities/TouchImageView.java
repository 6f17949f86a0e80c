package com.braviren.utilities;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView whose image can be zoomed with two fingers (up to 3 times) and dragged while zoomed.
 * The image starts fitted and centred in the view.
 */
public class TouchImageView extends ImageView {

    /**
     * Told after every zoom or drag.
     */
    public interface OnTouchImageViewListener {
        void onMove();
    }

    private static final float MAX_ZOOM = 3f;

    /**
     * Maps drawable coordinates to view coordinates.
     */
    private Matrix mMatrix = new Matrix();
    /**
     * 1 is the fitted size.
     */
    private float mCurrentZoom = 1f;
    private PointF mLast = new PointF();
    private ScaleGestureDetector mScaleDetector;
    private OnTouchImageViewListener mListener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Keeps the total zoom between 1 and 3 and applies only the factor still allowed.
                // For example, at zoom 2.5, a pinch of 1.5 would give 3.75; it is clamped to 3, so
                // the factor is 1.2.
                float factor = Math.max(1f, Math.min(MAX_ZOOM, mCurrentZoom * detector.getScaleFactor())) / mCurrentZoom;
                mCurrentZoom *= factor;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Fed first, so isInProgress() below reflects this event.
                mScaleDetector.onTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Starts the drag at the touch point, so the first move does not jump.
                    mLast.set(event.getX(), event.getY());
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress()) {
                    // No drag while a pinch is in progress; the pinch moves the image through its
                    // focus point instead.
                    mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
                    mLast.set(event.getX(), event.getY());
                    applyMatrix();
                }
                // Consumes every event, so this view keeps getting the rest of the gesture.
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        mListener = listener;
    }

    public float getCurrentZoom() {
        return mCurrentZoom;
    }

    public boolean isZoomed() {
        return mCurrentZoom != 1f;
    }

    /**
     * @return the part of the image on screen, as fractions (0 to 1) of the image's width and height
     */
    public RectF getZoomedRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return new RectF(0, 0, 1, 1);
        }
        Matrix inverse = new Matrix();
        // Inverts the matrix to turn view coordinates back into image coordinates.
        mMatrix.invert(inverse);
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        inverse.mapRect(visible);
        float w = drawable.getIntrinsicWidth();
        float h = drawable.getIntrinsicHeight();
        // Clamped because the view can show empty space around a centred image.
        return new RectF(Math.max(0, visible.left / w), Math.max(0, visible.top / h),
                Math.min(1, visible.right / w), Math.min(1, visible.bottom / h));
    }

    /**
     * @return the point of the image at the centre of the view, as fractions of its width and height
     */
    public PointF getScrollPosition() {
        RectF rect = getZoomedRect();
        return new PointF(rect.centerX(), rect.centerY());
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image is refitted, which drops any zoom or drag.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change refits the image, dropping any zoom or drag.
        fitImage();
    }

    /**
     * Fits the whole image in the view, centred, and resets the zoom.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // ImageView's constructor can set a drawable from XML before this class's fields are set,
        // so mMatrix can still be null here. Before layout, the size is 0.
        if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mCurrentZoom = 1f;
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the image over the view (centred along a side where it is smaller than the view),
     * shows the new matrix and tells the listener.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mMatrix.mapRect(bounds);
            // Runs after every zoom and drag, so the image can never be moved off the view.
            mMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                    correction(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
        if (mListener != null) {
            mListener.onMove();
        }
    }

    private static float correction(float start, float end, float viewSize) {
        if (end - start <= viewSize) {
            // When the image is no larger than the view, it is centred. For example, a width of
            // 300 in a view of 500 starting at 20 moves by 80, to start at 100.
            return (viewSize - (end - start)) / 2 - start;
        }
        if (start > 0) {
            // When the image is larger, this closes a gap at the start edge.
            return -start;
        }
        if (end < viewSize) {
            // Closes a gap at the end edge.
            return viewSize - end;
        }
        return 0;
    }
}
