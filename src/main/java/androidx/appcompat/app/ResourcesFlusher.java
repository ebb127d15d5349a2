/*
 * Static helpers shared by the app's screens, in two groups. The UI group shows dialogs and
 * toasts, applies the stored theme and locale, saves the profile photo, answers the rating prompt
 * and the drawer, and shares a page or a whole folder as a PDF. The scanning group is an OpenCV
 * pipeline: findContours feeds largestQuadrilateral, cornersByPosition keys that result's corners
 * 0 to 3, and warpToRectangle takes four corners in that same order to straighten the page. The
 * filters then change the warped Mat in place. The only shared state is appName and packageName,
 * and packageName must be set before rateNow builds its store link.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.helpers.MessagingUtility;
import com.cyvolix.documentscanner.preference_activity.SettingsActivity;
import com.cyvolix.documentscanner.sync_activity.DriveSyncActivity;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import unnamed.CloseActivityListener;
import unnamed.MainDismissListener;

/**
 * The app's own helpers: dialogs and toasts, theme and locale, the stored profile photo, the
 * rating prompt, the drawer, sharing, and the OpenCV scan steps.
 */
public class ResourcesFlusher {
    // App name and package name, set by MainActivity for the rating prompt
    public static String appName;
    public static String packageName;

    // Shows the non-cancelable progress dialog with the message and returns it
    public static MessagingUtility.ProgressDialogFragment showProgressDialog(FragmentActivity activity, String message) {
        MessagingUtility.ProgressDialogFragment fragment = new MessagingUtility.ProgressDialogFragment(message);
        // Not cancelable, and the dialog also swallows Back, so the caller must keep the returned
        // fragment and dismiss it when the work ends.
        fragment.setCancelable(false);
        fragment.show(activity.getSupportFragmentManager(), "progress");
        return fragment;
    }

