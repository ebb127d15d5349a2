/*
 * Home screen of a document scanner. It lists the scanner directory, shows folders first and then
 * scanned documents, and lets the user move into subfolders and back out again. It also creates
 * folders, starts a gallery or camera scan, and asks for a name for each scan that comes back.
 * `currentDir`, `rootDir` and `inSubfolder` are shared between `loadDirectory`, back navigation
 * and folder creation, and `onCreate` must set `rootDir` before the first listing. Around this,
 * `onStart` and `onStop` register and remove a flexible Play Core update listener. `onCreate` also
 * starts the intro screen on first start and counts launches for a rating prompt.
 */
package com.cyvolix.documentscanner.home_activity;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ResourcesFlusher;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.dao.FileAccessor;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.helpers.MessagingUtility.ProgressDialogFragment;
import com.cyvolix.documentscanner.helpers.ProfilePhotoLoader;
import com.cyvolix.documentscanner.home_activity.adapter.FileArrayAdapter;
import com.cyvolix.documentscanner.home_activity.adapter.data.Item;
import com.cyvolix.documentscanner.scan_activity.ScanActivity;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import unnamed.NavigationItemListener;

public class MainActivity extends AppCompatActivity implements InstallStateUpdatedListener {
    /**
     * `currentDir` is the directory on screen and is assigned inside `loadDirectory`'s background
     * task. `rootDir` is set once in `onCreate`, and only a listing of it leaves out the "go up"
     * row.
     */
    public File currentDir, rootDir;
    /**
     * `performAction` sets `scanType` to 1234 for the gallery or 1235 for the camera. While it is
     * still 0, no scan intent is started. `introRequestCode` is matched in `onActivityResult` to
     * handle the intro screen's result.
     */
    public int scanType = 0, introRequestCode = 1413;
    public FileAccessor fileAccessor = new FileAccessor(this);
    /**
     * Only `loadDirectory` sets this to true, when it lists any directory other than `rootDir`.
     * Only `onBackPressed` clears it.
     */
    public boolean inSubfolder = false;
    /**
     * Each `onStart` creates a new manager, so this field is null until the first `onStart`; the
     * update callbacks check for null before using it.
     */
    public AppUpdateManager appUpdateManager;

    @Override
    public void onStateUpdate(@NonNull InstallState installState) {

        // A finished download shows the install snackbar. After the install the listener
        // unregisters itself, and every other status is only logged.
        switch (installState.installStatus()) {
            case InstallStatus.DOWNLOADED:
                showUpdateSnackbar();
                break;
            case InstallStatus.INSTALLED:
                if (appUpdateManager != null) {
                    appUpdateManager.unregisterListener(this);
                }
                break;
            default:
                Log.i("MainActivity", "InstallStateUpdatedListener: state: " + installState.installStatus());
        }
    }

