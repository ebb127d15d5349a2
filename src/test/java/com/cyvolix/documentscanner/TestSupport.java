/*
 * Helpers shared by the Robolectric tests: a storage reset that points the shadow external storage
 * at one temp folder and prepares the scanner folder, a loop that drives the main looper until
 * background work lands, and a search for the EditText inside a dialog.
 */
package com.cyvolix.documentscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyvolix.documentscanner.helpers.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * External storage stays at one folder for the whole run, because DocumentType fixes its paths
 * once; it is emptied before each test.
 */
public final class TestSupport {
    private static File root;

    public static File resetStorage() throws IOException {
        if (root == null) {
            root = Files.createTempDirectory("docscanner").toFile();
        }
        // Deleting the root and recreating it keeps the same path while removing everything an
        // earlier test left behind.
        FileUtils.deleteRecursively(root);
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // The scanner folder is looked up only after the storage directory is set, and created so
        // tests can place documents in it at once.
        File scanner = new File(FileUtils.getScannerDir());
        scanner.mkdirs();
        return scanner;
    }

    // Runs the main looper until the condition holds (background work posts back to it)
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, without failing; callers assert
        // afterwards. The last idle runs anything posted after the condition became true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The text field a dialog shows (the view the code set on its builder)
    public static EditText input(Dialog dialog) {
        return editText(dialog.getWindow().getDecorView());
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Depth-first: the first EditText in child order wins, and null comes back when the tree
        // holds none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
