/*
 * Turns horizontal swipes on the camera screen into mode changes by passing the neighbouring
 * mode's button to CameraScanFragment.selectMode.
 */
package com.cyvolix.documentscanner.scan_activity.fragments;

import android.content.Context;

import com.cyvolix.documentscanner.scan_activity.helpers.OnSwipeTouchListener;

/**
 * modeIndices and modeButtonIds are read with the same index, so the two lists must stay in step:
 * the mode at position i has its button at position i.
 */
public class ModeSwipeListener extends OnSwipeTouchListener {
    public final CameraScanFragment fragment;

    public ModeSwipeListener(CameraScanFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public void onSwipeRight() {
        // Swiping right selects the previous mode and swiping left the next. Both stop at the
        // ends. A captureMode of -1 makes swipe right do nothing.
        int index = CameraScanFragment.modeIndices.indexOf(this.fragment.captureMode);
        // Example: with captureMode at position 2, a right swipe selects the button at position 1;
        // at position 0 nothing happens.
        if (index > 0) {
            CameraScanFragment.selectMode(fragment, fragment.fragmentView.findViewById(CameraScanFragment.modeButtonIds.get(index - 1)));
        }
    }

    @Override
    public void onSwipeLeft() {
        int index = CameraScanFragment.modeIndices.indexOf(this.fragment.captureMode);
        // A captureMode outside modeIndices gives index -1, so swiping left selects the first
        // mode.
        if (index < CameraScanFragment.modeIndices.size() - 1) {
            CameraScanFragment.selectMode(this.fragment, this.fragment.fragmentView.findViewById(CameraScanFragment.modeButtonIds.get(index + 1)));
        }
    }
}
