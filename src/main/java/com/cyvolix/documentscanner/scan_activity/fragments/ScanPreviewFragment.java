/*
 * Crop step of scanning. It loads the chosen image at full size, looks for the document on a copy
 * at most 1000 px on its longer side, and lets the user adjust the four corners in
 * CornerImageView. The corners stay in the copy's pixels. ratio converts them back when crop warps
 * the full image, saves the result as a temporary original and passes its Uri on.
 */
package com.cyvolix.documentscanner.scan_activity.fragments;

import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ResourcesFlusher;
import androidx.fragment.app.Fragment;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.scan_activity.ScanActivity;
import com.cyvolix.documentscanner.scan_activity.models.DocumentType;
import com.cyvolix.documentscanner.scan_activity.views.CornerImageView;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * The crop step: shows the "selectedBitmap" image with the document's corners found in it (the
 * whole image when none are found), lets the user drag them, and on Crop hands the straightened
 * document to the filter screen. The previewed file itself is left as it is.
 */
public class ScanPreviewFragment extends Fragment {

  public ScanActivity scanActivity;
  public CornerImageView cropImageView;
  // The full-size image (BGR) and how many of its pixels one shown pixel stands for
  public Mat image;
  public float ratio;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_scan_preview, container, false);
    scanActivity = (ScanActivity) getActivity();
    cropImageView = rootView.findViewById(R.id.cropImage);

    // Expects a file Uri: only its path is used, and imread reads that path straight from disk.
    Uri selected = getArguments().getParcelable("selectedBitmap");
    // imread yields 3-channel BGR, which is why the later calls take their BGR branches and
    // matToBitmap gets isColor true.
    image = Imgcodecs.imread(selected.getPath());

    // Shown, and searched for corners, at most 1000 px on its longer side
    ratio = Math.max(1f, Math.max(image.cols(), image.rows()) / 1000f);
    Mat shown = new Mat();
    Imgproc.resize(image, shown, new Size(Math.round(image.cols() / ratio), Math.round(image.rows() / ratio)));
    // The corners come back in the copy's pixels, the same space that CornerImageView shows and
    // edits.
    Map<Integer, PointF> corners = ResourcesFlusher.cornersByPosition(ResourcesFlusher.largestQuadrilateral(ResourcesFlusher.findContours(shown)));
    if (corners == null) {
      // Without a document outline the corners fall back to the copy's four edges, so Crop keeps
      // the whole image.
      corners = new HashMap<>();
      corners.put(0, new PointF(0, 0));
      corners.put(1, new PointF(shown.cols(), 0));
      corners.put(2, new PointF(0, shown.rows()));
      corners.put(3, new PointF(shown.cols(), shown.rows()));
    }
    cropImageView.setImageBitmap(ResourcesFlusher.matToBitmap(shown, true));
    cropImageView.setCorners(corners);
    // The bitmap holds its own pixels, so the copy can be released at once; image stays alive for
    // crop.
    shown.release();

    rootView.findViewById(R.id.cropButton).setOnClickListener(v -> crop());
    return rootView;
  }

  // Warps the full-size image to the corners and opens the filter screen on the result
  public void crop() {
    Map<Integer, PointF> c = cropImageView.corners;
    // Multiplying by ratio maps the edited corners back to the full image, so the crop keeps full
    // resolution: a corner at (250, 100) with ratio 4 becomes (1000, 400).
    Mat warped = ResourcesFlusher.warpToRectangle(image, c.get(0).x * ratio, c.get(0).y * ratio, c.get(1).x * ratio, c.get(1).y * ratio,
        c.get(2).x * ratio, c.get(2).y * ratio, c.get(3).x * ratio, c.get(3).y * ratio);
    // A new name, so the previewed file stays the page's original
    String fileName = "crop-" + new Date().getTime() + ".jpg";
    try {
      // Saved through DocumentType.TEMP_ORIGINAL, whose directory comes from getTempOriginalsDir,
      // the same directory the Uri below is built from.
      FileUtils.saveBitmap(fileName, ResourcesFlusher.matToBitmap(warped, true), DocumentType.TEMP_ORIGINAL);
    } catch (IOException e) {
      e.printStackTrace();
      ResourcesFlusher.showToast(scanActivity, R.string.unable_to_save_img);
      return;
    } finally {
      // The warped Mat is released whether saving worked or not; on failure the filter screen is
      // not opened.
      warped.release();
    }
    scanActivity.showImageProcessor(Uri.fromFile(new File(FileUtils.getTempOriginalsDir(), fileName)));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The full-size image holds native memory, which only release frees.
    image.release();
  }
}
