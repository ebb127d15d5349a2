/*
 * Queries Google Drive through a Drive client and mirrors a Drive folder tree onto local storage.
 * findFile builds a query from a name and a parent id, both passed through escapeQueryValue, and
 * returns the first match. downloadFolder lists a folder's children and creates a matching local
 * directory for each subfolder before recursing into it; it streams other files into place.
 * isWithinFolder keeps the local paths it writes below the download directory. Drive calls run
 * synchronously and throw IOException, and Android forbids network calls on the main thread.
 */
package com.cyvolix.documentscanner.dao;

import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class DriveAccessor
{
    public final Drive drive;

    public DriveAccessor(Drive drive)
    {
        this.drive = drive;
    }

    /**
     * Returns the first non-trashed entry named folderName directly inside parentFolderId, or null
     * when none matches. With isOnlyFolderCheck set, the query also requires the folder MIME type.
     * Only id and name are requested, so other fields of the returned File are unset.
     */
    public File findFile(String folderName, String parentFolderId, boolean isOnlyFolderCheck) throws IOException
    {
        String coreString = "trashed = false and name='" + escapeQueryValue(folderName) + "' and '" + escapeQueryValue(parentFolderId) + "' in parents";
        if (isOnlyFolderCheck)
        {
            coreString = "mimeType='application/vnd.google-apps.folder' and " + coreString;
        }
        FileList result = drive.files().list().setQ(coreString).setSpaces("drive").setFields("files(id, name)").setPageToken(null).execute();
        Log.i("DriveAccessor", ": isFolderExists(): List Size =" + result.getFiles().size());
        if (result.getFiles().size() == 0)
        {
            return null;
        }
        else
        {
            Log.d("DriveAccessor", "searchFolder\tfolderId = " + result.getFiles().get(0));
            // When several entries share the name, the first one the list returns is taken.
            return result.getFiles().get(0);
        }
    }

    // Checks that the given file resolves to a location below the given folder
    private static boolean isWithinFolder(java.io.File folder, java.io.File file) throws IOException
    {
        String folderPath = folder.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/docs2 from passing as inside
        // /data/docs.
        if (!folderPath.endsWith(java.io.File.separator))
        {
            folderPath = folderPath + java.io.File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    // Escapes backslashes and single quotes for use inside a quoted Drive query value
    private static String escapeQueryValue(String value)
    {
        // A null passes through, and findFile's concatenation then puts the text null into the
        // query.
        if (value == null)
        {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again; O'Hara becomes O\'Hara.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Copies the non-trashed children of targetFolder into downloadFolder, depth first. Files that
     * already exist locally are skipped, so a rerun only fetches what is missing.
     */
    public void downloadFolder(File targetFolder, java.io.File downloadFolder) throws IOException
    {
        String folderId = targetFolder.getId();
        FileList result = drive.files().list().setQ("trashed = false and '" + folderId + "' in parents").setSpaces("drive").setPageToken(null).execute();
        Log.d("DriveAccessor", ": isFolderExists(): List Size =" + result.getFiles().size());
        Log.d("DriveAccessor", "listFiles\tproperties " + result.toString());
        List<File> list = null;
        if (result.getFiles().size() != 0)
        {
            list = result.getFiles();
        }
        if (list != null)
        {
            for (File object : list)
            {
                // Folders are recognised by the Google Apps folder MIME type; every other entry is
                // treated as downloadable content.
                if (object.getMimeType().contains("vnd.google-apps.folder"))
                {
                    java.io.File subParentDirectoryFileSystemFile = new java.io.File(downloadFolder, object.getName());
                    // Canonical paths catch names such as ../x that would resolve outside
                    // downloadFolder.
                    if (!isWithinFolder(downloadFolder, subParentDirectoryFileSystemFile))
                    {
                        Log.w("DriveAccessor", "Skipping folder with invalid name: " + object.getName());
                        continue;
                    }
                    // Creating the directory before recursing means an empty Drive folder still
                    // appears locally.
                    subParentDirectoryFileSystemFile.mkdirs();
                    downloadFolder(object, subParentDirectoryFileSystemFile);
                }
                else
                {
                    // The target directory is created lazily, once a file needs to be written into
                    // it.
                    downloadFolder.mkdirs();
                    java.io.File localfile = new java.io.File(downloadFolder, object.getName());
                    if (!isWithinFolder(downloadFolder, localfile))
                    {
                        Log.w("DriveAccessor", "Skipping file with invalid name: " + object.getName());
                        continue;
                    }
                    if (!localfile.exists() && !object.getName().contains(".nomedia"))
                    {
                        try (OutputStream out = new FileOutputStream(localfile))
                        {
                            drive.files().get(object.getId()).executeMediaAndDownloadTo(out);
                        }
                        catch (Exception e)
                        {
                            // A failed download is logged and its partial file removed, so a later
                            // run fetches it again; the loop moves on to the next entry.
                            localfile.delete();
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
