/*
 * Loads a profile picture off the UI thread and shows it with rounded corners. doInBackground uses
 * the copy in the app-private imageDir folder when ResourcesFlusher reports one is stored.
 * Otherwise it downloads the URL passed as the first execute argument, scales it to 200x200, hands
 * it to ResourcesFlusher to store, and crops it. onPostExecute then sets the result on the
 * ImageView on the UI thread.
 */
package com.cyvolix.documentscanner.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.ResourcesFlusher;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

@SuppressLint("StaticFieldLeak")
public class ProfilePhotoLoader extends AsyncTask {
    public ImageView imageView;
    public Context context;

    public ProfilePhotoLoader(ImageView imageView, Context context) {
        this.imageView = imageView;
        this.context = context;
    }

    // The boolean flags keep the corresponding corner square instead of rounded
    public static Bitmap cropRoundedBitmap(Context context, Bitmap bitmap, int radiusDp, int width, int height, boolean squareBottomLeft, boolean squareBottomRight, boolean squareTopLeft, boolean squareTopRight) {
        // A mask is drawn first in an opaque colour, and each flagged quadrant rectangle fills in
        // the matching rounded corner. The SRC_IN transfer mode then keeps the bitmap's pixels
        // only inside the mask and leaves the rest transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float density = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);
        // The radius is converted from dp to pixels: 250 dp at density 2.0 gives 500 px, more than
        // half of a 200 px side.
        float radius = density * radiusDp;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        if (squareBottomLeft) {
            // Integer halves are used, so for a width of 201 the quadrant boundary falls at 100.
            canvas.drawRect(0.0f, height / 2, width / 2, height, paint);
        }
        if (squareBottomRight) {
            canvas.drawRect(width / 2, height / 2, width, height, paint);
        }
        if (squareTopLeft) {
            canvas.drawRect(0.0f, 0.0f, width / 2, height / 2, paint);
        }
        if (squareTopRight) {
            canvas.drawRect(width / 2, 0.0f, width, height / 2, paint);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The bitmap is drawn unscaled at the origin, so a source larger than width by height is
        // clipped to its top-left part.
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        return output;
    }

    public Object doInBackground(Object[] params) {
        Bitmap bitmap;
        String url = (String) params[0];
        if (ResourcesFlusher.isProfilePhotoStored(this.context)) {
            bitmap = BitmapFactory.decodeFile(new File(new ContextWrapper(this.context).getDir("imageDir", Context.MODE_PRIVATE), "profile.jpg").getAbsolutePath());
        } else if (url == null || url.isEmpty()) {
            // With no stored copy and no URL the task yields null, which onPostExecute treats as
            // nothing to show.
            return null;
        } else {
            try (InputStream stream = new URL(url).openStream()) {
                bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream), 200, 200, true);
                ResourcesFlusher.storeProfilePhoto(this.context, bitmap);
                return cropRoundedBitmap(this.context, bitmap, 250, 200, 200, false, false, false, false);
            } catch (Exception e) {
                // Any download or decode error is logged and also ends in null, which leaves the
                // ImageView unchanged.
                String message = String.valueOf(e.getMessage());
                Log.e("Error", message);
                e.printStackTrace();
                return null;
            }
        }
        return cropRoundedBitmap(this.context, bitmap, 250, 200, 200, false, false, false, false);
    }

    public void onPostExecute(Object obj) {
        Bitmap bitmap = (Bitmap) obj;
        if (bitmap != null) {
            this.imageView.setImageBitmap(bitmap);
        }
    }
}
