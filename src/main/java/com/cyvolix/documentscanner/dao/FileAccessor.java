/*
 * Creates files and folders on local storage for an activity and files newly scanned images into
 * the current document. createFileOrDirSafely checks a typed name, reporting each refusal as a
 * toast, and then delegates to createFileOrDir. saveScannedResult is called from a background
 * thread. It moves the processed and original scan images into place through FileUtils and posts a
 * listing refresh to the owning activity's UI thread. It dismisses the progress dialog on both
 * success and failure.
 */
package com.cyvolix.documentscanner.dao;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ResourcesFlusher;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.documentdisplay_activity.DocDisplayActivity;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.helpers.MessagingUtility.ProgressDialogFragment;
import com.cyvolix.documentscanner.home_activity.MainActivity;
import com.cyvolix.documentscanner.scan_activity.models.DocumentType;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Pattern;

public class FileAccessor
{
    public final AppCompatActivity activity;
    public final Context context;

    public FileAccessor(AppCompatActivity activity)
    {
        this.activity = activity;
        this.context = activity;
    }

    /**
     * Returns false rather than throwing when the entry already exists or cannot be made; mkdirs
     * also creates any missing parents.
     */
    public boolean createFileOrDir(java.io.File file, boolean isDirectory) throws IOException
    {
        return isDirectory ? file.mkdirs() : file.createNewFile();
    }

    /**
     * Refuses an empty name, illegal characters and an existing name, each with its toast;
     * otherwise creates the entry under parent (a directory unless isFile).
     */
    public static boolean createFileOrDirSafely(FileAccessor fileAccessor, String name, java.io.File parent, boolean isFile)
    {
        java.io.File file = new java.io.File(parent, name);
        if (name.isEmpty())
        {
            ResourcesFlusher.showToast(fileAccessor.context, R.string.provide_some_name);
            return false;
        }
        // Rejects names containing line breaks or any of < > / : * ? " |.
        if (Pattern.compile("[\n\r<>/\\:*?\"|]").matcher(name).find())
        {
            ResourcesFlusher.showToast(fileAccessor.context, fileAccessor.context.getString(R.string.toast_error_fail_folder_create_illegal_chars) + "\n\n" + name);
            return false;
        }
        if (file.exists())
        {
            ResourcesFlusher.showToast(fileAccessor.context, R.string.dialog_button_document_exist);
            return false;
        }
        try
        {
            // isFile is inverted because createFileOrDir takes isDirectory.
            if (fileAccessor.createFileOrDir(file, !isFile))
            {
                return true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Reached when creation returned false or threw.
        ResourcesFlusher.showToast(fileAccessor.context, fileAccessor.context.getString(R.string.toast_error_fail_folder_create) + "\n" + file.getAbsolutePath());
        return false;
    }

    public void saveScannedResult(Bundle extras, java.io.File currentDir, ProgressDialogFragment progressDialog)
    {
        try
        {
            /* Moving processed scanned files and saving */
            Uri file = extras.getParcelable("scannedResult");
            String singleFile = new Date().getTime() + ".jpg";
            String outputFile = currentDir.getAbsolutePath() + "/" + singleFile;
            // Removing the scanner directory prefix leaves a path relative to it, so
            // <scannerDir>/Receipts/123.jpg becomes /Receipts/123.jpg. replaceAll reads that
            // prefix as a regular expression.
            outputFile = outputFile.replaceAll(FileUtils.getScannerDir(), "");
            String path = file.getPath();
            FileUtils.moveFileToType(new java.io.File(path), outputFile, DocumentType.PROCESSED);

            /* Moving original scanned files and saving */
            Uri originalFile = extras.getParcelable("scannedResultOriginalBitMap");
            // Both copies use the same relative name, one under each DocumentType, so a processed
            // page and its original stay paired.
            FileUtils.moveFileToType(new java.io.File(originalFile.getPath()), outputFile, DocumentType.ORIGINAL);

            // Views may only be touched on the UI thread, so the refresh is posted there.
            // Activities of other types get no refresh.
            activity.runOnUiThread(() ->
            {
                if (activity instanceof MainActivity)
                {
                    MainActivity mainActivity = ((MainActivity) activity);
                    mainActivity.loadDirectory(mainActivity.currentDir);
                }
                else if (activity instanceof DocDisplayActivity)
                {
                    DocDisplayActivity displayActivity = ((DocDisplayActivity) activity);
                    if (displayActivity.currentDir != null)
                    {
                        displayActivity.adapter.files = displayActivity.currentDir.listFiles();
                        displayActivity.adapter.notifyDataSetChanged();
                    }
                }
            });
            progressDialog.dismiss();
        }
        catch (Exception e)
        {
            // Any failure ends here, including a missing Uri extra, and shows a toast naming the
            // target folder.
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, activity.getString(R.string.toast_error_fail_folder_create) + "\n" + currentDir.getName(), Toast.LENGTH_LONG).show()
            );
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }
}
