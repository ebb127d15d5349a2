// Stand-in for Google Play services' com.google.android.gms.vision.text.TextBlock (see
// TextRecognizer): one paragraph of recognised text.
package com.google.android.gms.vision.text;

import java.util.List;

public class TextBlock {
    private final List<Line> lines;

    TextBlock(List<Line> lines) {
        this.lines = lines;
    }

    // The block's lines, top to bottom
    public List<Line> getComponents() {
        return lines;
    }
}
