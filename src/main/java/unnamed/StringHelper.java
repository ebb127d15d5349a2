/*
 * Static helpers that assemble strings for messages, logs and prints, build iText PDF names, and
 * do one linear float calculation. Several take a caller's StringBuilder, append to it and so
 * change it, then return or emit its whole content. No state is kept between calls.
 */
package unnamed;

import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.pdf.PdfName;

import java.io.PrintStream;

import org.xmlpull.v1.XmlPullParser;

public class StringHelper {
    // Only the last name is returned; the earlier ones are built and discarded.
    public static PdfName createPdfName(String str, String str2, String str3) {
        new PdfName(str, true);
        new PdfName(str2, true);
        return new PdfName(str3, true);
    }

    /**
     * Returns the name built from str2; the one from str is discarded.
     */
    public static PdfName createPdfNamePair(String str, String str2) {
        new PdfName(str, true);
        return new PdfName(str2, true);
    }

    /**
     * Returns the name built from str4; the first three are discarded.
     */
    public static PdfName createPdfNameQuad(String str, String str2, String str3, String str4) {
        new PdfName(str, true);
        new PdfName(str2, true);
        new PdfName(str3, true);
        return new PdfName(str4, true);
    }

    /**
     * Shifts f by f2, scales by f3, then adds f4, e.g. (5 - 2) * 3 + 1 = 10.
     */
    public static float scaleOffset(float f, float f2, float f3, float f4) {
        return ((f - f2) * f3) + f4;
    }

    /**
     * A null str becomes "null", giving length 4 plus i; "abc" with 2 gives 5.
     */
    public static int lengthWithOffset(String str, int i) {
        return String.valueOf(str).length() + i;
    }

    /**
     * i sets only the builder's initial capacity, not content: (16, "x=", 3, ",y=", 4) gives
     * "x=3,y=4".
     */
    public static String formatFields(int i, String str, int i2, String str2, int i3) {
        StringBuilder sb = new StringBuilder(i);
        sb.append(str);
        sb.append(i2);
        sb.append(str2);
        sb.append(i3);
        return sb.toString();
    }

    /**
     * Appends to the caller's builder and returns all its content, including whatever it held
     * before.
     */
    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(" ").append(recyclerView).append(", adapter:").append(recyclerView.getAdapter())
                .append(", layout:").append(recyclerView.getLayoutManager()).append(", context:").append(recyclerView.getContext());
        return sb.toString();
    }

    public static String concatUri(String str, Uri uri) {
        return str + uri;
    }

    public static String concatFragment(String str, Fragment fragment, String str2) {
        return str + fragment + str2;
    }

    public static String concat(String str, String str2) {
        return str + str2;
    }

    /**
     * The caller's builder keeps both appended strings after the call.
     */
    public static String appendBoth(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    public static String appendPositionDescription(XmlPullParser xmlPullParser, StringBuilder sb, String str) {
        sb.append(xmlPullParser.getPositionDescription());
        sb.append(str);
        return sb.toString();
    }

    /**
     * Returns the builder itself so callers can keep appending.
     */
    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder buildString(String str, int i, String str2) {
        return new StringBuilder().append(str).append(i).append(str2);
    }

    public static void printlnInt(StringBuilder sb, int i, PrintStream printStream) {
        sb.append(i);
        printStream.println(sb.toString());
    }

    /**
     * Logs at debug level with str as the tag.
     */
    public static void logFragment(StringBuilder sb, Fragment fragment, String str) {
        sb.append(fragment);
        Log.d(str, sb.toString());
    }

    public static String concatInt(String str, int i) {
        return str + i;
    }
}
