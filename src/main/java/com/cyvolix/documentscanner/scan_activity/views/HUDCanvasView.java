/*
 * Draws a green closed outline of the detected document over the camera preview. A worker thread
 * hands in the four corners and the frame size through setDocumentCorners, and onDraw maps each
 * corner from frame pixels to view pixels. Both methods lock on the view, so a draw never pairs
 * one frame's corners with another frame's size. Null corners draw nothing.
 */
package com.cyvolix.documentscanner.scan_activity.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;

/**
 * Overlay on the camera preview: outlines the document found in the last preview frame.
 */
public class HUDCanvasView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Keyed 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, in frame pixels; null: none
    private Map<Integer, PointF> corners;
    private int frameWidth;
    private int frameHeight;

    public HUDCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    // Set from the worker thread; drawn on the next invalidate
    public synchronized void setDocumentCorners(Map<Integer, PointF> corners, int frameWidth, int frameHeight) {
        this.corners = corners;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (corners == null) {
            return;
        }
        Path path = new Path();
        // Around the outline: top-left, top-right, bottom-right, bottom-left
        int[] order = {0, 1, 3, 2};
        for (int i = 0; i < order.length; i++) {
            PointF p = corners.get(order[i]);
            // Frames come in the sensor's landscape orientation and the preview shows them turned
            // 90 degrees clockwise (portrait), so frame (x, y) lands at (frameHeight - y, x).
            float x = (frameHeight - p.y) * getWidth() / frameHeight;
            // Each axis is scaled on its own, frame height onto view width and frame width onto
            // view height: a 1280x720 frame shown in a 720x1280 view maps corner (100, 50) to x =
            // (720 - 50) * 720 / 720 = 670, y = 100 * 1280 / 1280 = 100.
            float y = p.x * getHeight() / frameWidth;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        // close() adds the fourth edge, from bottom-left back to top-left.
        path.close();
        canvas.drawPath(path, paint);
    }
}
