// Stand-in for Google Play services' com.google.android.gms.vision.text.TextRecognizer (its OCR
// engine runs inside Play services, which is not here): runs Debian's tesseract program
// (package tesseract-ocr) on the frame's bitmap instead.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TextRecognizer {
    private final File cacheDir;

    private TextRecognizer(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * The frame's text as blocks keyed 0..n-1: tesseract's paragraphs (split at blank lines), each
     * with its lines as components. Empty when tesseract fails.
     */
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File png = null;
        try {
            // Each call writes the bitmap to a temporary PNG in the cache directory of the
            // Builder's context, and the finally block deletes it whether or not tesseract
            // succeeds.
            png = File.createTempFile("ocr", ".png", cacheDir);
            try (FileOutputStream out = new FileOutputStream(png)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            List<Line> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // tesseract ends each page with a form feed
                    line = line.replace("\f", "").trim();
                    if (!line.isEmpty()) {
                        lines.add(new Line(line));
                    } else if (!lines.isEmpty()) {
                        blocks.put(blocks.size(), new TextBlock(lines));
                        lines = new ArrayList<>();
                    }
                }
            }
            if (!lines.isEmpty()) {
                blocks.put(blocks.size(), new TextBlock(lines));
            }
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (png != null) {
                png.delete();
            }
        }
        return blocks;
    }

    // Each detect runs its own tesseract process, so nothing is held between calls to free here
    public void release() {
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public TextRecognizer build() {
            return new TextRecognizer(context.getCacheDir());
        }
    }
}
