/*
 * Keeps scanned images and untouched copies in parallel trees on external storage. Each path under
 * the scanner directory has a twin under its hidden .original folder, and the move and delete
 * helpers act on the twin only after the main file's operation succeeds. Saving goes through a
 * DocumentType's directory. It either writes a Bitmap as JPEG directly or rotates an OpenCV Mat
 * before encoding it. Missing parent folders are created before any write or rename.
 */
package com.cyvolix.documentscanner.helpers;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.cyvolix.documentscanner.scan_activity.models.DocumentType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;

public class FileUtils {

    public static String getScannerDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Document Scanner";
    }

    public static String toOriginalPath(String path) {
        // The pattern is the scanner path plus a slash, and getOriginalDir already ends in a
        // slash, so "<scanner>/a/b.jpg" becomes "<scanner>/.original/a/b.jpg".
        return path.replaceAll(getScannerDir() + "/", getOriginalDir());
    }

    public static String getTempDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Document Scanner" + "/.temp";
    }

    public static String getTempOriginalsDir() {
        return getTempDir() + "/originals";
    }

    public static void saveBitmap(String path, Bitmap bmp, DocumentType type) throws IOException {
        // path is relative to type.directoryPath and may contain subfolders, so the parent chain
        // is created before the stream opens.
        new File(new File(type.directoryPath, path).getParent()).mkdirs();
        FileOutputStream out = new FileOutputStream(new File(type.directoryPath, path));
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }

    public static String getOriginalDir() {
        return getScannerDir() + "/.original/";
    }

    public static void saveMat(Mat mat, String path, DocumentType type) {
        File file = new File(type.directoryPath, path);

        if (file.getParentFile() != null) {
            boolean parent = new File(type.directoryPath).mkdirs();
            boolean folder = file.getParentFile().mkdirs();
            Log.e("save status", folder + "\nfolders" + parent);
        }
        // Rotate by transposing and flipping around the y axis
        Mat mat2 = new Mat((int) mat.size().width, (int) mat.size().height, CvType.CV_8UC4);
        // A transpose followed by a flip around the y axis turns the image 90 degrees clockwise. A
        // 640x480 frame comes out 480 wide and 640 tall, which is why mat2 has rows and columns
        // swapped.
        Mat transposed = mat.t();
        Core.flip(transposed, mat2, 1);
        transposed.release();

        // Write as JPEG with quality 90
        MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 90);
        Imgcodecs.imwrite(file.getAbsolutePath(), mat2, params);
        // Frees the rotated copy's and the parameters' native buffers right away. The input mat is
        // left to the caller.
        mat2.release();
        params.release();
    }

    public static void moveFileToType(File file, String path, DocumentType type) {
        File move = new File(type.directoryPath, path);

        if (move.getParentFile() != null) {
            move.getParentFile().mkdirs();
        }
        // The rename result is only logged, so callers get no signal when the move fails, for
        // example across storage volumes.
        boolean moveFile = file.renameTo(move);
        Log.e("Parcel ", file.getPath() + "\n" + move.getPath() + "\n" + moveFile);
    }

    public static boolean moveFile(File file, File target) {
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        boolean moveFile = file.renameTo(target);
        if (moveFile) {
            try {
                // The twin under .original moves only if the main rename succeeded. Any error here
                // is printed and does not change the returned value, which reflects the main file
                // alone.
                File originalSource = new File(file.getAbsolutePath().replace(getScannerDir(), getOriginalDir()));
                File originalTarget = new File(target.getAbsolutePath().replace(getScannerDir(), getOriginalDir()));
                originalTarget.getParentFile().mkdirs();
                originalSource.renameTo(originalTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return moveFile;
    }

    public static boolean deleteFileWithOriginal(String path) {
        boolean deleteRecursively = deleteRecursively(new File(path));
        if (deleteRecursively) {
            deleteRecursively(new File(path.replace(getScannerDir(), getOriginalDir())));
        }
        return deleteRecursively;
    }

    public static boolean deleteRecursively(File file) {
        // listFiles yields null for a plain file, so it falls straight to the single delete, and a
        // missing path returns false. Child results are ignored, so a directory with an undeleted
        // child fails at the final delete.
        File[] children = file.exists() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    child.delete();
                }
            }
        }
        return file.delete();
    }
}
