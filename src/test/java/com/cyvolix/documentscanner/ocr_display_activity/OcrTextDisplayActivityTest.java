/*
 * Checks the OCR text screen against page images drawn by Pages: the recognised text, copying it
 * to the clipboard, the edit toggle, sharing, and reading the page again after it changes on disk.
 * The helper read opens a fresh activity with the page's absolute path as the "image" extra. It
 * then pumps the main looper until the text view is filled. The test works on one activity until
 * the page is redrawn, then opens a second one on the same file.
 */
package com.cyvolix.documentscanner.ocr_display_activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.pagedisplay_activity.Pages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OcrTextDisplayActivityTest {

    // Opens the screen on the page and waits for the recognised text
    private static OcrTextDisplayActivity read(File page) throws InterruptedException {
        // The screen takes the page as an absolute path in the "image" extra, the same key the
        // page viewer tests use.
        Intent intent = new Intent().putExtra("image", page.getAbsolutePath());
        OcrTextDisplayActivity activity = Robolectric.buildActivity(OcrTextDisplayActivity.class, intent).setup().visible().get();

        // Glide decodes on its own threads and hands the bitmap back through the main looper
        TextView textView = activity.findViewById(R.id.textView);
        // The deadline is 30 seconds, so text that never arrives ends the loop and the assertions
        // fail on empty text instead of the test hanging.
        long end = System.currentTimeMillis() + 30000;
        while (textView.getText().length() == 0 && System.currentTimeMillis() < end) {
            // Idling runs the callbacks already posted to the main looper, and the short sleep
            // gives the background decoding threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void recognisesCopiesEditsAndSharesTheText() throws Exception {
        // The page is 700x320 and its baselines fall at 80, 140, 200 and 260, so all four lines
        // fit. The empty string leaves a blank line that splits the text into two blocks.
        File page = Pages.page(new File(FileUtils.getScannerDir(), "Doc/1000.jpg"), 700, 320,
                "Hello scanner", "second line", "", "Another block");
        OcrTextDisplayActivity activity = read(page);
        TextView textView = activity.findViewById(R.id.textView);
        // The expected text has one newline after each recognised line, and the blank separator
        // adds no line of its own.
        assertEquals("Hello scanner\nsecond line\nAnother block\n", textView.getText().toString());

        activity.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(textView.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Edit shows the editor with the text; leaving it keeps the edited text
        activity.findViewById(R.id.edit).performClick();
        // The view id is spelled "ediText" in the layout resource this test reads.
        TextView editor = activity.findViewById(R.id.ediText);
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals(textView.getText().toString(), editor.getText().toString());
        editor.setText("Edited text");
        // The same edit button closes the editor, and closing it writes the editor's text back
        // into the display view.
        activity.findViewById(R.id.edit).performClick();
        assertEquals(View.GONE, editor.getVisibility());
        assertEquals("Edited text", textView.getText().toString());

        activity.findViewById(R.id.share).performClick();
        // Sharing starts a chooser, so the plain-text send intent is read from the chooser's
        // EXTRA_INTENT rather than from the started intent itself.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Edited text", send.getStringExtra(Intent.EXTRA_TEXT));

        // Once the page changes on disk (as a rotation does), the screen reads it anew
        Pages.page(page, 320, 700, "Turned page");
        // The page is redrawn at 320x700 with new text, and a new activity must show "Turned page"
        // rather than the text read earlier from that path.
        TextView reread = read(page).findViewById(R.id.textView);
        assertEquals("Turned page\n", reread.getText().toString());
    }
}
