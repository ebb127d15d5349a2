/*
 * Shows one page image and, on the apply button, draws the entered text onto it and overwrites the
 * page file. onCreate keeps the page's File, and applyWatermark decodes that file again at full
 * size rather than using the bitmap shown on screen. The result code tells the caller whether the
 * file was changed.
 */
package com.cyvolix.documentscanner.watermark_activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ResourcesFlusher;
import androidx.appcompat.widget.Toolbar;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.scan_activity.views.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Draws a text watermark across one page image and writes the page back to its file. Finishes
 * with RESULT_OK once written; Back leaves the page untouched (RESULT_CANCELED).
 */
public class WatermarkActivity extends AppCompatActivity {
    /**
     * Set once in onCreate; both the preview and applyWatermark decode from it.
     */
    public File file;
    public EditText watermarkText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourcesFlusher.applyThemeAndLanguage(this);
        setContentView(R.layout.activity_watermark);
        // Requires the "image" extra holding the page's path.
        this.file = new File(getIntent().getStringExtra("image"));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TouchImageView imageView = findViewById(R.id.imageView);
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        watermarkText = findViewById(R.id.watermark_text);
    }

    /**
     * The apply button: draws the text large, semi-transparent and centred across the page, and
     * writes the page back as a quality-100 JPEG. An empty text is refused and the screen stays.
     */
    public void applyWatermark(View view) {
        String text = watermarkText.getText().toString().trim();
        if (text.isEmpty()) {
            ResourcesFlusher.showToast(this, R.string.watermark_empty);
            return;
        }
        // A bitmap fresh from decodeFile may be immutable, so a mutable ARGB_8888 copy is made for
        // the Canvas to draw into.
        Bitmap page = BitmapFactory.decodeFile(file.getAbsolutePath()).copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setAlpha(100);
        paint.setTextAlign(Paint.Align.CENTER);
        // Sized so the text spans about 80% of the page width
        paint.setTextSize(100);
        // Text width grows linearly with size, so the width measured at size 100 yields the size
        // needed: a 1000-pixel page whose text measures 400 at size 100 gets size 100 * 800 / 400
        // = 200.
        paint.setTextSize(100 * page.getWidth() * 0.8f / paint.measureText(text));
        // ascent is negative and descent positive, so subtracting their half-sum puts the text's
        // vertical middle on the page's middle: with ascent -150 and descent 40 the baseline sits
        // 55 pixels below centre.
        float baseline = page.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        new Canvas(page).drawText(text, page.getWidth() / 2f, baseline, paint);
        // Opening the stream empties the page file; if writing fails, a toast is shown, no result
        // is set and the screen stays open.
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            ResourcesFlusher.showToast(this, R.string.unable_to_save_img);
            e.printStackTrace();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Up ends the screen like Back: finishing without setResult leaves RESULT_CANCELED.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
