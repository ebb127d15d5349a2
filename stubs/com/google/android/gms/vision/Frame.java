// Stand-in for Google Play services' com.google.android.gms.vision.Frame (the vision engine runs
// inside Play services, which is not here): holds the bitmap that TextRecognizer reads.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        /**
         * A builder with no bitmap still builds a frame whose getBitmap gives null, whereas Play
         * services' build throws IllegalStateException for missing image data.
         */
        public Frame build() {
            return frame;
        }
    }
}
