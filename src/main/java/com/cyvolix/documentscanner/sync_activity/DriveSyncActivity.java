/*
 * Lets the user sign in with a Google account, builds a Drive client for that account, and starts
 * backup and restore of the scanner folder. onStart builds sign-in options with the drive.file
 * scope and passes any last signed-in account to initDriveService. For a non-null account,
 * initDriveService builds a credential and Drive client, stores a DriveServiceHelper in a field
 * and refreshes the UI; for a null account it only refreshes the UI. Click handlers read that
 * field, and the backup and restore handlers show a toast while it is null. Backup and restore run
 * on a background thread behind a progress dialog that the helper dismisses.
 */
package com.cyvolix.documentscanner.sync_activity;

import android.accounts.Account;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ResourcesFlusher;
import androidx.appcompat.widget.Toolbar;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.helpers.MessagingUtility;
import com.cyvolix.documentscanner.helpers.ProfilePhotoLoader;
import com.cyvolix.documentscanner.sync_activity.helpers.DriveServiceHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Activity for the user to authorize the application
 * <p>
 * This activity shows account and account selection buttons
 * Its main job is to request an access token for drive API
 */
public class DriveSyncActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult to pick out the sign-in result; the only other request code
     * handled there is 9787.
     */
    private static final int REQUEST_CODE_SIGN_IN = 12345;
    /**
     * Assigned in onStart, so it is null before the first onStart; signInToDrive and switchAccount
     * call it without a null check.
     */
    public GoogleSignInClient signInClient;

    /**
     * Null until initDriveService receives a non-null account, and set back to null by
     * switchAccount after sign-out; backupToDrive and restoreFromDrive check it before use.
     */
    public DriveServiceHelper driveServiceHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ResourcesFlusher.applyThemeAndLanguage(this);

        setContentView(R.layout.activity_login_new);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this activity; the event is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sign-in options: the defaults plus the email and Drive file access
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();
        // Built in onStart rather than onCreate, so every return to the activity re-reads the last
        // signed-in account and rebuilds the Drive service.
        signInClient = GoogleSignIn.getClient(this, googleSignInOptions);

        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
        // A null result means no cached sign-in; initDriveService then only calls
        // updateSignInUi(null).
        initDriveService(googleSignInAccount);

    }

    public final void initDriveService(GoogleSignInAccount googleAccount) {
        if (googleAccount == null) {
            updateSignInUi(null);
            return;
        }

        // Credential scope string: "oauth2: " followed by the space-separated scopes
        Set scopes = Collections.singleton("https://www.googleapis.com/auth/drive.file");
        // The scope set must hold at least one entry; otherwise checkArgument throws
        // IllegalArgumentException.
        Preconditions.checkArgument(scopes != null && scopes.iterator().hasNext());
        StringBuilder scopeString = new StringBuilder().append("oauth2: ");
        String separator = String.valueOf(' ');
        if (separator == null) {
            throw null;
        }
        // Joins the scopes with single spaces: the first is appended bare and each later one after
        // a separator, so {a, b} gives "a b". A null element throws a NullPointerException.
        Iterator iterator = scopes.iterator();
        StringBuilder joinedScopes = new StringBuilder();
        try {
            if (iterator.hasNext()) {
                Object scope = iterator.next();
                if (scope == null) {
                    throw null;
                }
                ((Appendable) joinedScopes).append(scope instanceof CharSequence ? (CharSequence) scope : scope.toString());
                while (iterator.hasNext()) {
                    ((Appendable) joinedScopes).append(separator);
                    Object nextScope = iterator.next();
                    if (nextScope == null) {
                        throw null;
                    }
                    ((Appendable) joinedScopes).append(nextScope instanceof CharSequence ? (CharSequence) nextScope : nextScope.toString());
                }
            }
        } catch (IOException e) {
            // Appendable.append declares IOException, so the catch is needed to compile; appending
            // to a StringBuilder does not throw it.
            throw new AssertionError(e);
        }
        GoogleAccountCredential credential = new GoogleAccountCredential(this, scopeString.append(joinedScopes.toString()).toString());
        // With no email the credential has no selected account; otherwise the email is wrapped as
        // an Account of type "com.google" for token requests.
        if (googleAccount.getEmail() == null) {
            credential.setSelectedAccount(null);
        } else {
            credential.setSelectedAccount(new Account(googleAccount.getEmail(), "com.google"));
        }
        HttpTransport transport = new NetHttpTransport();
        GsonFactory factory = new GsonFactory();
        // The root URL comes from the "driveRootUrl" preference, with Drive.DEFAULT_ROOT_URL used
        // when the key is absent.
        Drive googleDriveService =
                new Drive.Builder(
                        transport, factory, credential)
                        .setApplicationName(getString(R.string.app_name))
                        // Another Drive server (the stand-in on this machine) can be set here
                        .setRootUrl(PreferenceManager.getDefaultSharedPreferences(this).getString("driveRootUrl", Drive.DEFAULT_ROOT_URL))
                        .build();
        // Replaces any earlier helper; the helper keeps this activity for preferences, toasts and
        // UI-thread calls.
        driveServiceHelper = new DriveServiceHelper(this, googleDriveService);

        // The UI is refreshed only after the helper is in place, so the buttons it shows can use
        // it.
        updateSignInUi(googleAccount);
    }

    /**
     * Click handler (takes a View); the chosen account comes back through onActivityResult with
     * REQUEST_CODE_SIGN_IN.
     */
    public void signInToDrive(View v) {
        Log.d("LoginActivity", "Requesting sign-in");
        Intent signInIntent = signInClient.getSignInIntent();
        startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes other than the two cases below are ignored.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // The task fails with an ApiException when the result holds no account.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

                // Runs on the main thread once the task has its result; initDriveService refreshes
                // the UI for the same account as well.
                OnSuccessListener<GoogleSignInAccount> successListener = googleAccount -> {
                    Log.d("LoginActivity", "Signed in as " + googleAccount.getEmail());
                    updateSignInUi(googleAccount);
                    initDriveService(googleAccount);
                };
                task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, successListener);
                OnFailureListener failureListener = exception -> {
                    Log.e("LoginActivity", "Unable to sign in.", exception);
                    // A failed sign-in falls back to the no-account branch of updateSignInUi.
                    updateSignInUi(null);
                };
                task.addOnFailureListener(TaskExecutors.MAIN_THREAD, failureListener);
                break;
            case 9787:
                recreate();
                break;
        }
    }

    /**
     * Fills the account and last-backup views from default SharedPreferences, using placeholder
     * text when no profile was stored. With no backup the text is last_backup_never +
     * bckup_doc_count + "0" + bckup_page_count + "0"; after backing up 2 documents and 5 pages,
     * the counts read 2 and 5.
     */
    public final void updateBackupInfo() {
        new ProfilePhotoLoader(findViewById(R.id.social_media), DriveSyncActivity.this).execute("");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DriveSyncActivity.this);
        ((TextView) findViewById(R.id.signedin_account_address)).setText(sharedPreferences.getString("profileEmailAddress", "email@account.com"));
        ((TextView) findViewById(R.id.signedin_account)).setText(sharedPreferences.getString("profileName", "Google Account Name"));
        long lastBackUp = sharedPreferences.getLong("lastBackUpDateInMillis", -1);
        String text;
        // -1 is the default when no backup time has been stored, because backupFiles only writes
        // the key after a successful upload.
        if (lastBackUp == -1) {
            text = getString(R.string.last_backup_never);
        } else {
            text = getString(R.string.last_backup) + new PrettyTime().format(new Date(lastBackUp));
        }
        text += getString(R.string.bckup_doc_count)
                + sharedPreferences.getInt("lastBackUpDateInMillisDocuments", 0)
                + getString(R.string.bckup_page_count)
                + sharedPreferences.getInt("lastBackUpDateInMillisPages", 0);
        ((TextView) findViewById(R.id.last_bckup)).setText(text);
        // Shows sign_in_container and hides sign_out_container; the no-profile branch of
        // updateSignInUi does the reverse.
        findViewById(R.id.sign_out_container).setVisibility(View.GONE);
        findViewById(R.id.sign_in_container).setVisibility(View.VISIBLE);
    }

    public void restoreFromDrive(View v) {
        // Copied into a local so the background task keeps using this instance even if
        // switchAccount clears the field meanwhile.
        DriveServiceHelper helper = this.driveServiceHelper;
        if (helper == null) {
            String message = getString(R.string.nogt_signed_in_drive);
            Log.e("Drive", message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AppCompatActivity activity = helper.activity;
        // The dialog is shown on the main thread before the background work starts; restoreFiles
        // dismisses it.
        MessagingUtility.ProgressDialogFragment fragment = ResourcesFlusher.showProgressDialog(activity, activity.getString(R.string.dialog_restoring_files));
        // AsyncTask.execute runs the blocking Drive calls off the main thread, on AsyncTask's
        // serial background executor.
        AsyncTask.execute(() -> helper.restoreFiles(fragment));
    }

    public void backupToDrive(View view) {
        DriveServiceHelper helper = this.driveServiceHelper;
        if (helper == null) {
            String message = getString(R.string.nogt_signed_in_drive);
            Log.e("Drive", message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            AppCompatActivity activity = helper.activity;
            MessagingUtility.ProgressDialogFragment fragment = ResourcesFlusher.showProgressDialog(activity, activity.getString(R.string.dialog_backup_files));
            // The last-backup line is refreshed once the backup has stored its time and counts.
            AsyncTask.execute(() -> {
                // backupFiles is synchronous, so the refresh below runs only after it returns;
                // after a failure it shows the earlier, unchanged values.
                helper.backupFiles(fragment);
                runOnUiThread(this::updateBackupInfo);
            });
        }
    }

    /**
     * A non-null account stores its name and email before the stored values are displayed. With no
     * account, the previously stored profile is shown only when ResourcesFlusher.isProfilePhotoStored(this) returns
     * true.
     */
    public final void updateSignInUi(GoogleSignInAccount signedInAccount) {
        if (signedInAccount != null) {
            ImageView imageView = findViewById(R.id.social_media);
            // Photo loading errors are swallowed so the name and email are still saved and shown.
            try {
                if (signedInAccount.getPhotoUrl() != null) {
                    new ProfilePhotoLoader(imageView, this).execute(signedInAccount.getPhotoUrl().toString());
                }
            } catch (Exception ignored) {

            }
            String name = signedInAccount.getDisplayName();
            String email = signedInAccount.getEmail();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("profileName", name);
            editor.putString("profileEmailAddress", email);
            // apply() updates the in-memory preferences at once and writes to disk later, so
            // updateBackupInfo already reads the new name and email.
            editor.apply();
            updateBackupInfo();
        } else if (ResourcesFlusher.isProfilePhotoStored(this)) {
            updateBackupInfo();
        } else {
            // Neither a live account nor a stored profile exists, so the other container is shown.
            findViewById(R.id.sign_out_container).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_in_container).setVisibility(View.GONE);
        }
    }

    public void switchBackupTime(View view) {
    }

    /**
     * Clears the isProfilePicDownloaded flag, signs the current account out and asks for an
     * account again.
     */
    public void switchAccount(View view) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("isProfilePicDownloaded", false);
        edit.apply();
        // The listener is tied to this activity. The helper is cleared before the new prompt, so
        // backup and restore show the not-signed-in toast until another sign-in succeeds.
        signInClient.signOut().addOnCompleteListener(this, task -> {
            driveServiceHelper = null;
            signInToDrive(view);
        });
    }
}
