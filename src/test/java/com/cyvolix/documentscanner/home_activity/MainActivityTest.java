/*
 * Robolectric tests for the home list, each starting from emptied storage with firstStart already
 * false so the intro stays away unless a test removes it. Fixtures are plain files under the
 * scanner folder, where folders carry a Folder_ prefix and originals mirror document paths under
 * .original. The list adapter is set later than the launch or click that causes it, so launch and
 * reloading wait until the ListView holds a new adapter object, and dialog clicks idle the main
 * looper. Tests cover ordering and counts, folder and document menus, the intro, the drawer,
 * settings, the rating prompt, permission denial and saving a scan.
 */
package com.cyvolix.documentscanner.home_activity;

import static com.cyvolix.documentscanner.TestSupport.input;
import static com.cyvolix.documentscanner.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.ResourcesFlusher;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.TestSupport;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.home_activity.adapter.data.Item;
import com.cyvolix.documentscanner.preference_activity.SettingsActivity;
import com.cyvolix.documentscanner.sync_activity.DriveSyncActivity;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private File scanner;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        scanner = TestSupport.resetStorage();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // firstStart false keeps the intro from being started on launch; one test removes the key
        // to test that path.
        prefs.edit().putBoolean("firstStart", false).commit();
    }

    private static File touch(File parent, String name) throws Exception {
        parent.mkdirs();
        File file = new File(parent, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Each file holds its own name as bytes, so a page that was moved or copied can be
            // recognised by its content.
            out.write(name.getBytes());
        }
        return file;
    }

    private MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        return activity;
    }

    // Runs an action that reloads the list and waits for the new list
    private static void reloading(MainActivity activity, Runnable action) throws Exception {
        ListView list = activity.findViewById(R.id.listView);
        // The adapter object before the action is kept; the list counts as reloaded once a
        // different object is set, so a reload with the same content is still seen.
        ListAdapter before = list.getAdapter();
        action.run();
        waitFor(() -> list.getAdapter() != before);
    }

    private static List<String> names(MainActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Item) adapter.getItem(i)).name);
        }
        return names;
    }

    private static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // Rows are built straight from the adapter with no recycled view, so they can be read
        // without the list having been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Dialog buttons hand their clicks to the main looper
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterAndConfirm(AlertDialog dialog, String text) {
        input(dialog).setText(text);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void launcherShowsFoldersThenDocumentsAndFoldersOpenWithGoUp() throws Exception {
        // Fixture: documents Beta with two pages and alpha with one, folders Zed (empty) and Arc
        // holding document x, plus .original, .temp and .nomedia, none of which may be listed.
        touch(new File(scanner, "Beta"), "1.jpg");
        touch(new File(scanner, "Beta"), "2.jpg");
        touch(new File(scanner, "alpha"), "1.jpg");
        new File(scanner, "Folder_Zed").mkdirs();
        new File(scanner, "Folder_Arc/x").mkdirs();
        touch(new File(scanner, ".original/Beta"), "1.jpg");
        new File(scanner, ".temp").mkdirs();
        touch(scanner, ".nomedia");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);

        // Folders come first, then documents, each shown without the Folder_ prefix; alpha before
        // Beta shows names are compared ignoring case.
        assertEquals(Arrays.asList("Arc", "Zed", "alpha", "Beta"), names(activity));
        assertEquals(app.getString(R.string.activity_title_current_dir) + " : Document Scanner", activity.getTitle().toString());
        View beta = row(activity, 3);
        // Row 3 is Beta with two pages and a non-empty date; row 0 is Arc, whose single entry x
        // counts as one document.
        assertEquals("2 Pages", ((TextView) beta.findViewById(R.id.TextView02)).getText().toString());
        assertFalse(((TextView) beta.findViewById(R.id.TextViewDate)).getText().toString().isEmpty());
        assertEquals("1 Documents", ((TextView) row(activity, 0).findViewById(R.id.TextView02)).getText().toString());

        reloading(activity, () -> row(activity, 0).findViewById(R.id.relative_layout).performClick());
        // Inside a folder the list starts with a go-up entry, then the folder's contents.
        assertEquals(Arrays.asList(app.getString(R.string.list_title_go_up), "x"), names(activity));

        // Back inside a folder returns to the four-entry root list instead of finishing the
        // activity.
        reloading(activity, activity::onBackPressed);
        assertEquals(4, names(activity).size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstStartShowsIntroAndLeavingItWithoutDoneClosesTheApp() throws Exception {
        prefs.edit().remove("firstStart").commit();
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // The intro is started later than the launch, so its request is awaited before being
        // taken.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult intro = shadow.getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());

        // RESULT_OK from the intro keeps the home screen; RESULT_CANCELED finishes it.
        shadow.receiveResult(intro.intent, Activity.RESULT_OK, new Intent());
        assertFalse(activity.isFinishing());
        shadow.receiveResult(intro.intent, Activity.RESULT_CANCELED, new Intent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newFolderRefusesBadNamesAndCreatesFolder() throws Exception {
        new File(scanner, "Folder_Zed").mkdirs();
        MainActivity activity = launch();
        activity.performAction(activity.findViewById(R.id.new_folder));
        AlertDialog dialog = latestDialog();

        // Three names are refused in the same dialog: empty, one with a slash, and one whose
        // Folder_ directory already exists; each shows its toast and the dialog stays open.
        enterAndConfirm(dialog, "");
        assertEquals(app.getString(R.string.toast_error_foldername_invalid), ShadowToast.getTextOfLatestToast());
        enterAndConfirm(dialog, "a/b");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.toast_error_fail_folder_create_illegal_chars)));
        enterAndConfirm(dialog, "Zed");
        assertEquals(app.getString(R.string.toast_error_folder_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // A valid name creates Folder_New, closes the dialog and lists New before Zed.
        reloading(activity, () -> enterAndConfirm(dialog, "New"));
        assertTrue(new File(scanner, "Folder_New").isDirectory());
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("New", "Zed"), names(activity));
    }

    @Test
    public void folderLongPressRenamesAndDeletes() throws Exception {
        touch(new File(scanner, "Folder_Zed/Doc"), "1.jpg");
        MainActivity activity = launch();

        // A long press opens a choice dialog whose positive button leads to renaming and negative
        // to deleting; renaming must carry the folder's contents along.
        row(activity, 0).findViewById(R.id.relative_layout).performLongClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        reloading(activity, () -> enterAndConfirm(latestDialog(), "Renamed"));
        assertTrue(new File(scanner, "Folder_Renamed/Doc/1.jpg").exists());
        assertEquals(Arrays.asList("Renamed"), names(activity));

        row(activity, 0).findViewById(R.id.relative_layout).performLongClick();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        reloading(activity, () -> click(latestDialog(), DialogInterface.BUTTON_POSITIVE));
        assertFalse(new File(scanner, "Folder_Renamed").exists());
        assertTrue(names(activity).isEmpty());
    }

    private static void documentMenu(MainActivity activity, int position, int itemId) {
        row(activity, position).findViewById(R.id.more_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu choice is delivered by calling the popup's item listener directly with the
        // chosen item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void documentMenuRenamesMovesWithOriginalsAndDeletesWithOriginals() throws Exception {
        new File(scanner, "Folder_Zed").mkdirs();
        touch(new File(scanner, "Beta"), "1.jpg");
        touch(new File(scanner, ".original/Beta"), "1.jpg");
        MainActivity activity = launch();

        // Row 1 is Beta, after the folder Zed. A name with * is refused and Beta stays; Gamma is
        // accepted.
        documentMenu(activity, 1, R.id.rename);
        enterAndConfirm(latestDialog(), "a*b");
        assertTrue(new File(scanner, "Beta").exists());
        reloading(activity, () -> enterAndConfirm(latestDialog(), "Gamma"));
        assertEquals(Arrays.asList("Zed", "Gamma"), names(activity));

        // The test renames the originals folder itself so the move below has an original to carry;
        // the move must take both the pages and .original/Gamma into Zed.
        new File(scanner, ".original/Beta").renameTo(new File(scanner, ".original/Gamma"));
        documentMenu(activity, 1, R.id.folder);
        // Item 0 of the folder chooser is Zed, the only folder.
        reloading(activity, () -> latestDialog().getListView().performItemClick(null, 0, 0));
        assertTrue(new File(scanner, "Folder_Zed/Gamma/1.jpg").exists());
        assertTrue(new File(scanner, ".original/Folder_Zed/Gamma/1.jpg").exists());

        // Inside Zed, row 0 is the go-up entry and row 1 is Gamma; deleting it must remove both
        // its page folder and its originals.
        reloading(activity, () -> row(activity, 0).findViewById(R.id.relative_layout).performClick());
        documentMenu(activity, 1, R.id.delete);
        reloading(activity, () -> click(latestDialog(), DialogInterface.BUTTON_POSITIVE));
        assertFalse(new File(scanner, "Folder_Zed/Gamma").exists());
        assertFalse(new File(scanner, ".original/Folder_Zed/Gamma").exists());
    }

    @Test
    public void drawerShowsProfileAndOpensSyncAndSettings() throws Exception {
        prefs.edit().putString("profileName", "Ann Lee").putString("profileEmailAddress", "ann@example.com").commit();
        // The profile name and e-mail come from preferences; the photo is stored beforehand and
        // shows up later, so its width is awaited below.
        ResourcesFlusher.storeProfilePhoto(app, Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        MainActivity activity = launch();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals("Ann Lee", ((TextView) header.findViewById(R.id.user_name)).getText().toString());
        assertEquals("ann@example.com", ((TextView) header.findViewById(R.id.user_email)).getText().toString());
        ImageView photo = header.findViewById(R.id.user_profile_pic);
        waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 200);
        assertEquals(200, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // Both drawer items start activities for a result; sync uses request code 9787.
        nav.getMenu().performIdentifierAction(R.id.nav_sync, 0);
        ShadowActivity.IntentForResult sync = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DriveSyncActivity.class.getName(), sync.intent.getComponent().getClassName());
        assertEquals(9787, sync.requestCode);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static boolean isLightTheme(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
        // Reads the appcompat isLightTheme attribute from the activity's theme; nonzero means a
        // light theme.
        return value.data != 0;
    }

    @Test
    public void settingsChangeThemeAndLanguageOfTheScreens() throws Exception {
        assertTrue(isLightTheme(launch()));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        ListPreference theme = fragment.findPreference("prefTheme");
        // callChangeListener runs the preference's change listener as a user choice would and must
        // accept dark; setValue then stores it.
        assertTrue(theme.callChangeListener("dark"));
        theme.setValue("dark");
        // The language is written straight to preferences; the next launch must pick up both the
        // dark theme and the French locale.
        prefs.edit().putString("language", "fr").commit();

        MainActivity activity = launch();
        assertFalse(isLightTheme(activity));
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void ratingPromptOnFourthLaunchAndItsButtons() throws Exception {
        // The rating prompt keeps its counters in the apprater preferences file, and the test
        // seeds launch_count directly.
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        rater.edit().putLong("launch_count", 2).commit();
        launch();
        // The latest dialog after the third launch is kept so the fourth launch can be shown to
        // open a new one.
        Dialog third = ShadowDialog.getLatestDialog();
        launch();
        AlertDialog prompt = latestDialog();
        assertNotEquals(third, prompt);
        click(prompt, DialogInterface.BUTTON_NEUTRAL);
        // The neutral button postpones the prompt, leaving launch_until_promt at 8.
        assertEquals(8, rater.getLong("launch_until_promt", 0));

        // From a count of 7 the next launch prompts again; the positive button sets dontshowagain
        // and opens, via ACTION_VIEW, an address ending in this package name.
        rater.edit().putLong("launch_count", 7).commit();
        MainActivity activity = launch();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(rater.getBoolean("dontshowagain", false));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().endsWith(app.getPackageName()));

        // clear() drops dontshowagain and launch_until_promt, so the next launch prompts again;
        // the negative button also sets dontshowagain.
        rater.edit().clear().putLong("launch_count", 3).commit();
        launch();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(rater.getBoolean("dontshowagain", false));
    }

    @Test
    public void deniedPermissionsExplainAndAskAgainOrCloseWhenDeniedForever() throws Exception {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        activity.performAction(activity.findViewById(R.id.gallery));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The gallery action asks for permissions with request code 11111.
        assertEquals(11111, request.requestCode);
        // Only the permission request starts; the scan waits for both permissions
        shadow.getNextStartedActivity();
        // The first call takes the intent the permission request recorded; a second call must find
        // nothing.
        assertNull(shadow.getNextStartedActivity());

        String[] camera = {Manifest.permission.CAMERA};
        // With a rationale allowed, confirming the explanation asks again, so a new request is
        // recorded and the activity stays.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(11111, camera, new int[]{PackageManager.PERMISSION_DENIED});
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotEquals(request, shadow.getLastRequestedPermission());
        assertFalse(activity.isFinishing());

        // Without a rationale, the same denial counts as permanent and confirming the dialog
        // finishes the activity.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(11111, camera, new int[]{PackageManager.PERMISSION_DENIED});
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scannedPageIsSavedUnderTheGivenNameWithItsOriginal() throws Exception {
        // Both scan outputs lie in the temp originals folder; the processed one must be moved,
        // since it is gone after saving.
        File temp = new File(FileUtils.getTempOriginalsDir());
        File processed = touch(temp, "processed.jpg");
        File original = touch(temp, "original.jpg");
        new File(scanner, "Taken").mkdirs();
        MainActivity activity = launch();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.performAction(activity.findViewById(R.id.camera));
        // selectContent 4 starts the camera scan; its result is handed back directly with request
        // code 99.
        assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra("selectContent", 0));
        Intent data = new Intent()
                .putExtra("scannedResult", Uri.fromFile(processed))
                .putExtra("scannedResultOriginalBitMap", Uri.fromFile(original));
        activity.onActivityResult(99, Activity.RESULT_OK, data);
        AlertDialog dialog = latestDialog();
        // The name dialog opens with a suggested, non-empty name.
        assertFalse(input(dialog).getText().toString().isEmpty());

        // Refused in turn: an empty name, a name with ?, and Taken, which already exists as a
        // document; the dialog stays open throughout.
        enterAndConfirm(dialog, "");
        assertEquals(app.getString(R.string.provide_some_name), ShadowToast.getTextOfLatestToast());
        enterAndConfirm(dialog, "a?b");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.toast_error_fail_folder_create_illegal_chars)));
        enterAndConfirm(dialog, "Taken");
        assertEquals(app.getString(R.string.dialog_button_document_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        reloading(activity, () -> enterAndConfirm(dialog, "Receipt"));
        File[] pages = new File(scanner, "Receipt").listFiles();
        assertNotNull(pages);
        assertEquals(1, pages.length);
        // The page gets a name of digits plus .jpg, and its original is stored under the same name
        // in .original/Receipt.
        assertTrue(pages[0].getName().matches("\\d+\\.jpg"));
        assertEquals("processed.jpg", new String(java.nio.file.Files.readAllBytes(pages[0].toPath())));
        assertEquals("original.jpg", new String(java.nio.file.Files.readAllBytes(new File(scanner, ".original/Receipt/" + pages[0].getName()).toPath())));
        assertFalse(processed.exists());
        assertTrue(names(activity).contains("Receipt"));
    }
}