    public final void showUpdateSnackbar() {
        View rootView = findViewById(R.id.drawer_layout);
        // The snackbar is indefinite, so it stays on the drawer layout until the user taps
        // Install.
        Snackbar snackbar = Snackbar.make(
                rootView,
                "New app is ready!",
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Install", view -> {
            if (appUpdateManager != null) {
                appUpdateManager.completeUpdate();
            }
        });
        int actionTextColor = getResources().getColor(R.color.white);
        ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(actionTextColor);
        snackbar.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Request 99 is a `ScanActivity` result. When the scan succeeds with data, the naming
        // dialog opens and the method returns before the reload below. If building the dialog
        // throws, the code falls through to the reload. Request 12121 is the update flow from
        // `onStart`, and leaving the intro without `RESULT_OK` closes the app.
        if (requestCode == 99 && resultCode == RESULT_OK) {

            if (null != imageReturnedIntent) {
                Bundle bundleData = imageReturnedIntent.getExtras();

                try {
                    showNewDocumentDialog(bundleData);
                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (requestCode == 9787) {
            recreate();
        }else if (requestCode == 12121) {
            if (resultCode != RESULT_OK) {
                Log.e("MainActivity", "onActivityResult: app download failed");
            }
        }
        else if (requestCode == introRequestCode) {
            if (resultCode != RESULT_OK) {
                finish();
            }
        }

        // Every other path reaches this reload, so the list reflects anything the returning
        // activity changed.
        loadDirectory(currentDir);

    }


    @Override
    public void onBackPressed() {

        // The flag is cleared first, and the asynchronous `loadDirectory` sets it again if the
        // parent is still below the root. For example, leaving `root/Folder_A/Folder_B` loads
        // `root/Folder_A`, and the flag becomes true again. A second back press loads `root`, and
        // the flag stays false, so the third press leaves the activity.
        if (inSubfolder) {
            inSubfolder = false;

            // This compares against the scanner path string from `FileUtils` rather than against
            // `rootDir`.
            if (currentDir.getAbsolutePath().equals(FileUtils.getScannerDir()))
                super.onBackPressed();
            else
                loadDirectory(new File(currentDir.getParent()));
        } else
            super.onBackPressed();


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourcesFlusher.applyThemeAndLanguage(this);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        NavigationView navigationView = findViewById(R.id.nav_view);
        NavigationItemListener navListener = new NavigationItemListener(this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        //profile header
        LinearLayout header = (LinearLayout) navigationView.getHeaderView(0);

        // The photo loads through `ProfilePhotoLoader`'s `execute` call, and only when one has
        // been stored.
        if (ResourcesFlusher.isProfilePhotoStored(getApplicationContext())) {
            ImageView profilePic = header.findViewById(R.id.user_profile_pic);
            new ProfilePhotoLoader(profilePic, this).execute("");

        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The name and email come from the default preferences, and the string resources fill in
        // when they are unset.
        String username = sharedPref.getString("profileName", getResources().getString(R.string.nav_header_title));
        String emailAddress = sharedPref.getString("profileEmailAddress", getResources().getString(R.string.nav_header_subtitle));


        ((TextView) header.findViewById(R.id.user_name)).setText(username);
        ((TextView) header.findViewById(R.id.user_email)).setText(emailAddress);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(navListener);
        navigationView.getMenu().findItem(R.id.nav_documents).setEnabled(false);


        // The `firstStart` flag is read on a separate thread; it defaults to true when it has
        // never been written. When it is true the intro screen is started for a result, and
        // `onActivityResult` finishes this activity unless that result is `RESULT_OK`.
        Thread splashTread = new Thread(() -> {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            if (preferences.getBoolean("firstStart", true)) {
                Intent introActivity = new Intent(MainActivity.this, IntroActivity.class);
                startActivityForResult(introActivity, introRequestCode);
            }
        });
        splashTread.start();


        // The launch count grows only while `dontshowagain` is false. The prompt appears once the
        // count reaches `launch_until_promt`, which defaults to 4. For example, a stored count of
        // 3 becomes 4 and 4 >= 4, so the dialog shows. Later launches keep passing the check while
        // the threshold and the flag stay unchanged.
        int APP_LAUNCH_TIMES_UNTIL_PROMPT = 4;
        ResourcesFlusher.appName = getResources().getString(R.string.app_name);
        ResourcesFlusher.packageName = getPackageName();

        final SharedPreferences prefs = getSharedPreferences("apprater", MODE_PRIVATE);
        if (!prefs.getBoolean("dontshowagain", false)) {

            SharedPreferences.Editor editor = prefs.edit();

            // Increment launch counter
            long launch_count = prefs.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);

            // Get date of first launch
            Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
            // A stored 0 means no first-launch time was saved, so this launch records the current
            // time.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            // Wait at least n days before opening
            if (launch_count >= prefs.getLong("launch_until_promt", APP_LAUNCH_TIMES_UNTIL_PROMPT)) {
                // With a 0-day wait, the date check reduces to "now >= first launch". It passes as
                // soon as a first-launch time exists.
                long APP_LAUCH_DAYS_UNTIL_PROMPT = 0;
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (APP_LAUCH_DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                    String promotText = "Rate " + ResourcesFlusher.appName;
                    // The buttons get their own editor, so their writes do not depend on the
                    // `editor.apply()` call below.
                    final SharedPreferences.Editor editor1 = prefs.edit();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(ResourcesFlusher.appName);
                    builder.setMessage(getString(R.string.rating_text));

                    builder.setPositiveButton(promotText, (dialog, which) -> ResourcesFlusher.rateNow(MainActivity.this, dialog, which));
                    builder.setNeutralButton(R.string.remind_later, (dialog, which) -> ResourcesFlusher.remindLater(prefs, editor1, dialog, which));
                    builder.setNegativeButton(R.string.dialog_button_no, (dialog, which) -> ResourcesFlusher.declineRating(editor1, dialog, which));

                    builder.show();
                }
            }

            // This applies the new launch count and first-launch time whether or not the dialog
            // was shown.
            editor.apply();
        }


        FloatingActionMenu materialDesignFAM = findViewById(R.id.menu);
        materialDesignFAM.setClosedOnTouchOutside(true);


        // `rootDir` must be assigned before `loadDirectory`, because the background task compares
        // every listed path against it.
        rootDir = new File(FileUtils.getScannerDir());
        currentDir = rootDir;

        loadDirectory(currentDir);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request 11111 comes from `checkPermissionsAndScan`. Each permission is judged on its
        // own. If a rationale is expected, the dialog opens with `false`. If it is now granted,
        // the list reloads. If it is neither, the user chose "never ask again" and the dialog
        // opens with `true`. When both permissions are granted, the reload runs twice.
        if (requestCode == 11111) {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permission)) {
                    Log.e("denied", permission);
                    ResourcesFlusher.showPermissionDialog(this, false);
                } else if (ContextCompat.checkSelfPermission(MainActivity.this, permission) == PackageManager.PERMISSION_GRANTED) {
                    Log.e("allowed", permission);

                    loadDirectory(currentDir);

                } else {
                    Log.e("set to never ask again", permission);
                    ResourcesFlusher.showPermissionDialog(this, true);
                }
            }
        }
    }


