/*
 * An image view that draws a four-sided outline over its picture and lets the user drag the
 * corners. Corners are kept in image pixels. onDraw maps them into view coordinates through the
 * image matrix, and onTouchEvent maps touches back through its inverse, so the two agree however
 * the image is scaled. A down picks the nearest corner, moves reposition it inside the image, and
 * any other action ends the drag.
 */
package com.cyvolix.documentscanner.scan_activity.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.cyvolix.documentscanner.R;

import java.util.Map;

/**
 * Shows the image with the document's outline; a drag moves the corner nearest to where it
 * started.
 */
public class CornerImageView extends AppCompatImageView {

    // In the image's pixels, keyed 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right
    public Map<Integer, PointF> corners;
    /**
     * Key of the corner being dragged, or -1 when no drag is active.
     */
    public int dragged = -1;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        // Lines are drawn 6 px wide, and the same paint fills the corner circles.
        paint.setStrokeWidth(6);
    }

    /**
     * The map is stored, not copied. Drags change its PointF objects in place, which is how
     * ScanPreviewFragment.crop sees the edits.
     */
    public void setCorners(Map<Integer, PointF> corners) {
        this.corners = corners;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until corners are set, and from then on all four keys 0..3 must be
        // present.
        if (corners == null) {
            return;
        }
        // Flattened into x,y pairs, with corner i at indexes 2i and 2i+1, the form that mapPoints
        // takes.
        float[] points = new float[8];
        for (int i = 0; i < 4; i++) {
            points[i * 2] = corners.get(i).x;
            points[i * 2 + 1] = corners.get(i).y;
        }
        // The image matrix turns image pixels into view coordinates, which accounts for how the
        // picture is scaled and placed in the view.
        getImageMatrix().mapPoints(points);
        // Around the outline: top-left, top-right, bottom-right, bottom-left
        int[] order = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            int from = order[i], to = order[(i + 1) % 4];
            canvas.drawLine(points[from * 2], points[from * 2 + 1], points[to * 2], points[to * 2 + 1], paint);
            // A circle of radius 24 view pixels marks each corner.
            canvas.drawCircle(points[from * 2], points[from * 2 + 1], 24, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without corners or a picture, the touch is not taken.
        if (corners == null || getDrawable() == null) {
            return false;
        }
        // The touch in the image's pixels
        float[] touch = {event.getX(), event.getY()};
        // If the matrix cannot be inverted, inverse stays the identity and the touch is used in
        // view pixels.
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapPoints(touch);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Starts from corner 0 and switches only to a strictly closer corner, so ties keep
                // the lower key. Example: a touch at (90, 10) is 90.6 from corner 0 at (0, 0) and
                // 14.1 from corner 1 at (100, 0), so corner 1 is dragged.
                dragged = 0;
                for (int i = 1; i < 4; i++) {
                    PointF corner = corners.get(i), nearest = corners.get(dragged);
                    if (Math.hypot(corner.x - touch[0], corner.y - touch[1]) < Math.hypot(nearest.x - touch[0], nearest.y - touch[1])) {
                        dragged = i;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged >= 0) {
                    // Each coordinate is clamped to the range 0..the drawable's intrinsic size, so
                    // a touch at x −20 puts the corner at 0.
                    corners.get(dragged).set(Math.max(0, Math.min(touch[0], getDrawable().getIntrinsicWidth())),
                            Math.max(0, Math.min(touch[1], getDrawable().getIntrinsicHeight())));
                    invalidate();
                }
                break;
            default:
                // Up, cancel and every other action end the drag, so a later move without a new
                // down does nothing.
                dragged = -1;
                break;
        }
        // Returning true keeps this gesture's move and up events coming.
        return true;
    }
}
