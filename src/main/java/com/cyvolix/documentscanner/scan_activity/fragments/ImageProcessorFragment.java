/*
 * Shows a scanned image decoded from a file path given in the fragment arguments, builds filter
 * previews on a background thread, and returns the chosen result to the hosting activity.
 * onCreateView inflates the layout and calls processScannedImage. That method fills originalBitmap
 * and currentBitmap, writes a thumbnail, reads it back as an OpenCV Mat and posts one preview per
 * filter to the UI thread. The previews and the done button share ButtonClickListener: a preview
 * click recomputes currentBitmap from originalBitmap off the main thread, and done saves
 * currentBitmap and hands its Uri back. The arguments must hold a Uri under "scannedResult" before
 * the view is created.
 */
package com.cyvolix.documentscanner.scan_activity.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ResourcesFlusher;
import androidx.fragment.app.Fragment;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.helpers.MessagingUtility.ProgressDialogFragment;
import com.cyvolix.documentscanner.scan_activity.ScanActivity;
import com.cyvolix.documentscanner.scan_activity.models.DocumentType;
import com.cyvolix.documentscanner.scan_activity.views.TouchImageView;

import java.io.File;
import java.io.IOException;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageProcessorFragment extends Fragment  {

  public View rootView;
  public ScanActivity scanActivity;
  public TouchImageView scannedImageView;
  /**
   * originalBitmap is the source every filter click starts from; currentBitmap is what the done
   * button saves and is replaced on each filter click.
   */
  public Bitmap originalBitmap, currentBitmap;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {


    rootView = inflater.inflate(R.layout.fragment_scan_result_layout, null);



    // The hosting activity must be a ScanActivity, otherwise this cast throws ClassCastException.
    scanActivity = (ScanActivity) getActivity();


    try {

      // An IOException here is only printed, so the view is still returned and shown.
      processScannedImage();

    } catch (IOException e) {
      e.printStackTrace();
    }


    return rootView;
  }

  public final Uri getScannedUri() {
    // Requires arguments to be set; getArguments() returns null otherwise and this line throws a
    // NullPointerException.
    return this.getArguments().getParcelable("scannedResult");
  }

  public final void processScannedImage() throws IOException {

    scannedImageView = rootView.findViewById(R.id.scannedImage);

    Uri scannedResultUri = getScannedUri();

    // Reading the uri and creating a bittmap
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // decodeFile needs a filesystem path from the Uri and returns null if the file cannot be
    // decoded, leaving both bitmap fields null.
    originalBitmap = BitmapFactory.decodeFile(scannedResultUri.getPath(), options);


    // Both fields point to the same bitmap at first, so until a preview is clicked the done button
    // saves the unfiltered image.
    currentBitmap = originalBitmap;

    scannedImageView.setImageBitmap(originalBitmap);

    // Start all work on a background thread. This wont' affect the UI Thread.
    AsyncTask.execute(() -> {

      try {
        // Previews are built from a thumbnail written to the temp originals directory and read
        // back, not from originalBitmap.
        Bitmap resized_filtered = ResourcesFlusher.decodeScaled(getScannedUri().getPath(), 100, scanActivity);

        FileUtils.saveBitmap("thumb.jpg", resized_filtered, DocumentType.TEMP_ORIGINAL);


        // This path must match where saveBitmap put "thumb.jpg" for TEMP_ORIGINAL; otherwise
        // imread returns an empty Mat.
        String thumb_path = new File(FileUtils.getTempOriginalsDir(), "thumb.jpg").getAbsolutePath();

        // 2. Extract the original image as a mat.
        Mat mat = Imgcodecs.imread(thumb_path);

        //Original
        ImageView iv = rootView.findViewById(R.id.original);
        // Views may only be changed on the UI thread, so each preview is posted with the bitmap
        // already converted on this background thread.
        scanActivity.runOnUiThread(() -> {


          iv.setImageBitmap(resized_filtered);
          iv.setOnClickListener(new ButtonClickListener());

        });


        // Black White
        Mat bWMat = new Mat();
        // Each filter works on its own copy so that mat stays unchanged for the next preview.
        mat.copyTo(bWMat);
        ResourcesFlusher.blackAndWhite(bWMat);

        ImageView bwView = rootView.findViewById(R.id.bw);
        Bitmap bwBitmap = ResourcesFlusher.matToBitmap(bWMat, false);

        scanActivity.runOnUiThread(() -> {

          bwView.setImageBitmap(bwBitmap);
          bwView.setOnClickListener(new ButtonClickListener());

        });


        // The Mat can be released right after posting because the posted runnable only holds the
        // converted Bitmap.
        bWMat.release();


        // Grey with Otsu threshold
        Mat bw2Mat = new Mat();
        mat.copyTo(bw2Mat);
        Imgproc.cvtColor(bw2Mat, bw2Mat, Imgproc.COLOR_RGBA2GRAY);
        // With THRESH_OTSU set, OpenCV ignores the 128 and picks the threshold from the image
        // histogram; pixels above it become 255 and the rest 0.
        Imgproc.threshold(bw2Mat, bw2Mat, 128, 255, Imgproc.THRESH_OTSU);

        ImageView bw2View = rootView.findViewById(R.id.bw2);
        Bitmap bw2Bitmap = ResourcesFlusher.matToBitmap(bw2Mat, false);

        scanActivity.runOnUiThread(() -> {

          bw2View.setImageBitmap(bw2Bitmap);
          bw2View.setOnClickListener(new ButtonClickListener());

        });

        bw2Mat.release();

        // Color 1
        Mat color1Mat = new Mat();
        mat.copyTo(color1Mat);

        ResourcesFlusher.enhanceColor(color1Mat);

        ImageView color1View = rootView.findViewById(R.id.color_1);
        Bitmap color1Bitmap = ResourcesFlusher.matToBitmap(color1Mat, true);

        scanActivity.runOnUiThread(() -> {

          color1View.setImageBitmap(color1Bitmap);
          color1View.setOnClickListener(new ButtonClickListener());

        });
        color1Mat.release();


        // Color 2
        Mat color2Mat = new Mat();
        mat.copyTo(color2Mat);
        ResourcesFlusher.whitenBackground(color2Mat);

        ImageView color2View = rootView.findViewById(R.id.color_2);
        Bitmap color2Bitmap = ResourcesFlusher.matToBitmap(color2Mat, true);

        scanActivity.runOnUiThread(() -> {

          color2View.setImageBitmap(color2Bitmap);
          color2View.setOnClickListener(new ButtonClickListener());

        });

        color2Mat.release();


        // grey
        Mat greyMat = new Mat();
        mat.copyTo(greyMat);

        Imgproc.cvtColor(greyMat, greyMat, Imgproc.COLOR_RGBA2GRAY);

        ImageView greyView = rootView.findViewById(R.id.grey);
        Bitmap greyBitmap = ResourcesFlusher.matToBitmap(greyMat, false);

        scanActivity.runOnUiThread(() -> {

          greyView.setImageBitmap(greyBitmap);
          greyView.setOnClickListener(new ButtonClickListener());

        });
        greyMat.release();


        // The shared source Mat is released only after every copy has been taken from it.
        mat.release();

      } catch (Exception e) {
        e.printStackTrace();
        // Any failure stops the remaining previews, which then stay unset; the error is only
        // logged.
        Log.e(ImageProcessorFragment.class.getSimpleName(), e.toString());
      }

    });


    // The done button is told apart from the previews in onClick by its view id.
    rootView.findViewById(R.id.doneButton).setOnClickListener(new ButtonClickListener());


  }


  /**
   * Inner class, so it reads the fragment's bitmaps, arguments and activity directly; onClick
   * branches on the clicked view's id.
   */
  public class ButtonClickListener implements View.OnClickListener {
    @Override
    public void onClick(final View view) {

      if (view.getId() == R.id.doneButton) {

        // Intent carrying the result back to the calling activity.
        Intent data = new Intent();

        // Prefers the filtered result and falls back to originalBitmap when currentBitmap is null.
        Bitmap temp = currentBitmap;

        // Fallback to originalBitmap
        if(currentBitmap == null)
        {
          temp = originalBitmap;
        }

        // Reuses the scanned file's own name, e.g. a scan at /x/scan_1.jpg is saved as scan_1.jpg
        // in the temp originals directory.
        String saveFilename = new File(getScannedUri().getPath()).getName();

        try {
          FileUtils.saveBitmap(saveFilename, temp, DocumentType.TEMP_ORIGINAL);
        } catch (Exception e) {
          e.printStackTrace();
          // If saving fails, the method returns before setResult, so the activity stays open with
          // no result set.
          return;
        }

        File file = new File(FileUtils.getTempOriginalsDir(), saveFilename);

        // The existence check makes the extra null rather than a Uri to a file that was not
        // written.
        data.putExtra("scannedResult", file.exists() ? Uri.fromFile(file) : null);
        // The second argument is passed back to the caller unchanged.
        data.putExtra("scannedResultOriginalBitMap", (Uri) getArguments().getParcelable("scannedResultOriginalBitMap"));
        scanActivity.setResult(Activity.RESULT_OK, data);


        // release to avoid OOM exceptions!
        originalBitmap.recycle();

        System.gc();

        scanActivity.runOnUiThread(() -> scanActivity.finish());


        return;
      }


      // Code for all buttons, other han "Done", which act as filters i.e. use OpenCV.
      // They do not harm the original image.


      final ProgressDialogFragment progressDialog = ResourcesFlusher.showProgressDialog(scanActivity, getResources().getString(R.string.applying_filter));


      // Filters run off the main thread while the progress dialog is shown; both the normal path
      // and the OutOfMemoryError path post a dismiss.
      AsyncTask.execute(() -> {

        try {
          switch (view.getId()) {
            // Original.
            case R.id.original: {
              // Choosing the original points currentBitmap back at the source, with no copy made.
              currentBitmap = originalBitmap;
            }
            break;

            case R.id.bw: {

              // 2. Extract the original image as a mat.
              Mat mat = new Mat(originalBitmap.getHeight(), originalBitmap.getWidth(), CvType.CV_8UC4);
              Utils.bitmapToMat(originalBitmap, mat);


              ResourcesFlusher.blackAndWhite(mat);


              Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
              Utils.matToBitmap(mat, bitmap);
              mat.release();
              currentBitmap = bitmap;

            }
            break;

            // Black White
            case R.id.bw2: {

              // otsuThreshold takes and returns a Bitmap, so this branch handles no Mat itself.
              currentBitmap = ResourcesFlusher.otsuThreshold(originalBitmap);
            }
            break;

            case R.id.color_1: {
              // 2. Extract the original image as a mat.
              Mat mat = new Mat(originalBitmap.getHeight(), originalBitmap.getWidth(), CvType.CV_8UC3);
              Utils.bitmapToMat(originalBitmap, mat);

              ResourcesFlusher.enhanceColor(mat);

              Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
              Utils.matToBitmap(mat, bitmap);
              mat.release();
              currentBitmap = bitmap;

            }
            break;


            case R.id.color_2: {
              // 2. Extract the original image as a mat.
              Mat mat = new Mat(originalBitmap.getHeight(), originalBitmap.getWidth(), CvType.CV_8UC3);
              Utils.bitmapToMat(originalBitmap, mat);
              // Swaps red and blue channel order before whitenBackground; the color_1 branch
              // passes its mat without this swap.
              Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2BGR);
              ResourcesFlusher.whitenBackground(mat);

              currentBitmap = ResourcesFlusher.matToBitmap(mat, true);
              mat.release();
            }
            break;


            case R.id.grey: {
              // 2. Extract the original image as a mat.
              Mat mat = new Mat(originalBitmap.getHeight(), originalBitmap.getWidth(), CvType.CV_8UC4);
              Utils.bitmapToMat(originalBitmap, mat);
              // The grey Mat has one channel; Utils.matToBitmap expands it into the four-channel
              // ARGB_8888 bitmap.
              Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY);

              Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
              Utils.matToBitmap(mat, bitmap);
              mat.release();
              currentBitmap = bitmap;

            }

            break;


            default:
              // do nothing :-)
              break;
          }
        }
        catch (OutOfMemoryError e) {

          // On OutOfMemoryError the display falls back to the original image and the dialog is
          // dismissed.
          scanActivity.runOnUiThread(() -> {

            currentBitmap = originalBitmap;
            scannedImageView.setImageBitmap(currentBitmap);

            e.printStackTrace();

            progressDialog.dismiss();

          });

        }

        //Re set!
        scanActivity.runOnUiThread(() -> {

          // Runs after the switch completes or after an OutOfMemoryError, so the view shows
          // whatever currentBitmap ended as.
          scannedImageView.setImageBitmap(currentBitmap);
          progressDialog.dismiss();

        });

      });

    }
  }

}
