/*
 * Lets an image be pinch-zoomed between its fitted size and five times that, and dragged while
 * zoomed, by keeping one Matrix that is set as the image matrix. fitImage resets the matrix to a
 * centred aspect fit and zoom to 1; it runs whenever the drawable or the view size changes and
 * whenever a pinch brings zoom back down to 1. onTouchEvent feeds every event to the scale
 * detector first, then pans by the finger's movement since the previous event, which last records.
 */
package com.cyvolix.documentscanner.scan_activity.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that fits its image and lets the user zoom it with two fingers (1x to 5x) and drag
 * it while zoomed.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Holds the fitted transform plus every later scale and pan, so gestures build on each other;
     * fitImage overwrites it.
     */
    public final Matrix matrix = new Matrix();
    public final PointF last = new PointF();
    public final ScaleGestureDetector scaleDetector;
    // Zoom relative to the fitted image
    public float zoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps each step so zoom stays within 1 to 5: at zoom 4 a detector factor of 2
                // is cut to 5 / 4 = 1.25, ending at exactly 5; at zoom 1.2 a factor of 0.5 is
                // raised to 1 / 1.2, ending at 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), 5f / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // At the lower bound the built-up matrix is thrown away for a fresh fit, which
                // also recentres an image that was panned aside.
                if (zoom <= 1f) {
                    fitImage();
                } else {
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    // Shows the whole image centred in the view, unzoomed
    public void fitImage() {
        Drawable drawable = getDrawable();
        // Also called from ImageView's constructor, before this class's fields exist
        if (scaleDetector == null || drawable == null || getWidth() == 0) {
            return;
        }
        // A zero width means the view has no size yet; onSizeChanged repeats the fit once it has
        // one.
        zoom = 1f;
        // CENTER scales uniformly so the whole image fits and centres it in the leftover space: a
        // 1000x500 image in a 500x800 view is scaled by 0.5 to 500x250 and shifted down by 275.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Pans only while zoomed and while no pinch is in progress, so pinch scaling and panning
        // never change the matrix on the same move.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && zoom > 1f && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
            setImageMatrix(matrix);
        }
        // last is updated on every event, including the press, so the first move of a drag is
        // measured from where the finger went down, not from the previous gesture.
        last.set(event.getX(), event.getY());
        return true;
    }
}
