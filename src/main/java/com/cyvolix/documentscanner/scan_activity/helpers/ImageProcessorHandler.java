/*
 * Preview-frame analysis off the UI thread. Each message carries a frame, which the handler scans
 * for the document outline, passes to the HUD view and, after asking the UI thread to redraw,
 * releases. The fragment's processing flag is the handshake with the frame producer. It is cleared
 * only after the frame is fully handled, so at most one frame is in flight.
 */
package com.cyvolix.documentscanner.scan_activity.helpers;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.ResourcesFlusher;

import com.cyvolix.documentscanner.scan_activity.ScanActivity;
import com.cyvolix.documentscanner.scan_activity.fragments.CameraScanFragment;

import java.util.Map;

import org.opencv.core.Mat;

/**
 * Runs on the camera screen's worker thread: finds the document in each preview frame (an RGBA
 * Mat in msg.obj) and hands its corners to the HUD.
 */
public class ImageProcessorHandler extends Handler {
    private final CameraScanFragment fragment;
    private final ScanActivity scanActivity;

    /**
     * The looper decides which thread runs handleMessage; it is the worker's looper, so the OpenCV
     * work stays off the UI thread.
     */
    public ImageProcessorHandler(Looper looper, CameraScanFragment fragment, ScanActivity scanActivity) {
        super(looper);
        this.fragment = fragment;
        this.scanActivity = scanActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        // The handler owns this frame from here on and releases it below.
        Mat frame = (Mat) msg.obj;
        // null when no four-cornered outline is found; the HUD then draws nothing
        Map<Integer, PointF> corners = ResourcesFlusher.cornersByPosition(ResourcesFlusher.largestQuadrilateral(ResourcesFlusher.findContours(frame)));
        // The frame's size is passed along so the HUD can map frame pixels onto its own size.
        fragment.hudView.setDocumentCorners(corners, frame.width(), frame.height());
        // The view must be redrawn on the UI thread.
        scanActivity.runOnUiThread(fragment::redrawHud);
        frame.release();
        // Lets onPreviewFrame send the next frame
        fragment.processing = false;
    }
}
