/*
 * Callback that asks the host to show the image processor for a scanned result Uri.
 */
package com.cyvolix.documentscanner.scan_activity;

import android.net.Uri;

public interface IScanner {
    void showImageProcessor(Uri scannedResult);
}
