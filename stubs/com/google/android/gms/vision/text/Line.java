// Stand-in for Google Play services' com.google.android.gms.vision.text.Line (see
// TextRecognizer): one line of recognised text.
package com.google.android.gms.vision.text;

public class Line {
    private final String value;

    Line(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
