/*
 * Runs DriveSyncActivity's sign-in, backup and restore under Robolectric against a
 * DriveStandInServer. The server's URL is stored in the default shared preferences as driveRootUrl
 * before each screen starts. Sign-in is done by answering the Google sign-in request with an
 * account built from EMAIL. Backup and restore run on AsyncTask, and finishBackground waits for
 * them and then drains the main looper so their toasts and text updates appear. The server's
 * paths() list records what reached Drive and is compared with the files that writeScans creates.
 * One test calls DriveAccessor directly over a mock HTTP transport.
 */
package com.cyvolix.documentscanner.sync_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.TestSupport;
import com.cyvolix.documentscanner.dao.DriveAccessor;
import com.cyvolix.documentscanner.standin.DriveStandInServer;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncActivityTest {
    /**
     * Used both in the sign-in answer and in the account text and preference the screen is
     * expected to show.
     */
    private static final String EMAIL = "ada@example.com";
    /**
     * Toast expected whenever backup or restore is tried while signed out.
     */
    private static final String NOT_SIGNED_IN = "You are not signed in to Google Drive";

    private DriveStandInServer server;
    private File scannerDir;

    @Before
    public void setUp() throws IOException {
        // A new server is built for each test with port 0, and its real address is read back
        // through getUrl.
        server = new DriveStandInServer(0);
        // commit writes synchronously, so the URL is stored before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("driveRootUrl", server.getUrl()).commit();
        scannerDir = TestSupport.resetStorage();
    }

    @After
    public void tearDown() {
        // Stops this test's server; the backup test also stops it earlier to make a backup fail.
        server.stop();
    }

    @Test
    public void signedOutShowsSignInAndRefusesBackupAndRestore() {
        // Started without signing in.
        DriveSyncActivity activity = Robolectric.buildActivity(DriveSyncActivity.class).setup().get();
        assertSignedOut(activity);

        // The user backs out of Google's account picker: still signed out
        activity.findViewById(R.id.sign_in_button).performClick();
        // The sign-in button starts an activity for a result, which the test answers here.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // Idling the main looper lets the result handling run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSignedOut(activity);
        // Nothing reached the server while signed out.
        assertTrue(server.paths().isEmpty());
    }

    @Test
    public void signInShowsAndStoresTheAccount() {
        DriveSyncActivity activity = signIn();

        // After sign-in, sign_in_container is the one shown and sign_out_container is hidden, the
        // reverse of assertSignedOut.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_out_container).getVisibility());
        assertEquals(EMAIL, text(activity, R.id.signedin_account_address));
        assertEquals(EMAIL, PreferenceManager.getDefaultSharedPreferences(activity).getString("profileEmailAddress", null));
        // No backup has run yet.
        assertTrue(text(activity, R.id.last_bckup).startsWith("Last backup: never"));
    }

    @Test
    public void backupUploadsTheScannerDirOnceAndShowsTheCounts() throws Exception {
        writeScans();
        DriveSyncActivity activity = signIn();
        // Expected server paths: the root folder, every local file, and each folder with a
        // trailing slash.
        List<String> expected = new ArrayList<>(Collections.singletonList("Document Scanner/"));
        // localFiles skips .temp, so the scan in progress is not expected on Drive, but the empty
        // .nomedia is.
        for (File file : localFiles(scannerDir).keySet()) {
            expected.add(drivePath(file));
        }
        // The two documents' folders, the .original folder and its two copies; .temp is not among
        // them.
        for (File dir : new File[]{new File(scannerDir, "Invoice"), new File(scannerDir, "Bob's notes"),
                new File(scannerDir, ".original"), new File(scannerDir, ".original/Invoice"),
                new File(scannerDir, ".original/Bob's notes")}) {
            expected.add(drivePath(dir) + "/");
        }
        // Both lists are sorted before comparing, so the order the server keeps does not matter.
        Collections.sort(expected);

        // The second run finds every folder and file again: nothing is added and the counts stay
        for (int run = 0; run < 2; run++) {
            activity.findViewById(R.id.backup_button).performClick();
            finishBackground();
            List<String> onDrive = server.paths();
            Collections.sort(onDrive);
            assertEquals(expected, onDrive);
            String lastBackup = text(activity, R.id.last_bckup);
            assertTrue(lastBackup, lastBackup.startsWith("Last backup: moments ago\n"));
            // Two document folders with three pages between them (two in Invoice, one in the
            // other); originals, .temp and .nomedia are not counted.
            assertTrue(lastBackup, lastBackup.endsWith("\nDocuments: 2\nPages: 3"));
        }

        // A backup that fails keeps the last one's summary and says so
        server.stop();
        activity.findViewById(R.id.backup_button).performClick();
        finishBackground();
        assertEquals("Backup failed", ShadowToast.getTextOfLatestToast());
        assertTrue(text(activity, R.id.last_bckup).endsWith("\nDocuments: 2\nPages: 3"));
    }

    @Test
    public void restoreBringsBackDeletedPagesOrSaysThereIsNoBackup() throws Exception {
        writeScans();
        DriveSyncActivity activity = signIn();
        // Restore before any backup: the server holds nothing, so the activity shows the toast and
        // removes the dialog tagged progress.
        activity.findViewById(R.id.restore_button).performClick();
        finishBackground();
        assertEquals("No Backup Available", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progress"));

        activity.findViewById(R.id.backup_button).performClick();
        finishBackground();
        // A page changed since then is sent again by the next backup
        Files.write(new File(scannerDir, "Invoice/p1.jpg").toPath(), "turned page".getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.backup_button).performClick();
        finishBackground();
        // Snapshot of what the second backup should hold.
        Map<File, byte[]> backedUp = localFiles(scannerDir);
        // Removes a page, an original and a whole document folder. The folder's only page is
        // deleted first, because File.delete removes only empty folders.
        new File(scannerDir, "Invoice/p1.jpg").delete();
        new File(scannerDir, ".original/Invoice/p2.jpg").delete();
        new File(scannerDir, "Bob's notes/p1.jpg").delete();
        new File(scannerDir, "Bob's notes").delete();

        activity.findViewById(R.id.restore_button).performClick();
        finishBackground();
        // Restore must bring back exactly the same set of files, with the same bytes in each.
        assertEquals(backedUp.keySet(), localFiles(scannerDir).keySet());
        for (Map.Entry<File, byte[]> entry : backedUp.entrySet()) {
            assertArrayEquals(entry.getKey().getPath(), entry.getValue(), Files.readAllBytes(entry.getKey().toPath()));
        }
    }

    @Test
    public void failedDownloadLeavesNoPartialPage() throws Exception {
        // Drive lists one page, but its download fails
        HttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                return new MockLowLevelHttpRequest(url).setResponse(url.contains("alt=media")
                        ? new MockLowLevelHttpResponse().setStatusCode(503)
                        : new MockLowLevelHttpResponse().setContentType("application/json")
                                .setContent("{\"files\":[{\"id\":\"p\",\"name\":\"p1.jpg\",\"mimeType\":\"image/jpeg\"}]}"));
            }
        };
        File invoice = new File(scannerDir, "Invoice");
        // downloadFolder lists folder i and then tries to download file p into Invoice.
        new DriveAccessor(new Drive.Builder(transport, new GsonFactory(), null).build())
                .downloadFolder(new com.google.api.services.drive.model.File().setId("i"), invoice);
        // The failed download must leave no p1.jpg behind, empty or partial.
        assertFalse(new File(invoice, "p1.jpg").exists());
    }

    @Test
    public void switchAccountSignsOutAndAsksForAnAccount() throws InterruptedException {
        DriveSyncActivity activity = signIn();
        activity.findViewById(R.id.switch_account_button).performClick();
        // Google's sign-out finishes on its own thread; then the screen asks for an account
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", next.getComponent().getClassName());
        // After the switch the user is signed out, so backup is refused.
        activity.findViewById(R.id.backup_button).performClick();
        assertEquals(NOT_SIGNED_IN, ShadowToast.getTextOfLatestToast());
    }

    // Starts the screen, taps sign-in and hands back Google's answer: the account picked
    private DriveSyncActivity signIn() {
        DriveSyncActivity activity = Robolectric.buildActivity(DriveSyncActivity.class).setup().get();
        activity.findViewById(R.id.sign_in_button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", request.getComponent().getClassName());
        // The answer carries the account under googleSignInAccount; fromAccount builds it from a
        // plain Account of type com.google.
        Intent answer = new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account(EMAIL, "com.google")));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertSignedOut(DriveSyncActivity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_out_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_container).getVisibility());
        // Reset so that only the two toasts from the buttons below are counted.
        ShadowToast.reset();
        activity.findViewById(R.id.backup_button).performClick();
        activity.findViewById(R.id.restore_button).performClick();
        // Each refused button shows one toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(NOT_SIGNED_IN, ShadowToast.getTextOfLatestToast());
    }

    // Two documents (one with a quote in its name), their originals, a scan in progress and the
    // .nomedia marker
    private void writeScans() throws IOException {
        for (String path : new String[]{"Invoice/p1.jpg", "Invoice/p2.jpg", "Bob's notes/p1.jpg",
                ".original/Invoice/p1.jpg", ".original/Invoice/p2.jpg", ".original/Bob's notes/p1.jpg",
                ".temp/scan.jpg", ".nomedia"}) {
            File file = new File(scannerDir, path);
            file.getParentFile().mkdirs();
            // .nomedia stays empty. Every other file holds "page " plus its own path, so all
            // contents differ and a file restored to the wrong place would show up.
            Files.write(file.toPath(), path.equals(".nomedia") ? new byte[0] : ("page " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    // Every file under dir except the scan in progress, with its bytes
    private static Map<File, byte[]> localFiles(File dir) throws IOException {
        Map<File, byte[]> files = new LinkedHashMap<>();
        for (File file : dir.listFiles()) {
            // Skips .temp at any depth and recurses into every other folder.
            if (file.isDirectory() && !file.getName().equals(".temp")) {
                files.putAll(localFiles(file));
            } else if (file.isFile()) {
                files.put(file, Files.readAllBytes(file.toPath()));
            }
        }
        return files;
    }

    private String drivePath(File file) {
        // Replaces the scanner directory prefix with Document Scanner, so <dir>/Invoice/p1.jpg
        // becomes Document Scanner/Invoice/p1.jpg.
        return "Document Scanner" + file.getPath().substring(scannerDir.getPath().length());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Backup and restore run on AsyncTask's serial executor: a task queued after them runs once
    // they are done; then the main thread handles what they posted
    private static void finishBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        // Fails the test if the queued task has not run within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
