/*
 * Shows a page image and the text recognized on it, lets the user switch between a read-only ruled
 * view and an editable one, and copies or shares that text. onCreate takes the image path from the
 * "image" extra and loads it through Glide; when the bitmap arrives it is displayed and run
 * through a TextRecognizer whose blocks are joined into textView. Copy and share always read
 * textView, and editText is only visible while the editing flag is true, so typed text reaches
 * them only after editText is called again to leave edit mode.
 */
package com.cyvolix.documentscanner.ocr_display_activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ResourcesFlusher;
import androidx.appcompat.widget.Toolbar;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.ocr_display_activity.views.NotepadEditText;
import com.cyvolix.documentscanner.ocr_display_activity.views.NotepadTextView;
import com.cyvolix.documentscanner.scan_activity.views.TouchImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

public class OcrTextDisplayActivity extends AppCompatActivity {

    public NotepadEditText editText;
    public NotepadTextView textView;
    public boolean editing = false;

    /**
     * Reads textView rather than editText, so while editing, unsaved changes are not copied; the
     * clip is labelled with the app name, and a missing clipboard service shows the failure toast
     * instead.
     */
    public void copyText(View view) {
        String text = textView.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(OcrTextDisplayActivity.this, R.string.toast_clipboard_copy, Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(OcrTextDisplayActivity.this, getString(R.string.toast_clipboard_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Each call flips the editing flag and swaps which of the two views is visible, first copying
     * the text from the view being hidden into the one being shown, so both end up with the same
     * text.
     */
    public void editText(View view) {
        Button editButton = findViewById(R.id.edit);
        if (editing) {
            editing = false;

            // Read before the views are swapped, so the saved text is whatever the user typed in
            // the edit box.
            String editedText = editText.getText().toString();

            // Flip view
            textView.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);

            textView.setText(editedText);
            // After saving, the button shows the done label; on entering edit mode it shows the
            // save label instead.
            editButton.setText(getString(R.string.done));
        } else {
            editing = true;

            String shownText = textView.getText().toString();

            // Flip view
            textView.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);

            editText.setText(shownText);
            editButton.setText(getString(R.string.save));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourcesFlusher.applyThemeAndLanguage(this);
        setContentView(R.layout.activity_ocr_text_dsiplay);
        textView = findViewById(R.id.textView);
        editText = findViewById(R.id.ediText);
        TouchImageView view = findViewById(R.id.imageView);

        // With no extras at all, no image is loaded and no recognition runs, so textView keeps its
        // layout contents.
        if (getIntent().getExtras() != null) {

            String path = getIntent().getStringExtra("image");
            Glide.with(this)
                    .asBitmap()
                    .load(path)
                    // Read from disk each time, so a rotated or edited page isn't served from cache
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(new CustomTarget<Bitmap>() {
                        // Recognition runs here, on the decoded bitmap Glide delivers, so the text
                        // only appears after the image has loaded.
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            view.setImageBitmap(resource);
                            Context context = getApplicationContext();
                            TextRecognizer detector = new TextRecognizer.Builder(context).build();

                            Frame frame = new Frame.Builder().setBitmap(resource).build();

                            // The detector is released right after this single use, since a new
                            // one is built for every loaded bitmap.
                            SparseArray<TextBlock> textBlocks = detector.detect(frame);
                            detector.release();

                            StringBuilder builder = new StringBuilder();
                            for (int index = 0; index < textBlocks.size(); index++) {
                                // The loop walks the array by position, and keyAt turns each
                                // position into the block key that get needs.
                                TextBlock tBlock = textBlocks.get(textBlocks.keyAt(index));
                                String sttBlock = "";
                                // A block's lines are joined with newlines and every block gets
                                // one more newline, so a block with lines "A" and "B" followed by
                                // a block "C" gives "A\nB\nC\n"; a block with no lines adds just
                                // "\n".
                                if (tBlock.getComponents().size() == 0) {
                                    sttBlock = "";
                                } else {
                                    StringBuilder builder1 = new StringBuilder(tBlock.getComponents().get(0).getValue());
                                    for (int index1 = 1; index1 < tBlock.getComponents().size(); ++index1) {
                                        builder1.append("\n");
                                        builder1.append(tBlock.getComponents().get(index1).getValue());
                                    }
                                    sttBlock = builder1.toString();
                                }
                                builder.append(sttBlock).append("\n");
                            }
                            textView.setText(builder.toString());
                        }

                        // Left empty, so the image view keeps the bitmap that was set from
                        // onResourceReady.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
        }
        // Lets long recognized text scroll inside each view instead of being cut off.
        textView.setMovementMethod(new ScrollingMovementMethod());
        editText.setMovementMethod(new ScrollingMovementMethod());
        Toolbar usedToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(usedToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes this screen, and the item is still passed on to the superclass,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shares textView's contents as plain text with a subject line, through a chooser so the user
     * picks the receiving app.
     */
    public void shareText(View view) {
        String text2share = textView.getText().toString();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text2share);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        startActivity(Intent.createChooser(intent, getString(R.string.share_dialog)));
    }
}
