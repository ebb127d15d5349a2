/*
 * Copies the local scanner directory tree into a "Document Scanner" folder at the Drive root, and
 * restores it back through DriveAccessor. backupFiles resets the counters, finds or creates that
 * folder, then calls uploadDirectory. uploadDirectory recurses: each local subdirectory is matched
 * by name to a Drive folder under the current parent, or a new folder is created, and each file is
 * created or updated by name. The counters are instance fields changed during the recursion, so
 * two backups running at once on one helper would share them. Both entry points block on network
 * calls and dismiss the progress dialog whether they succeed or catch an Exception.
 */
package com.cyvolix.documentscanner.sync_activity.helpers;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ResourcesFlusher;
import androidx.preference.PreferenceManager;

import com.cyvolix.documentscanner.dao.DriveAccessor;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.helpers.MessagingUtility;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class DriveServiceHelper
{
    /**
     * Folder lookups and folder creation go through this client directly; file lookups, uploads
     * and downloads go through driveAccessor.
     */
    public final Drive mDriveService;
    public final AppCompatActivity activity;
    public final DriveAccessor driveAccessor;

    public DriveServiceHelper(AppCompatActivity current, Drive drive)
    {
        activity = current;
        mDriveService = drive;
        driveAccessor = new DriveAccessor(drive);
    }

    /**
     * Reset by backupFiles before each run and stored under "lastBackUpDateInMillisPages" on
     * success.
     */
    public int pageCount = 0;

    /**
     * Starts at -1 because uploadDirectory counts the top scanner folder itself on entry. A root
     * holding three document folders gives -1 + 1 + 3 = 3.
     */
    public int documentCount = -1;

    public final void uploadDirectory(java.io.File directory, File driveFolder) throws IOException {

        // listFiles returns null for a non-directory or an I/O error; that directory is then
        // neither counted nor uploaded.
        java.io.File localSubFolders[] = directory.listFiles();
        if (localSubFolders != null) {
            // Any directory whose absolute path contains ".original" is uploaded but not counted
            // as a document.
            if (!directory.getAbsolutePath().contains(".original") ) {
                documentCount++;
            }
            for (java.io.File localFolder : localSubFolders) {

                if (localFolder.isDirectory()) {
                    // Subdirectories whose names start with ".temp" are skipped together with
                    // everything under them.
                    if(!localFolder.getName().startsWith(".temp")) {
                        Log.e("DriveServiceHelper", "Directory: " + localFolder.getName() + " \tDriveFolder: " + driveFolder.getName());
                        // Reusing a folder of the same name keeps repeat backups from creating
                        // duplicate folders; when several match, the first result is used.
                        File innerDriveFolder = findFolder(localFolder.getName(), driveFolder.getId());
                        if (innerDriveFolder == null) {
                            innerDriveFolder = createFolder(localFolder.getName(), driveFolder.getId());
                        }
                        uploadDirectory(localFolder, innerDriveFolder);
                    }
                } else {
                    // Upload the file, or update the metadata and content of an existing file with
                    // the same name
                    String folderId = driveFolder.getId();
                    String existingFileId = null;
                    Log.d("Drive", "uploadFile: " + localFolder.getAbsolutePath() + "\tFolderName" + localFolder.getName());
                    File fileMetadata = new File();
                    // The extension is the text after the last dot, so "page1.jpg" gives "jpg" and
                    // "image/jpeg". An extension with no known MIME type falls back to
                    // "image/jpeg".
                    String extension = localFolder.getAbsolutePath().substring(localFolder.getAbsolutePath().lastIndexOf(".") + 1);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    FileContent content = new FileContent(mimeType == null ? "image/jpeg" : mimeType, localFolder);
                    fileMetadata.setName(localFolder.getName());
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put("pageId", String.valueOf(0L));
                    properties.put("lastUpdatedTimeOnDevice", String.valueOf(localFolder.lastModified()));
                    properties.put("updatedByDevice", Build.MANUFACTURER + " " + Build.MODEL);
                    fileMetadata.setProperties(properties);
                    // Looks for a file of the same name in the same Drive folder, so a second
                    // backup overwrites instead of duplicating.
                    File existingFile = driveAccessor.findFile(localFolder.getName(), folderId, false);
                    boolean exists;
                    if (existingFile == null) {
                        exists = false;
                    } else {
                        existingFileId = existingFile.getId();
                        exists = true;
                    }
                    File uploadedFile;
                    if (exists) {
                        // Parents are set only on create; an update leaves the file in its current
                        // folder.
                        uploadedFile = driveAccessor.drive.files().update(existingFileId, fileMetadata, content).execute();
                    } else {
                        fileMetadata.setParents(Collections.singletonList(folderId));
                        uploadedFile = driveAccessor.drive.files().create(fileMetadata, content)
                                .setFields("id").execute();
                    }
                    if (uploadedFile == null) {
                        // Propagates to backupFiles' catch, which fails the whole backup without
                        // storing new counts.
                        throw new IOException("Null result when requesting file creation.");
                    }
                    Log.d("DriveAccessor", "createFile\tproperties " + uploadedFile.toString());
                    // Pages are counted like documents: nothing under ".original", and not the
                    // .nomedia marker.
                    if (!localFolder.getAbsolutePath().contains(".original") && !localFolder.getName().contains(".nomedia")) {
                        // A folder with four images and a .nomedia file adds 4.
                        pageCount++;
                    }
                }
            }
        }
    }

    /**
     * Makes blocking network calls, so it must run off the main thread; its toasts are posted
     * through runOnUiThread.
     */
    public void backupFiles(MessagingUtility.ProgressDialogFragment fragment) {

        // Each backup counts afresh, so a repeated backup does not add to the last one's counts.
        documentCount = -1;
        pageCount = 0;
        try {
            // "root" is Drive's alias for the top of the user's My Drive.
            File backupFolder = findFolder("Document Scanner", "root");
            if (backupFolder == null) {
                backupFolder = createFolder("Document Scanner", "root");
            }

            java.io.File mainFolder = new java.io.File(FileUtils.getScannerDir());
            uploadDirectory(mainFolder, backupFolder);


        } catch (Exception e) {
            e.printStackTrace();
            // A failed backup keeps the last successful backup's time and counts.
            activity.runOnUiThread(() -> ResourcesFlusher.showToast(activity, "Backup failed"));
            fragment.dismiss();
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // These keys are read by DriveSyncActivity.updateBackupInfo; documentCount and pageCount
        // hold this run's totals.
        editor.putLong("lastBackUpDateInMillis", new Date().getTime());
        editor.putInt("lastBackUpDateInMillisDocuments", documentCount);
        editor.putInt("lastBackUpDateInMillisPages", pageCount);
        editor.apply();
        fragment.dismiss();

    }


    public void restoreFiles(MessagingUtility.ProgressDialogFragment fragment) {

        try {

            // A missing backup folder ends the restore with a toast instead of an error.
            File remoteFolder = driveAccessor.findFile("Document Scanner", "root", true);
            if (remoteFolder == null) {
                activity.runOnUiThread(() -> ResourcesFlusher.showToast(activity, "No Backup Available"));
                fragment.dismiss();
                return;
            }
            // Downloads into the same local scanner directory that backupFiles uploads from.
            driveAccessor.downloadFolder(remoteFolder, new java.io.File(FileUtils.getScannerDir()));
        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(() -> ResourcesFlusher.showToast(activity, "Restore failed"));
        }
        // Reached after success and after a caught failure alike, so the dialog closes in both
        // cases.
        fragment.dismiss();
    }

    /**
     * Lists non-trashed folders with this exact name whose parent is rootFolderId, and returns the
     * first match or null. Only the first page of results is requested. Both values are escaped,
     * so a name like "Bob's" is sent as 'Bob\'s'.
     */
    public final File findFolder(String folderName, String rootFolderId) throws IOException {
        FileList result = mDriveService.files().list()
                .setQ("mimeType='application/vnd.google-apps.folder' and trashed = false and name='" + escapeQueryValue(folderName) + "' AND '" + escapeQueryValue(rootFolderId) + "' in parents")
                .setSpaces("drive")
                .setFields("files(id, name)")
                .setPageToken(null)
                .execute();
        Log.i("DriveServiceHelper", ": isFolderExists(): List Size ="+result.getFiles().size());
        if (result.getFiles().size() == 0)
        {
            return null;
        }
        else
            return result.getFiles().get(0);
    }

    // Escapes backslashes and single quotes for use inside a quoted Drive query value
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again. "a\b" becomes "a\\b" and "it's" becomes "it\'s".
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }


    /**
     * Always creates a new folder under rootFolderId; callers run findFolder first to avoid
     * duplicates. Because of setFields("id"), only the id is filled in on the returned File.
     */
    public final File createFolder(String name, String rootFolderId) throws IOException {
    /*Create Folder*/

        File fileMetadata = new File();
        fileMetadata.setName(name);
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        fileMetadata.setParents(Collections.singletonList(rootFolderId));
        File file = mDriveService.files().create(fileMetadata)
                .setFields("id")
                .execute();
        Log.i("DriveServiceHelper", "createFolder - Folder ID: " + file.getId());
        return file;
    }

}
