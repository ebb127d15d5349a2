package com.cyvolix.documentscanner.dao;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.documentdisplay_activity.DocDisplayActivity;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.helpers.MessagingUtility$ProgressDialogFragment;
import com.cyvolix.documentscanner.home_activity.MainActivity;
import com.cyvolix.documentscanner.scan_activity.models.DocumentType;

import java.util.Date;

public class FileAccessor
{
    public final AppCompatActivity activity;

    public FileAccessor(AppCompatActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Runs off the UI thread. Moves the processed and original scans into currentDir under one
     * name, refreshes the calling screen's list on the UI thread, and dismisses the dialog.
     */
    public void saveScannedResult(Bundle extras, java.io.File currentDir, MessagingUtility$ProgressDialogFragment progressDialog)
    {
        try
        {
            /* Moving processed scanned files and saving */
            extras.getClass();
            Uri file = (Uri) extras.getParcelable("scannedResult");
            // The current time in milliseconds names the file. The processed and original copies
            // share this name and are kept apart only by DocumentType.
            String singleFile = new Date().getTime() + ".jpg";
            String outputFile = currentDir.getAbsolutePath() + "/" + singleFile;
            // Removes the scanner root so outputFile becomes relative to it. replaceAll reads that
            // root as a regular expression.
            outputFile = outputFile.replaceAll(FileUtils.getScannerDir(), "");
            String path = file.getPath();
            path.getClass();
            FileUtils.moveFileToType(new java.io.File(path), outputFile, DocumentType.PROCESSED);

            /* Moving original scanned files and saving */
            extras.getClass();
            Uri originalFile = (Uri) extras.getParcelable("scannedResultOriginalBitMap");
            FileUtils.moveFileToType(new java.io.File(originalFile.getPath()), outputFile, DocumentType.ORIGINAL);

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
            // Any failure, including a missing extra, shows a toast naming the folder. The dialog
            // is dismissed on both paths.
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, activity.getString(R.string.toast_error_fail_folder_create) + "\n" + currentDir.getName(), Toast.LENGTH_LONG).show()
            );
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }
}
