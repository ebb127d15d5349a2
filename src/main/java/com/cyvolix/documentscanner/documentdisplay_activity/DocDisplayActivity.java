/*
 * Shows the pages of one document folder as a two-column thumbnail grid and adds new pages to it.
 * The folder path arrives as the currentDir intent extra. GalleryAdapter holds an array from
 * listing that folder, and onActivityResult replaces that array after each returned result. Scans
 * requested through performAction come back under request code 1236 and are saved by FileAccessor
 * on a background thread. A single bitmap result under code 1237 is written directly by
 * saveBitmap. Tapping a thumbnail opens that page in ImageViewActivity, and taps less than 500 ms
 * apart are ignored.
 */
package com.cyvolix.documentscanner.documentdisplay_activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ResourcesFlusher;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.dao.FileAccessor;
import com.cyvolix.documentscanner.documentdisplay_activity.adapters.GalleryAdapter;
import com.cyvolix.documentscanner.helpers.MessagingUtility.ProgressDialogFragment;
import com.cyvolix.documentscanner.pagedisplay_activity.ImageViewActivity;
import com.cyvolix.documentscanner.scan_activity.ScanActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class DocDisplayActivity extends AppCompatActivity
{
    // Files
    public File currentDir;
    public RecyclerView recyclerView;
    public GalleryAdapter adapter;
    /**
     * Starts at construction time, so a tap within 500 ms of the activity being created is also
     * ignored.
     */
    public long lastClickTime = System.currentTimeMillis();
    /**
     * Built during field initialisation, with this activity serving as both its activity and its
     * context.
     */
    public FileAccessor fileAccessor = new FileAccessor(this);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1236 && resultCode == Activity.RESULT_OK && data != null)
        {
            try
            {
                /* Saving runs in the background while a progress dialog is shown */
                Bundle extras = data.getExtras();
                // Captured now because the background save runs after this method returns.
                File dir = currentDir;
                ProgressDialogFragment progressDialog = ResourcesFlusher.showProgressDialog(fileAccessor.activity, fileAccessor.activity.getString(R.string.saving_picture));
                // AsyncTask.execute queues the runnable on AsyncTask's serial executor, so
                // consecutive saves run one after another.
                AsyncTask.execute(() -> fileAccessor.saveScannedResult(extras, dir, progressDialog));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /* Single scanned picture: load it, remove the source and write it out */
        if (requestCode == 1237 && resultCode == Activity.RESULT_OK)
        {
            Bitmap bitmap;
            Uri sourceUri = data.getExtras().getParcelable("scannedResult");
            try
            {
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), sourceUri);
                // The source is deleted only after getBitmap succeeds; an IOException there skips
                // both the delete and the save.
                this.getContentResolver().delete(sourceUri, null, null);
                saveBitmap(bitmap);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Runs for every result, including returns from ImageViewActivity under 1343. For 1236 the
        // background save may not have finished yet, so saveScannedResult refreshes again once it
        // is done.
        if (currentDir != null)
        {
            adapter.files = currentDir.listFiles();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ResourcesFlusher.applyThemeAndLanguage(this);
        setContentView(R.layout.activity_doc_display);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing currentDir extra makes new File throw NullPointerException.
        currentDir = new File(getIntent().getStringExtra("currentDir"));
        getSupportActionBar().setTitle(currentDir.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new GalleryAdapter(getApplicationContext(), currentDir.listFiles());
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Disabling split touches stops two thumbnails being tapped at once by different fingers.
        recyclerView.setMotionEventSplittingEnabled(false);

        adapter.listener = (view, position, path) ->
        {
            long time = System.currentTimeMillis();

            /* If 500 milliseconds has not elapsed, return. This check makes sure
               there isn't more than one action queued up by the user.*/
            if (time - lastClickTime < 500)
            {
                return;
            }
            lastClickTime = time;

            Intent imageIntent = new Intent(DocDisplayActivity.this, ImageViewActivity.class);
            // The tapped position indexes a fresh listing of currentDir, not adapter.files.
            imageIntent.putExtra("image", currentDir.listFiles()[position].getAbsolutePath());
            startActivityForResult(imageIntent, 1343);
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_doc_display, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        // Every item is reported as handled, not only home.
        return true;
    }

    /**
     * Handles clicks from the camera and gallery views. Both launch ScanActivity under code 1236,
     * with selectContent set to 4 or 5. Only the camera path passes the current folder and
     * newDocCameraBurstModeBool set to false.
     */
    public void performAction(View view)
    {
        Intent i = new Intent(this, ScanActivity.class);
        switch (view.getId())
        {
            case R.id.camera:
                i.putExtra("selectContent", 4);
                i.putExtra("currentPathCameraBurstMode", currentDir.getAbsolutePath());
                i.putExtra("newDocCameraBurstModeBool", false);
                startActivityForResult(i, 1236);
                break;
            case R.id.gallery:
                i.putExtra("selectContent", 5);
                startActivityForResult(i, 1236);
                break;
        }
    }

    public void shareDocument(MenuItem item)
    {
        // Shares the whole document folder by its path.
        ResourcesFlusher.share(this, currentDir.getAbsolutePath());
    }
    /*
     *   Compresses the edited bitmap as JPEG into a new page named by the current time; shows a
     *   toast if writing fails
     */
    public final void saveBitmap(Bitmap bitmap)
    {
        File newFile = new File(currentDir, new Date().getTime() + ".jpg");
        String filePath = currentDir.getAbsolutePath();
        try
        {
            FileOutputStream outstr = new FileOutputStream(newFile);
            // Quality 100 asks for the least JPEG compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstr);
            outstr.close();
        }
        catch (Exception e)
        {
            Toast.makeText(this, getString(R.string.toast_update_doc_fail) + "\n" + filePath, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
