package com.cyvolix.documentscanner.ocr_display_activity.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that draws a ruled line under every line of text.
 */
public class NotepadTextView extends AppCompatTextView {
    public Paint paint;

    public NotepadTextView(Context context, AttributeSet attrs){
        super(context, attrs);

        //Initialise the paint used for the ruled lines
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);

        // Semi-transparent blue line colour
        paint.setColor(0x800000FF);
    }

    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    public Rect bounds = new Rect();
    @Override
    public void onDraw(Canvas canvas) {

        // "getLineCount" Returns the number of lines of text.
        int lineCount = getLineCount();

        int lineBounds;

        for(int i = 0; i < lineCount; i++) {

            // "getLineBounds" Return the baseline for the specified line
            lineBounds = getLineBounds(i, bounds);

            // "drawLine" Draw a line along one of the lines
            canvas.drawLine(bounds.left, lineBounds + 1, bounds.right, lineBounds + 1, paint);
        }

        // Draw the text on top of the lines
        super.onDraw(canvas);
    }
}