    // A long toast
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, int textId) {
        Toast.makeText(context, textId, Toast.LENGTH_LONG).show();
    }

    // Applies the chosen theme and language; called before setContentView
    public static void applyThemeAndLanguage(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Any stored value other than "dark", including a missing one, gives the light AppTheme.
        activity.setTheme("dark".equals(prefs.getString("prefTheme", "light")) ? R.style.AppTheme_Dark : R.style.AppTheme);
        String language = prefs.getString("language", "");
        // An empty language, which is the default, keeps the device's locale; a stored code such
        // as "fr" becomes a Locale with that language.
        Locale locale = language.isEmpty() ? Locale.getDefault() : new Locale(language);
        Configuration configuration = activity.getResources().getConfiguration();
        configuration.setLocale(locale);
        // The configuration object is the activity's own; it is changed in place and pushed back
        // so later string and layout lookups use the new locale.
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }

    // Whether a profile photo is stored
    public static boolean isProfilePhotoStored(Context context) {
        // Only storeProfilePhoto writes this flag, after the JPEG was written without an
        // exception; it reads false until then.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isProfilePicDownloaded", false);
    }

    // Stores the profile photo where ProfilePhotoLoader reads it
    public static void storeProfilePhoto(Context context, Bitmap bitmap) {
        // Always the same file in a private directory, so each call overwrites the previous photo.
        File file = new File(new ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE), "profile.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the most detail. The boolean that compress returns is not checked,
            // so only an exception keeps the flag unset.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isProfilePicDownloaded", true).apply();
        } catch (Exception e) {
            // On failure the flag stays as it was and the user is not told.
            e.printStackTrace();
        }
    }

    // Explains the permissions; permanently denied closes the screen, otherwise they are asked again
    public static void showPermissionDialog(Activity activity, boolean permanentlyDenied) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.permission_title);
        builder.setMessage(permanentlyDenied ? R.string.permission_denied_forever : R.string.permission_rationale);
        // Not cancelable, so the dialog closes only through its OK button and that button's
        // listener.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, permanentlyDenied ? new CloseActivityListener(activity) : new MainDismissListener(activity));
        builder.show();
    }

    // Rating prompt: rate now
    public static void rateNow(Activity activity, DialogInterface dialog, int which) {
        // packageName must already be set, because the store link is built from it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        // Setting dontshowagain in the "apprater" file keeps the prompt from appearing again.
        activity.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putBoolean("dontshowagain", true).apply();
        dialog.dismiss();
    }

    // Rating prompt: remind later, four launches on
    public static void remindLater(SharedPreferences prefs, SharedPreferences.Editor editor, DialogInterface dialog, int which) {
        // The next prompt is due four launches later: with launch_count 7 the key
        // launch_until_promt is set to 11.
        editor.putLong("launch_until_promt", prefs.getLong("launch_count", 0) + 4);
        editor.apply();
        dialog.dismiss();
    }

    // Rating prompt: no
    public static void declineRating(SharedPreferences.Editor editor, DialogInterface dialog, int which) {
        // This is the same flag rateNow sets, but it goes through the caller's editor, so the
        // caller chooses the preferences file.
        editor.putBoolean("dontshowagain", true);
        editor.apply();
        dialog.dismiss();
    }

    // Drawer items; MainActivity rebuilds itself when the sync or settings screen returns
    public static void onDrawerItemSelected(Activity activity, MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.nav_sync) {
            // Both screens use request code 9787, so the result handler cannot tell them apart and
            // treats either return the same way.
            activity.startActivityForResult(new Intent(activity, DriveSyncActivity.class), 9787);
        } else if (id == R.id.nav_settings) {
            activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 9787);
        }
        // The drawer closes for every item, including ids that no branch above handles.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
    }

    // ---- share (page screens) ----

    // Shares a page as JPEG, or a document folder as one PDF of its pages in name order (written to
    // the cache), through the FileProvider and a chooser
    public static void share(Activity activity, String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // JPEG is the default type; it changes to PDF only when a folder is passed.
        intent.setType("image/jpeg");
        try {
            if (file.isDirectory()) {
                File[] pages = file.listFiles();
                // Pages follow File's natural order, which compares path strings character by
                // character; for example, a page named "10" sorts before one named "2".
                Arrays.sort(pages);
                // The PDF goes to the cache under the folder's name plus ".pdf" and replaces any
                // earlier file of that name.
                File pdf = new File(activity.getCacheDir(), file.getName() + ".pdf");
                Document document = new Document();
                PdfWriter.getInstance(document, new FileOutputStream(pdf));
                document.open();
                // Each page of the PDF takes the size of its image
                for (File page : pages) {
                    Image image = Image.getInstance(page.getAbsolutePath());
                    // The page size is taken from the image's own width and height before the new
                    // page starts, and the image is placed at the origin, so it covers the page
                    // with no margin.
                    document.setPageSize(new Rectangle(image.getWidth(), image.getHeight()));
                    document.newPage();
                    image.setAbsolutePosition(0, 0);
                    document.add(image);
                }
                // close finishes writing the PDF, and it must happen before the file is handed
                // out.
                document.close();
                file = pdf;
                intent.setType("application/pdf");
            }
            // The authority string must match a FileProvider declared for the app; otherwise
            // getUriForFile throws and the catch below shows the failure toast.
            Uri uri = FileProvider.getUriForFile(activity, "com.cyvolix.documentscanner.fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The grant lets the receiving app read the content Uri without any storage permission
            // of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_dialog)));
        } catch (Exception e) {
            // Any failure along the way, whether writing the PDF or resolving the Uri, ends here
            // with a toast.
            showToast(activity, R.string.share_failed);
            e.printStackTrace();
        }
    }

    // ---- image members (scanning) ----

    // Candidate contours of the document: grey, blur, Canny, findContours
    public static List<MatOfPoint> findContours(Mat mat) {
        // The input Mat is only read. edges holds the grey, blurred and edge images in turn and is
        // released before returning.
        Mat edges = new Mat();
        // Expects a 4-channel RGBA camera frame or a 3-channel BGR image from imread.
        Imgproc.cvtColor(mat, edges, mat.channels() == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_BGR2GRAY);
        // A 5x5 Gaussian blur smooths out small noise so fewer spurious edges pass Canny.
        Imgproc.GaussianBlur(edges, edges, new Size(5, 5), 0);
        Imgproc.Canny(edges, edges, 75, 200);
        // Closes small gaps in the outline
        Imgproc.dilate(edges, edges, new Mat());
        List<MatOfPoint> contours = new ArrayList<>();
        // RETR_LIST returns every contour, nested ones included, and CHAIN_APPROX_SIMPLE keeps
        // only segment endpoints. The hierarchy is not needed and is discarded.
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        edges.release();
        return contours;
    }

    // The largest four-cornered contour's corners, or null
    public static Point[] largestQuadrilateral(List<MatOfPoint> contours) {
        Point[] corners = null;
        // Starting at 0 with a strict comparison means a zero-area outline is never chosen, and
        // null is returned when nothing qualifies.
        double largest = 0;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            // The tolerance is 2% of the closed perimeter: an outline 1000 px around is simplified
            // with 20 px of slack, so a slightly bent edge still reduces to four points.
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Imgproc.contourArea(approx);
            // A candidate needs exactly four vertices, a larger area than the best so far, and a
            // convex shape; a four-point bow-tie or dented shape is rejected.
            if (approx.total() == 4 && area > largest && Imgproc.isContourConvex(new MatOfPoint(approx.toArray()))) {
                largest = area;
                corners = approx.toArray();
            }
        }
        return corners;
    }

    // Corners keyed 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; null when there are none
    public static Map<Integer, PointF> cornersByPosition(Point[] corners) {
        if (corners == null) {
            return null;
        }
        // Cloned so the sort does not reorder the caller's array.
        Point[] p = corners.clone();
        // Top-left has the least x + y and bottom-right the most; of the other two, top-right lies
        // more to the right than down
        Arrays.sort(p, (l, r) -> Double.compare(l.x + l.y, r.x + r.y));
        // Example: for (10,10), (100,12), (8,120) and (105,125), the sums are 20, 112, 128 and
        // 230. p[1]=(100,12) gives x−y of 88 and p[2]=(8,120) gives −112, so there is no swap:
        // p[1] becomes top-right and p[2] bottom-left.
        boolean swap = p[1].x - p[1].y < p[2].x - p[2].y;
        Map<Integer, PointF> map = new HashMap<>();
        map.put(0, new PointF((float) p[0].x, (float) p[0].y));
        map.put(swap ? 2 : 1, new PointF((float) p[1].x, (float) p[1].y));
        map.put(swap ? 1 : 2, new PointF((float) p[2].x, (float) p[2].y));
        map.put(3, new PointF((float) p[3].x, (float) p[3].y));
        return map;
    }

    // Perspective warp of the quadrilateral to an upright rectangle
    public static Mat warpToRectangle(Mat mat, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        // Output width is the longer of the top and bottom edges, and height the longer of the two
        // sides, so no side is shrunk: a top of 300 px and a bottom of 280 px give width 300.
        double width = Math.max(Math.hypot(x1 - x0, y1 - y0), Math.hypot(x3 - x2, y3 - y2));
        double height = Math.max(Math.hypot(x2 - x0, y2 - y0), Math.hypot(x3 - x1, y3 - y1));
        // Source and target corners must be in the same order as cornersByPosition's keys
        // (top-left, top-right, bottom-left, bottom-right), or the page comes out mirrored or
        // twisted.
        MatOfPoint2f from = new MatOfPoint2f(new Point(x0, y0), new Point(x1, y1), new Point(x2, y2), new Point(x3, y3));
        MatOfPoint2f to = new MatOfPoint2f(new Point(0, 0), new Point(width, 0), new Point(0, height), new Point(width, height));
        Mat warped = new Mat();
        // The returned Mat is new and belongs to the caller, who must release it; the input is
        // unchanged.
        Imgproc.warpPerspective(mat, warped, Imgproc.getPerspectiveTransform(from, to), new Size(width, height));
        return warped;
    }

    // Black and white: grey plus adaptive threshold; the mat becomes single-channel
    public static void blackAndWhite(Mat mat) {
        // Works in place, and afterwards the Mat has one channel, so matToBitmap must then be
        // called with isColor false.
        Imgproc.cvtColor(mat, mat, mat.channels() == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_BGR2GRAY);
        // Each pixel becomes 255 when it is brighter than its Gaussian-weighted 15x15
        // neighbourhood mean minus 15, and 0 otherwise, so the cut follows uneven lighting rather
        // than one global level.
        Imgproc.adaptiveThreshold(mat, mat, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 15, 15);
    }

    // Colour enhancement ("Color 1"): more contrast, darker darks; channel order and alpha kept
    public static void enhanceColor(Mat mat) {
        // Every channel value v becomes 1.5v − 40, clipped to 0..255: 100 becomes 110, 20 becomes
        // 0 and 200 becomes 255. An alpha of 255 also stays 255 after clipping.
        mat.convertTo(mat, -1, 1.5, -40);
    }

    // Second colour enhancement ("Color 2"): each pixel divided by its blurred surroundings, which
    // whitens the paper and evens out shadows; channel order and alpha kept
    public static void whitenBackground(Mat mat) {
        // The blur window is an eighth of the longer side, plus one so it is never 0: a 2000x1500
        // page gets a 251x251 window.
        int size = Math.max(mat.cols(), mat.rows()) / 8 + 1;
        Mat background = new Mat();
        Imgproc.blur(mat, background, new Size(size, size));
        // Scale 255 gives mat·255/background for each channel, so a pixel as bright as its
        // surroundings turns white while darker ink stays comparatively dark.
        Core.divide(mat, background, mat, 255);
        background.release();
    }

    // A colour (BGR) or single-channel Mat as an ARGB_8888 Bitmap
    public static Bitmap matToBitmap(Mat mat, boolean isColor) {
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        if (isColor) {
            Mat rgb = new Mat();
            // Colour Mats are in OpenCV's BGR order while Utils.matToBitmap expects RGB, hence the
            // swap. Only the temporary is released; the caller still owns mat.
            Imgproc.cvtColor(mat, rgb, Imgproc.COLOR_BGR2RGB);
            Utils.matToBitmap(rgb, bitmap);
            rgb.release();
        } else {
            // A one-channel Mat is written as grey pixels.
            Utils.matToBitmap(mat, bitmap);
        }
        return bitmap;
    }

    // Grey plus Otsu threshold on a Bitmap
    public static Bitmap otsuThreshold(Bitmap bitmap) {
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        // bitmapToMat yields RGBA, hence the RGBA2GRAY conversion.
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY);
        // With THRESH_OTSU the 0 passed in is ignored, and OpenCV picks the threshold from the
        // image's histogram.
        Imgproc.threshold(mat, mat, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        Bitmap result = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, result);
        mat.release();
        return result;
    }

    // The image at path decoded scaled down to about size px on its longer side
    public static Bitmap decodeScaled(String path, int size, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Decodes every n-th pixel first, then scales the rest of the way
        options.inSampleSize = Math.max(1, Integer.highestOneBit(Math.max(options.outWidth, options.outHeight) / size));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Continuing the example, 1000/1500 scales the result to 1000x667. The min with 1 means a
        // small image is never enlarged, and Math.max keeps each side at least 1 px.
        float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    // The screen's pixel count
    public static int screenPixelCount(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // An int product; for example, 1080x2340 gives 2,527,200.
        return metrics.widthPixels * metrics.heightPixels;
    }

    // Applies the stored picture size, preview size, focus, torch and orientation; true when
    // continuous focus was set
    public static boolean applyCameraSettings(Activity activity, Camera camera, boolean flashOn, int captureMode) {
        Camera.Parameters params = camera.getParameters();
        // Stored as "WxH" text. It is null when never chosen; then no size matches and the largest
        // one wins.
        String chosen = PreferenceManager.getDefaultSharedPreferences(activity).getString("camResolutions", null);
        // The chosen "WxH" when the camera offers it, else the largest
        Camera.Size pictureSize = null;
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            if ((size.width + "x" + size.height).equals(chosen)) {
                pictureSize = size;
                break;
            }
            // A matching size ends the loop and wins. Until then the largest size by area is
            // tracked, and it is what remains if nothing matches.
            if (pictureSize == null || size.width * size.height > pictureSize.width * pictureSize.height) {
                pictureSize = size;
            }
        }
        params.setPictureSize(pictureSize.width, pictureSize.height);
        // The largest preview of the same shape, so the preview shows what the picture holds
        Camera.Size previewSize = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // The aspect ratio is compared by cross-multiplying, with no floating point: 1440x1080
            // fits 4000x3000 because 1440·3000 = 1080·4000.
            if (size.width * pictureSize.height == size.height * pictureSize.width
                    && (previewSize == null || size.width > previewSize.width)) {
                previewSize = size;
            }
        }
        // When no preview has the matching shape, the camera keeps its current preview size.
        if (previewSize != null) {
            params.setPreviewSize(previewSize.width, previewSize.height);
        }
        boolean continuousFocus = params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        if (continuousFocus) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // The flash mode is changed only on devices that report a flash; torch keeps the light on
        // during the preview.
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            params.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
        // Android refuses a new preview size while the preview runs; callers start it again
        camera.stopPreview();
        camera.setParameters(params);
        // Turns the on-screen preview 90 degrees for a portrait screen; this call does not rotate
        // the captured picture.
        camera.setDisplayOrientation(90);
        return continuousFocus;
    }
}
