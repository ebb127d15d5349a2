/*
 * Builds fixtures for the page and OCR tests. document() first resets storage and clears
 * FileProvider's static root cache, then writes two pages of swapped shape under a "Doc" folder.
 * page() draws black text lines on a white image with java.awt and writes it as a JPEG, creating
 * parent folders as needed, so callers can also redraw an existing file in place.
 */
package com.cyvolix.documentscanner.pagedisplay_activity;

import androidx.core.content.FileProvider;

import com.cyvolix.documentscanner.TestSupport;
import com.cyvolix.documentscanner.helpers.FileUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

/** Test pages: a document folder under the scanner dir with JPEG pages drawn by java.awt. */
public final class Pages {
    private Pages() {
    }

    /** Document "Doc" with pages 1000.jpg (400x300) and 2000.jpg (300x400). */
    public static File document() throws Exception {
        TestSupport.resetStorage();
        // FileProvider keeps its roots in a static cache, but each test has new storage dirs
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        File doc = new File(FileUtils.getScannerDir(), "Doc");
        page(new File(doc, "1000.jpg"), 400, 300);
        page(new File(doc, "2000.jpg"), 300, 400);
        return doc;
    }

    /** A white page with the lines drawn in black; an empty line separates paragraphs. */
    public static File page(File file, int width, int height, String... lines) throws IOException {
        // Headless mode lets java.awt draw into images on a test JVM that has no display.
        System.setProperty("java.awt.headless", "true");
        // An RGB image with no alpha channel is used because the JPEG writer cannot store alpha.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        for (int i = 0; i < lines.length; i++) {
            // Baselines sit at 80 + 60 * i, so the lines land at 80, 140, 200 and so on. An empty
            // string draws nothing but still takes up its line, which leaves the blank gap between
            // paragraphs.
            g.drawString(lines[i], 40, 80 + 60 * i);
        }
        file.getParentFile().mkdirs();
        // Writing to a file that already exists replaces it, which is how tests turn or change a
        // page in place.
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
