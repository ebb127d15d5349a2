/*
 * Runs the document scan flow in one activity by swapping fragments inside R.id.fragment_content.
 * The "selectContent" intent extra picks how it starts. Mode 3 previews an existing image file.
 * Mode 4 opens the camera fragment. Mode 5 launches the system image picker, and the picked image
 * is saved as a temp original before it is previewed. showScanPreview records the original Uri in
 * previewUri, and showImageProcessor later passes that Uri with the scanned result, so a preview
 * has to be shown before processing.
 */
package com.cyvolix.documentscanner.scan_activity;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ResourcesFlusher;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.helpers.MessagingUtility.ProgressDialogFragment;
import com.cyvolix.documentscanner.scan_activity.fragments.CameraScanFragment;
import com.cyvolix.documentscanner.scan_activity.fragments.ImageProcessorFragment;
import com.cyvolix.documentscanner.scan_activity.fragments.ScanPreviewFragment;
import com.cyvolix.documentscanner.scan_activity.models.DocumentType;

import java.io.File;
import java.util.Date;

import org.opencv.android.OpenCVLoader;

public class ScanActivity extends AppCompatActivity implements IScanner, ComponentCallbacks2 {

    /**
     * Original image of the current scan, set by showScanPreview and read by showImageProcessor.
     */
    public Uri previewUri;

    @Override
    public void showImageProcessor(Uri uri) {
        Fragment cropFragment = new ImageProcessorFragment();
        Bundle args = new Bundle();
        args.putParcelable("scannedResult", uri);
        cropFragment.setArguments(args);
        args.putInt("mode", mode);
        // Sends the original image Uri recorded by showScanPreview next to the scanned result.
        args.putParcelable("scannedResultOriginalBitMap",previewUri);
        Log.e("Parcel ",previewUri.getPath()+ "\n" + uri.getPath());
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Replaces the current fragment and records the transaction on the back stack, so Back
        // returns to the preview.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_content, cropFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Entry mode from the "selectContent" extra. It stays -1 until onCreate reads it, and a
     * missing extra gives 0, which shows no fragment.
     */
    public int mode = -1;

    public void showScanPreview(Uri previewUri) {
        Fragment f_preview = new ScanPreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable("selectedBitmap", previewUri);
        args.putInt("mode", mode);
        this.previewUri = previewUri;
        f_preview.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Added as the first fragment and not put on the back stack.
        fragmentManager.beginTransaction()
                .add(R.id.fragment_content, f_preview)
                .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request code 1 is the image picker launched from onCreate in mode 5.
            if (requestCode == 1) {
                final ProgressDialogFragment progressDialogFragment = ResourcesFlusher.showProgressDialog(this, getString(R.string.loading));
                // Opening, decoding and saving run off the main thread, and UI work is posted back
                // with runOnUiThread.
                AsyncTask.execute(() -> {
                    try {
                        // The file name is the current time in milliseconds, so 1700000000000
                        // saves a file named "1700000000000". The same name is then joined to the
                        // temp originals directory to locate that file.
                        String filePath = (new Date().getTime() + "");
                        Uri imageUri = data.getData();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 1 decodes the picked image at full resolution.
                        options.inSampleSize = 1;
                        AssetFileDescriptor descriptor = getApplicationContext().getContentResolver().openAssetFileDescriptor(imageUri, "r");
                        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
                        descriptor.close();
                        FileUtils.saveBitmap(filePath, bitmap, DocumentType.TEMP_ORIGINAL);
                        File path = new File(FileUtils.getTempOriginalsDir(), filePath);
                        runOnUiThread(() -> showScanPreview(Uri.fromFile(path)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while opening, decoding or saving shows a toast and ends the
                        // activity with RESULT_CANCELED.
                        runOnUiThread(() -> {
                            ResourcesFlusher.showToast(ScanActivity.this, getString(R.string.cant_open_image));
                            setResult(RESULT_CANCELED);
                            System.gc();
                            finish();
                        });
                    }
                    progressDialogFragment.dismiss();
                });
            }
        } else {
            // When the picker returns without RESULT_OK, the activity closes as cancelled.
            if (requestCode == 1) {
                setResult(RESULT_CANCELED);
                System.gc();
                finish();
            }
        }
    }

    // Load OpenCV
    static {
        // Runs once when the class is initialized. A load failure is only logged, so the activity
        // still starts.
        if (!OpenCVLoader.initDebug()) Log.d("ERROR", "Unable to load OpenCV");
        else Log.d("SUCCESS", "OpenCV loaded");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourcesFlusher.applyThemeAndLanguage(this);
        setContentView(R.layout.activity_note_scanner);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Defaults to 0 when the extra is absent, and then none of the branches below runs.
        mode = (getIntent().getIntExtra("selectContent", 0));
        if (mode == 3) {
            // Mode 3 needs the "ImageBasePath" extra to hold a file path.
            File image = new File(getIntent().getStringExtra("ImageBasePath"));
            showScanPreview(Uri.fromFile(image));
        }

        if (mode == 4) {
            Fragment fragment = new CameraScanFragment();
            Bundle bundle = new Bundle();
            Bundle data = getIntent().getExtras();
            // The burst-mode values are forwarded only when the intent carries extras. Otherwise
            // the camera fragment gets an empty bundle.
            if (data != null) {
                bundle.putString("currentPathCameraBurstMode", data.getString("currentPathCameraBurstMode"));
                bundle.putBoolean("newDocCameraBurstModeBool", data.getBoolean("newDocCameraBurstModeBool"));
            }
            fragment.setArguments(bundle);
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .add(R.id.fragment_content, fragment)
                    .commit();
        } else if (mode == 5) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // The picked image comes back through onActivityResult under request code 1.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow closes the activity, and the item is still passed on to super.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    // Memory trim callbacks are deliberately ignored
    @Override
    public void onTrimMemory(int level) {}

}
