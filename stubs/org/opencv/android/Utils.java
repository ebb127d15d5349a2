// Stand-in for OpenCV's Android glue (org.opencv.android.Utils), which the JVM jar
// (org.openpnp:opencv) does not hold: Bitmap <-> Mat through getPixels/setPixels.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    // An ARGB_8888 Bitmap into mat as CV_8UC4 RGBA
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] bytes = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            bytes[i * 4] = (byte) (p >> 16);
            bytes[i * 4 + 1] = (byte) (p >> 8);
            bytes[i * 4 + 2] = (byte) p;
            bytes[i * 4 + 3] = (byte) (p >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, bytes);
    }

    // A 1- (grey), 3- (RGB) or 4-channel (RGBA) 8-bit mat into the bitmap of the same size
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        // Nothing checks that the mat is 8-bit or matches the bitmap's size, whereas OpenCV's own
        // matToBitmap asserts both.
        int w = mat.cols(), h = mat.rows(), n = mat.channels();
        byte[] bytes = new byte[w * h * n];
        mat.get(0, 0, bytes);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int r = bytes[i * n] & 0xff;
            int g = n >= 3 ? bytes[i * n + 1] & 0xff : r;
            int b = n >= 3 ? bytes[i * n + 2] & 0xff : r;
            int a = n == 4 ? bytes[i * n + 3] & 0xff : 0xff;
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
