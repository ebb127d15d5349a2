/*
 * Displays one saved page image, named by the "image" intent extra, and offers actions on that
 * file: re-scan, delete, OCR, rotate, watermark, rename and share. The field file is the shared
 * state: every action reads it, a successful rename replaces it, and displayImage decodes it again
 * to refresh the TouchImageView. Screens that change the image are started for a result, and
 * onActivityResult redisplays the page when they return: code 5434 for the re-scan and 12345 for
 * watermarking, while code 1324 carries a bitmap in the "data" extra that overwrites the file.
 */
package com.cyvolix.documentscanner.pagedisplay_activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ResourcesFlusher;
import androidx.appcompat.widget.Toolbar;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.ocr_display_activity.OcrTextDisplayActivity;
import com.cyvolix.documentscanner.scan_activity.ScanActivity;
import com.cyvolix.documentscanner.scan_activity.models.DocumentType;
import com.cyvolix.documentscanner.scan_activity.views.TouchImageView;
import com.cyvolix.documentscanner.watermark_activity.WatermarkActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

public class ImageViewActivity extends AppCompatActivity {
    public Toolbar toolbar;
    /**
     * The page on disk; set from the intent in onCreate and replaced after a successful rename.
     */
    public File file;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished re-scan returns the new image's URI in "scannedResult"; that file is moved
        // into the processed documents under this page's path with the scanner directory text
        // removed (replaceAll treats that text as a regular expression), and the page is then
        // redisplayed.
        if (requestCode == 5434 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getExtras().getParcelable("scannedResult");
            FileUtils.moveFileToType(new File(uri.getPath()), file.getAbsolutePath().replaceAll(FileUtils.getScannerDir(), ""), DocumentType.PROCESSED);
            displayImage();
        }
        // This branch does not check resultCode, so any result with data is handled; when data has
        // no extras the page is only redisplayed.
        if (requestCode == 1324 && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap bitmap = extras.getParcelable("data");
                try {
                    // The old file is deleted and the returned bitmap is written to the same path
                    // as a JPEG at quality 100; any failure, including a missing bitmap, lands in
                    // the catch and shows the toast.
                    file.delete();
                    FileOutputStream fileOutputStream = new FileOutputStream(this.file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.close();
                    displayImage();
                } catch (Exception e) {
                    // The message includes the path that could not be written.
                    Toast.makeText(this, getString(R.string.toast_update_doc_fail) + "\n" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                displayImage();
            }
        }
        // Watermarking rewrites the file itself, so a successful return only needs the image
        // decoded again.
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK)
            displayImage();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourcesFlusher.applyThemeAndLanguage(this);
        setContentView(R.layout.image_display);
        // The "image" extra is required here, since constructing a File from a null string throws
        // NullPointerException.
        this.file = new File(getIntent().getStringExtra("image"));
        this.toolbar = findViewById(R.id.toolbar);

        try {
            // The title drops the extension, so "page.jpg" shows "page"; a name with no dot makes
            // lastIndexOf return -1, substring then throws, and the catch shows the full name.
            toolbar.setTitle(file.getName().substring(0, file.getName().lastIndexOf('.')));
        } catch (Exception e) {
            toolbar.setTitle(file.getName());
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        displayImage();
        findViewById(R.id.editscan).setOnClickListener(v -> {
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("selectContent", 3);
            // ScanActivity gets the original image for this page when FileUtils.toOriginalPath
            // points to an existing file, otherwise the page itself, and its result comes back
            // under request code 5434.
            String originalPath = FileUtils.toOriginalPath(file.getAbsolutePath());
            if (!new File(originalPath).exists()) {
                originalPath = file.getAbsolutePath();
            }
            intent.putExtra("ImageBasePath", originalPath);
            startActivityForResult(intent, 5434);
        });

        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        // Both unchecked and checked states map to white.
        // Labels and icons therefore look the same whether selected or not.
        int[][] states = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}};
        int[] colors = new int[]{Color.WHITE, Color.WHITE};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        bottomNav.setItemTextColor(colorStateList);
        bottomNav.setItemIconTintList(colorStateList);
        // Returning true for every item, handled or not, keeps the tapped tab shown as selected.
        bottomNav.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.tab_delete:
                    /* Builds the page delete alert asking the user to confirm the page deletion*/
                    AlertDialog.Builder pagedeletealert_builder = new AlertDialog.Builder(this);
                    pagedeletealert_builder.setTitle(getString(R.string.dialog_delete_page));
                    pagedeletealert_builder.setMessage(getString(R.string.dialog_body_confirm_page_delete));

