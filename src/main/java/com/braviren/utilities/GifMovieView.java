/*
 * Decodes a GIF resource into a Movie and sizes the view to the movie's frame. On each draw it
 * picks the frame from the time since the first draw, then invalidates itself so drawing repeats
 * while the view is shown.
 */
package com.braviren.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that plays an animated GIF resource in a loop, for the loading screens.
 */
public class GifMovieView extends View {

    private Movie mMovie;
    private long mMovieStart;

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only on a software canvas
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * @param resId a GIF in res/drawable or res/raw
     */
    public void setMovieResource(int resId) {
        mMovie = Movie.decodeStream(getResources().openRawResource(resId));
        // Resets the start time so the new movie plays from its first frame; requestLayout
        // re-measures the view for the new size.
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
                resolveSize(mMovie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        // A GIF with no duration would make the modulo below divide by zero, so 1000 ms is used
        // instead; for example, duration 800 and 1900 ms elapsed gives frame time 300.
        int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
        mMovie.setTime((int) ((now - mMovieStart) % duration));
        mMovie.draw(canvas, (getWidth() - mMovie.width()) / 2f, (getHeight() - mMovie.height()) / 2f);
        invalidate();
    }
}
