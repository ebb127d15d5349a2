/*
 * Maps each kind of scan file to its storage directory, as given by FileUtils.
 */
package com.cyvolix.documentscanner.scan_activity.models;

import com.cyvolix.documentscanner.helpers.FileUtils;

/**
 * Where a scan is kept: the processed page, its original, or a temporary original while scanning.
 */
public enum DocumentType {
    PROCESSED(FileUtils.getScannerDir()),
    ORIGINAL(FileUtils.getOriginalDir()),
    TEMP_ORIGINAL(FileUtils.getTempOriginalsDir());

    /**
     * Each path is read once, when the enum is first used, and then kept.
     */
    public final String directoryPath;

    DocumentType(String directoryPath) {
        this.directoryPath = directoryPath;
    }
}
