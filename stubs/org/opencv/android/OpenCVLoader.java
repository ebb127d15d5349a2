// Stand-in for OpenCV's Android glue (org.opencv.android.OpenCVLoader), which the JVM jar
// (org.openpnp:opencv) does not hold: loads the jar's native library once.
package org.opencv.android;

public class OpenCVLoader {
    private static boolean loaded;

    // Loads the native library once; whether it is loaded
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return loaded;
    }
}