    @Override
    public void onStart() {
        appUpdateManager = AppUpdateManagerFactory.create(this);
        // The registration lets `onStateUpdate` see the download progress; `onStop` removes it.
        appUpdateManager.registerListener(this);


        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {

                // When a flexible update is offered, the update flow starts with request 12121 and
                // its result comes back to `onActivityResult`. If an earlier download already
                // finished, only the install snackbar is shown.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        Objects.requireNonNull(appUpdateManager).startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.FLEXIBLE,
                                MainActivity.this,
                                12121);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }

                }

                else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    showUpdateSnackbar();
                } else {
                    Log.e("MainActivity", "checkForAppUpdateAvailability: something else");
                }

            }
        });
        super.onStart();
    }

    @Override
    public void onStop() {
        if (appUpdateManager != null){
            appUpdateManager.unregisterListener(this);
        }
        super.onStop();
    }


    public void performAction(View view) {

        // Gallery and camera only pick a `scanType` and then fall through to the permission check
        // and the launch. New folder opens its own dialog and returns. Any other view keeps the
        // `scanType` from an earlier click.
        switch (view.getId()) {

            case R.id.gallery:
                scanType = 1234;
                break;

            case R.id.camera:
                scanType = 1235;
                break;

            case R.id.new_folder:
                final AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setTitle(getString(R.string.dialog_title_new_folder))
                        .setMessage(getString(R.string.dialog_body_new_folder));

                final EditText input = new EditText(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                dialog.setView(input);

                dialog.setIcon(R.drawable.ic_create_new_folder_black_24dp);
                dialog.setPositiveButton(getString(R.string.dialog_button_yes), (dialog1, which) -> {
                    // the entered name is checked in the button's own click listener below
                });

                dialog.setNegativeButton(getString(R.string.dialog_button_no), (dialog12, which) -> dialog12.cancel());


                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
                // `getButton` returns the button only after `show()`. Replacing its listener here
                // stops the dialog from closing by itself, so an invalid name can be edited and
                // submitted again.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(view1 -> {
                    String inputStr = input.getText().toString();

                    // An empty name shows a toast. A name containing a newline, a carriage return,
                    // <, >, /, :, *, ?, " or | is rejected with the name echoed back, so "a/b" is
                    // refused.
                    if (inputStr.isEmpty()) {
                        Toast.makeText(
                                MainActivity.this,
                                R.string.toast_error_foldername_invalid,
                                Toast.LENGTH_LONG)
                                .show();

                    } else if (Pattern.compile("[\n\r<>/\\:*?\"|]")
                            .matcher(input.getText().toString())
                            .find()) {

                        ResourcesFlusher.showToast(this,
                                getString(R.string.toast_error_fail_folder_create_illegal_chars)
                                        + "\n\n" + input.getText().toString());


                    } else {
                        // The `Folder_` prefix is how `loadDirectory` tells folders from
                        // documents, and `addFileItem` strips it again for display. For example,
                        // "Invoices" is stored as "Folder_Invoices".
                        inputStr = "Folder_".concat(input.getText().toString());
                        boolean created = false;
                        File newFolder = new File(currentDir, inputStr);

                        try {
                            // If the name is taken, the method returns early and the dialog stays
                            // open.
                            if (newFolder.exists()) {
                                Toast.makeText(this, R.string.toast_error_folder_exist, Toast.LENGTH_LONG).show();
                                return;
                            }

                            created = fileAccessor.createFileOrDir(newFolder, true);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, getString(R.string.toast_error_fail_folder_create), Toast.LENGTH_LONG).show();

                        }
                        // A failed creation shows the path, and an exception also shows an earlier
                        // toast. The dialog is dismissed in both outcomes.
                        if (!created)
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.toast_error_fail_folder_create) + "\n" + newFolder.getAbsolutePath(),
                                    Toast.LENGTH_LONG).show();
                        else
                            loadDirectory(currentDir);
                        alertDialog.dismiss();
                    }
                });
                return;

            default:
                break;

        }

        // Without camera and storage access nothing is launched; checkPermissionsAndScan asks for them.
        if (!scanPermissionsGranted()) {
            checkPermissionsAndScan();
            return;
        }

        // The intent is only launched for scanType 1234 or 1235, and both results come back as
        // request 99.
        Intent intent = new Intent(this, ScanActivity.class);

        switch (scanType) {

            case 1234:

                // The `selectContent` extra is 5 for the gallery and 4 for the camera. The camera
                // intent also carries the current directory path and the new-document flag.
                intent.putExtra("selectContent", 5);
                startActivityForResult(intent, 99);
                break;

            case 1235:
                intent.putExtra("selectContent", 4);
                intent.putExtra("currentPathCameraBurstMode", currentDir.getAbsolutePath());
                intent.putExtra("newDocCameraBurstModeBool", true);
                startActivityForResult(intent, 99);
                break;
        }

        // Runs after the scan activity has been started; with the permissions granted it only
        // reloads the list.
        checkPermissionsAndScan();
    }

    // The permission dialog's OK asks again
    public void onDialogClicked() {
        checkPermissionsAndScan();
    }

    // Camera and storage, the two permissions scanning needs
    public boolean scanPermissionsGranted() {
        return checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void checkPermissionsAndScan() {

        String permission1 = Manifest.permission.CAMERA; // Manifest permission
        String permission2 = Manifest.permission.WRITE_EXTERNAL_STORAGE; // Manifest permission

        int currentAPIVersion = Build.VERSION.SDK_INT;
        // Below API 23 these permissions are granted at install time, so the method only reloads
        // the list.
        if (currentAPIVersion >= Build.VERSION_CODES.M) {

            boolean isPermissionAccepted = scanPermissionsGranted();

            if (!isPermissionAccepted) {
                // The result comes back to `onRequestPermissionsResult` under request code 11111.
                requestPermissions(new String[]{permission1, permission2}, 11111);

            } else {

                loadDirectory(currentDir);

            }
        } else {

            loadDirectory(currentDir);

        }

    }


    public void loadDirectory(File paramFile) {
        // The listing runs on the `AsyncTask` executor, and only the title and adapter updates go
        // to the UI thread. `currentDir` therefore keeps the old directory until this task runs.
        // If `listFiles` returns null, the loop throws, the exception is swallowed, and an empty
        // list is shown. An exception partway through keeps only the entries added so far.
        AsyncTask.execute(() -> {
            currentDir = paramFile;
            File[] arrayOfFile = paramFile.listFiles();
            List<Item> arrayList1 = new ArrayList<>();
            List<Item> arrayList2 = new ArrayList<>();
            try {
                for (File aArrayOfFile : arrayOfFile) {
                    // Any name containing "Folder_" anywhere is treated as a folder. Every other
                    // entry goes through `addFileItem`, which keeps only directories.
                    if (aArrayOfFile.getName().contains("Folder_")) {
                        addFileItem(arrayList1, aArrayOfFile, true);
                    } else {
                        addFileItem(arrayList2, aArrayOfFile, false);
                    }
                }
            } catch (Exception localException) { }

            // Each group is sorted by `Item`'s natural ordering. The documents are then appended,
            // so all folders come before all documents.
            Collections.sort(arrayList1);
            Collections.sort(arrayList2);
            arrayList1.addAll(arrayList2);

            // The path check ignores case. Outside the root, a "go up" row for the parent is put
            // at index 0, and `inSubfolder` is set to true.
            if (!paramFile.getAbsolutePath().equalsIgnoreCase(rootDir.getAbsolutePath())) {
                Item localItem = new Item(getString(R.string.list_title_go_up),
                        getString(R.string.list_body_parent_directory),
                        new Date(), paramFile.getParent(), true);
                arrayList1.add(0, localItem);
                inSubfolder = true;
            }

            ListView listView = findViewById(R.id.listView);

            // The adapter is built off the UI thread, and it is attached to the `ListView` only
            // inside `runOnUiThread`.
            FileArrayAdapter fileArrayAdapter = new FileArrayAdapter(this, fileAccessor, arrayList1);
            runOnUiThread(() -> {
                setTitle(getString(R.string.activity_title_current_dir) + " : " + paramFile
                        .getName());
                listView.setAdapter(fileArrayAdapter);
            });
        });
    }

    /**
     * For a folder, the `Folder_` prefix is stripped and every child is counted as a document. For
     * example, `Folder_Receipts` with 3 children becomes "Receipts" and "3 Documents". Otherwise
     * only directories whose names contain neither ".temp" nor ".original" become documents, with
     * their children counted as pages. Plain files are skipped. A null `listFiles` result counts
     * as 0.
     */
    public final void addFileItem(List<Item> paramArrayList, File paramFile, boolean paramBoolean) {
        File[] files;
        Item item;
        long l = paramFile.lastModified();
        Date date = new Date(l);

        if (paramBoolean) {
            files = paramFile.listFiles();

            item = new Item(paramFile.getName().replace("Folder_", ""),
                    (files != null ? files.length : 0) + " Documents", date,
                    paramFile.getAbsolutePath(), false);


            paramArrayList.add(item);
        } else if (paramFile.isDirectory()) {
            if (!paramFile.getName().contains(".temp") && !paramFile.getName().contains(".original")) {
                files = paramFile.listFiles();

                Item item1 = new Item(paramFile.getName(),
                        (files != null ? files.length : 0) + " Pages", date,
                        paramFile.getAbsolutePath(), false);
                paramArrayList.add(item1);
            }
        }
    }



    /**
     * The default name is the current time in milliseconds, written as digits, which the user can
     * edit before saving.
     */
    public final void showNewDocumentDialog(final Bundle bundleData) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);

        dialog.setTitle(getString(R.string.dialog_title_file_name))
                .setMessage(getString(R.string.dialog_body_filename));

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        Date resultdate = new Date();
        String defaultName = String.valueOf(resultdate.getTime());
        input.setText(defaultName);

        dialog.setView(input);

        dialog.setIcon(R.drawable.ic_create_new_folder_black_24dp);
        dialog.setPositiveButton(getString(R.string.dialog_button_yes), (dialog1, which) -> {
        });

        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // As with folders, the replaced listener keeps the dialog open until
        // `createFileOrDirSafely` accepts the name. After that, a progress dialog is shown and
        // `saveScannedResult` writes the scan's extras into `currentDir/filename` on a background
        // thread.
        positiveButton.setOnClickListener(view -> {
            String filename = input.getText().toString();
            if (fileAccessor.createFileOrDirSafely(fileAccessor, filename, currentDir, false)) {
                File newFile = new File(currentDir, filename);
                ProgressDialogFragment imageSaverCallback = ResourcesFlusher.showProgressDialog(MainActivity.this,
                        getString(R.string.saving_picture));
                AsyncTask.execute(() -> fileAccessor.saveScannedResult(bundleData, newFile, imageSaverCallback));
                alertDialog.dismiss();
            }
        });
    }


}