                    // Confirming deletes the file and closes the screen, whether or not the delete
                    // succeeded.
                    pagedeletealert_builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        file.delete();
                        finish();
                    });
                    pagedeletealert_builder.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel());

                    pagedeletealert_builder.show();

                    break;
                case R.id.tab_ocr:
                    /* Set intent to proceed towards ocr activity*/
                    Intent ocrIntent = new Intent(this, OcrTextDisplayActivity.class);
                    // Passed under the same "image" key this screen itself reads, which is the key
                    // OcrTextDisplayActivity loads from.
                    ocrIntent.putExtra("image", file.getAbsolutePath());
                    startActivity(ocrIntent);
                    break;
                case R.id.tab_rotate:
                    TouchImageView imageView = findViewById(R.id.imageViewLoad);
                    try {
                        // Rotate the page by 90 degrees and save it back to the file
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        // Decodes the current file, turns it 90 degrees (an 800x600 page becomes
                        // 600x800), shows it, then overwrites the file as a JPEG at quality 90;
                        // errors are only printed, so a failed write can leave the view rotated
                        // while the file is not.
                        Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        Bitmap dest = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                        imageView.setImageBitmap(dest);
                        FileOutputStream out = new FileOutputStream(file);
                        dest.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.tab_watermark:
                    Intent watermarkingIntent = new Intent(this, WatermarkActivity.class);
                    watermarkingIntent.putExtra("image", file.getAbsolutePath());
                    // Started for a result so that code 12345 in onActivityResult can redisplay
                    // the watermarked page.
                    startActivityForResult(watermarkingIntent, 12345);
                    break;
            }
            return true;
        });
    }

    /**
     * Decodes the whole file at full size each time it is called; if decoding returns null,
     * reading its width throws NullPointerException.
     */
    public final void displayImage() {
        // Decode image into bitmap
        TouchImageView imageView = findViewById(R.id.imageViewLoad);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        Bitmap source = BitmapFactory.decodeFile(this.file.getAbsolutePath(), bitmapOptions);
        Bitmap dest = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), null, true);
        imageView.setImageBitmap(dest);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_menu, menu);
        return true;
    }

    /**
     * Home finishes and returns true right away; rename and share break out of the switch and fall
     * through to the superclass call.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.edit:
                /* Building the alert for renaming the page */
                AlertDialog.Builder renamePageAlert = new AlertDialog.Builder(this);
                renamePageAlert.setTitle(getString(R.string.dialog_rename_page));
                renamePageAlert.setMessage(getString(R.string.dialog_body_doc_name));

                final EditText input = new EditText(this);
                input.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                // Prefilled with the full current name including its extension, so whatever the
                // user leaves there becomes the whole new file name.
                input.setText(file.getName());

                renamePageAlert.setView(input);

                renamePageAlert.setPositiveButton(getString(R.string.dialog_button_rename), (dialog, which) -> {
                    String value = input.getText().toString();
                    /* Checks if the the new file name does not contain any illegal system characters */
                    if (Pattern.compile("[\n\r<>/\\:*?\"|]").matcher(value).find()) {
                        ResourcesFlusher.showToast(this, getString(R.string.toast_error_fail_folder_create_illegal_chars) + "\n\n" + value);
                        return;
                    }
                    // The new file stays in the same folder as the current page; only its name
                    // changes.
                    File file_new = new File(file.getParentFile().getAbsoluteFile() + "/" + value);
                    try {
                        // A false result from moveFile shows the rename-failed toast, and an
                        // exception shows the improper-name toast. Only on success do the shown
                        // file and the title change.
                        if (FileUtils.moveFile(file, file_new)) {
                            // Later actions such as share, OCR and rotate use the renamed path
                            // from here on.
                            file = file_new;

                            try {
                                toolbar.setTitle(file_new.getName().substring(0, file_new.getName().lastIndexOf('.')));
                            } catch (Exception e) {
                                e.printStackTrace();
                                toolbar.setTitle(file_new.getName());
                            }
                        } else {
                            Toast.makeText(this, R.string.error_rename_failed, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.error_improper_name, Toast.LENGTH_LONG).show();
                    }
                });

                renamePageAlert.setNegativeButton(getString(R.string.dialog_button_cancel), (dialog, which) -> dialog.cancel());
                renamePageAlert.show();


                break;
            case R.id.tab_share:
                // Shares the page file by its current path, which reflects any rename made earlier
                // on this screen.
                ResourcesFlusher.share(ImageViewActivity.this, file.getAbsolutePath());
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
