/*
 * Checks the camera screen on Robolectric's fake camera and surface. PreviewSizeLockingCamera
 * makes the fake refuse a preview-size change while the preview is running, so the code under test
 * must stop the preview before resizing it. setUp loads OpenCV, resets storage, grants permissions
 * and registers one back camera. startCamera launches ScanActivity in camera mode and fires the
 * surface callbacks by hand. These callbacks are what make the fragment set up its camera. The
 * tests then feed synthetic JPEG and NV21 frames made with OpenCV, and check the saved files, the
 * HUD outline, capture-mode swipes, the flash and the resolution settings.
 */
package com.cyvolix.documentscanner.scan_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.TestSupport;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.scan_activity.fragments.CameraScanFragment;
import com.cyvolix.documentscanner.scan_activity.fragments.CameraSettingsFragment;
import com.cyvolix.documentscanner.scan_activity.fragments.ScanPreviewFragment;
import com.cyvolix.documentscanner.scan_activity.models.DocumentType;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The camera screen (ScanActivity, selectContent 4) on Robolectric's camera: its default picture
 * sizes are 320x240, 640x480, 800x600 and preview sizes 320x240, 640x480. The screen is 360x640 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = CameraScanTest.PreviewSizeLockingCamera.class)
public class CameraScanTest {
    /** Android's camera refuses a new preview size while its preview runs. */
    @Implements(Camera.class)
    public static class PreviewSizeLockingCamera extends ShadowCamera {
        /**
         * Holds the last preview size that was applied, and stays null until the first
         * setParameters call.
         */
        private String previewSize;

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters params) {
            String size = params.get("preview-size");
            // Passing the same size while previewing is allowed; the call fails only when a
            // running preview is given a different size.
            if (isPreviewing() && previewSize != null && !previewSize.equals(size)) {
                throw new RuntimeException("setParameters failed");
            }
            previewSize = size;
            super.setParameters(params);
        }
    }

    // A light yellow sheet on a dark blue table, corners TL, TR, BR, BL
    private static final Point[] SHEET = {new Point(150, 100), new Point(650, 130), new Point(620, 500), new Point(170, 480)};

    private Application app;
    private ScanActivity activity;
    private CameraScanFragment fragment;

    @Before
    public void setUp() throws Exception {
        // initDebug loads OpenCV's native library so the Mat, Imgproc and Imgcodecs calls in the
        // tests can run.
        OpenCVLoader.initDebug();
        TestSupport.resetStorage();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing, so there is one camera for the fragment to
        // open.
        ShadowCamera.addCameraInfo(0, info);
    }

    // Opens the camera screen as the home FAB does and lets the surface come up
    private void startCamera(boolean settingsShown) {
        // commit writes synchronously, so the fragment sees the flag when it is created. With
        // false, the settings panel opens on start, as the resolution test shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("areCameraSettingShown", settingsShown).commit();
        Intent intent = new Intent(app, ScanActivity.class).putExtra("selectContent", 4)
                .putExtra("currentPathCameraBurstMode", FileUtils.getScannerDir())
                .putExtra("newDocCameraBurstModeBool", true);
        // The fragment is read from fragment_content, where the activity placed the camera
        // fragment for selectContent 4.
        activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        fragment = (CameraScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        createSurface();
    }

    private void createSurface() {
        // The fake holder only records callbacks, so the test calls surfaceCreated on each of them
        // itself. It then reports a 360x640 surface to match the configured screen.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(fragment.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 360, 640);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraOpensOnceItsPermissionIsGranted() {
        // Permission is denied before the screen starts, so the fragment has to request it instead
        // of opening the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        startCamera(true);
        assertNull(fragment.camera);
        // Without a camera the flash stays off
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The device now claims to have a flash, so the flash stays off only because there is no
        // camera.
        fragment.fragmentView.findViewById(R.id.flashModeButton).performClick();
        assertFalse(fragment.flashOn);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is delivered by hand with the recorded request code. The surface
        // is then created again so the fragment, now allowed, opens the camera.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        createSurface();
        assertNotNull(fragment.camera);
    }

    private static byte[] sheetJpeg() {
        // The Mat has 600 rows and 800 columns, giving a landscape 800x600 image. Its scalars are
        // in OpenCV's BGR order.
        Mat image = new Mat(600, 800, CvType.CV_8UC3, new Scalar(90, 30, 20));
        Imgproc.fillConvexPoly(image, new MatOfPoint(SHEET), new Scalar(150, 220, 240));
        MatOfByte jpeg = new MatOfByte();
        Imgcodecs.imencode(".jpg", image, jpeg);
        return jpeg.toArray();
    }

    @Test
    public void singleShotSavesTurnedOriginalAndOpensCrop() {
        startCamera(true);
        fragment.fragmentView.findViewById(R.id.scanDocButton).performClick();
        assertTrue(shadowOf(fragment.camera).hasRequestedAutoFocus());

        // Calling onPictureTaken directly stands in for the camera delivering the JPEG after
        // autofocus.
        fragment.onPictureTaken(sheetJpeg(), fragment.camera);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(shown instanceof ScanPreviewFragment);
        // The crop screen covers the camera's controls and takes the touches meant for them
        assertEquals(PixelFormat.OPAQUE, shown.getView().getBackground().getOpacity());
        assertTrue(shown.getView().isClickable());
        File temp = new File(((Uri) shown.getArguments().getParcelable("selectedBitmap")).getPath());
        assertEquals(new File(DocumentType.TEMP_ORIGINAL.directoryPath), temp.getParentFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(temp.getPath(), bounds);
        // Turned to portrait
        assertEquals(600, bounds.outWidth);
        assertEquals(800, bounds.outHeight);
        assertFalse(fragment.processing);
        assertTrue(fragment.scanReady);
    }

    @Test
    public void batchModeSavesCroppedGreyPagesIntoDatedDocument() throws Exception {
        // The scan mode is stored before startCamera, so the fragment reads it when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scanMode", "3").commit();
        startCamera(true);
        fragment.fragmentView.findViewById(R.id.batch_mode).performClick();

        fragment.onPictureTaken(sheetJpeg(), fragment.camera);
        // Batch processing runs off the main thread and shows a "progress" fragment. waitFor polls
        // until both the processing flag and that fragment are gone.
        TestSupport.waitFor(() -> !fragment.processing
                && activity.getSupportFragmentManager().findFragmentByTag("progress") == null);

        // Batch pages go into a folder named by the fragment's creationDate under the processed
        // directory, with the original copies in a matching folder.
        File[] pages = new File(DocumentType.PROCESSED.directoryPath, fragment.creationDate).listFiles();
        assertEquals(1, pages.length);
        assertTrue(pages[0].getName().matches("Page-\\d+\\.jpg"));
        Bitmap page = BitmapFactory.decodeFile(pages[0].getPath());
        // The sheet alone (about 500x380), turned to portrait
        assertEquals(380, page.getWidth(), 15);
        assertEquals(500, page.getHeight(), 15);
        int middle = page.getPixel(page.getWidth() / 2, page.getHeight() / 2);
        // Channels within 2 of each other show the yellow sheet was saved in grey.
        assertEquals(Color.red(middle), Color.green(middle), 2);
        assertEquals(Color.green(middle), Color.blue(middle), 2);
        File original = new File(DocumentType.ORIGINAL.directoryPath, fragment.creationDate + "/" + pages[0].getName());
        // The original is kept uncropped but turned, so it is 600 wide, the short side of the
        // 800x600 shot.
        assertEquals(600, BitmapFactory.decodeFile(original.getPath()).getWidth());

        fragment.fragmentView.findViewById(R.id.batchModeDoneButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * A swipe is a down, a move to the midpoint and an up along y 300, 40 ms apart in total.
     */
    private void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void previewFramesOutlineTheSheetAndModesSwitch() throws Exception {
        startCamera(true);
        // 640x480 NV21 frame: luminance plane, then neutral chroma
        Mat luma = new Mat(480, 640, CvType.CV_8UC1, new Scalar(40));
        Point[] sheet = {new Point(120, 80), new Point(520, 100), new Point(540, 400), new Point(100, 380)};
        Imgproc.fillConvexPoly(luma, new MatOfPoint(sheet), new Scalar(220));
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // The single-channel 480x640 Mat fills exactly the first 307,200 bytes, the luminance
        // plane.
        luma.get(0, 0, nv21);
        java.util.Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);

        shadowOf(fragment.camera).invokePreviewCallback(nv21);
        // Frames are analysed on the fragment's worker looper. That looper is idled first, then
        // the main looper, so the found corners reach the HUD.
        shadowOf(fragment.workerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.processing);

        View hud = fragment.hudView;
        Canvas canvas = new Canvas(Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888));
        hud.draw(canvas);
        // The first path drawn on the canvas is the outline, and its points are the four corners
        // in SHEET order.
        List<ShadowPath.Point> drawn = ((ShadowLegacyPath) Shadow.extract(shadowOf(canvas).getDrawnPath(0))).getPoints();
        // The preview shows the frame turned to portrait: frame (x, y) is at (480 - y, x), scaled
        for (int i = 0; i < 4; i++) {
            // For corner (120, 80): x is (480 - 80) * width / 480, which is 400/480 of the HUD
            // width, and y is 120 * height / 640. Each is allowed 3% of the HUD size.
            assertEquals((480 - sheet[i].y) * hud.getWidth() / 480, drawn.get(i).getX(), hud.getWidth() * 0.03);
            assertEquals(sheet[i].x * hud.getHeight() / 640, drawn.get(i).getY(), hud.getHeight() * 0.03);
        }

        View done = fragment.fragmentView.findViewById(R.id.batchModeDoneButton);
        View root = fragment.fragmentView.findViewById(R.id.rootView);
        // A right-to-left swipe moves to mode 2, which shows the batch done button. A
        // left-to-right swipe goes back to mode 1 and hides it, and the id-card button selects
        // mode 0.
        swipe(root, 300, 50);
        assertEquals(2, fragment.captureMode);
        assertEquals(View.VISIBLE, done.getVisibility());
        swipe(root, 50, 300);
        assertEquals(1, fragment.captureMode);
        assertEquals(View.GONE, done.getVisibility());
        fragment.fragmentView.findViewById(R.id.idcard_mode).performClick();
        assertEquals(0, fragment.captureMode);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        fragment.fragmentView.findViewById(R.id.flashModeButton).performClick();
        // With a flash present, the flash button sets the torch mode on the open camera.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, fragment.camera.getParameters().getFlashMode());

        // Leaving the screen ends the frame worker
        fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
        // commitNow removes the fragment at once. join then waits up to five seconds for the
        // worker thread to end, so the next assertion does not race it.
        fragment.workerThread.join(5000);
        assertFalse(fragment.workerThread.isAlive());
    }

    private CharSequence[] offeredResolutions() {
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen lives in its own container, and the offered sizes are the entries of
        // its "camResolutions" list.
        CameraSettingsFragment settings = (CameraSettingsFragment) fragment.getParentFragmentManager().findFragmentById(R.id.container_settings);
        return ((ListPreference) settings.findPreference("camResolutions")).getEntries();
    }

    @Test
    public void settingsOfferSizesAboveTheScreenAndApplyTheChoice() {
        startCamera(false);
        Camera camera = fragment.camera;
        // Before any choice is made, the picture size is the fake camera's largest, 800x600.
        assertEquals(800, camera.getParameters().getPictureSize().width);
        View container = fragment.fragmentView.findViewById(R.id.settings_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The processing flag stays set while the settings panel is open, and closing the panel
        // clears it.
        assertTrue(fragment.processing);
        // Above 360x640 = 230,400 px
        assertArrayEquals(new CharSequence[]{"640x480", "800x600"}, offeredResolutions());

        // 640x480 is 307,200 px and 800x600 is 480,000 px, both above the screen's 230,400.
        // 320x240 has 76,800 px and is left out.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("camResolutions", "640x480").commit();
        Camera.Parameters params = camera.getParameters();
        // These supported lists give a preview size that matches the chosen 640x480 picture, and a
        // continuous-picture focus mode for the fragment to select on close.
        params.set("preview-size-values", "320x240,1280x720,640x480");
        params.set("focus-mode-values", "auto,continuous-picture");
        fragment.fragmentView.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(fragment.processing);
        Camera.Size picture = camera.getParameters().getPictureSize();
        Camera.Size preview = camera.getParameters().getPreviewSize();
        assertEquals("640x480", picture.width + "x" + picture.height);
        assertEquals("640x480", preview.width + "x" + preview.height);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());
        // The display orientation of 90 turns the landscape preview upright on the portrait
        // screen.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        // A size of another shape: the preview stops for its new size and starts again
        camera.getParameters().set("picture-size-values", "640x480,1280x720");
        // 1280x720 is 16:9 where 640x480 is 4:3, so the preview has to move to 1280x720. The
        // locking shadow would throw unless the preview was stopped first, and isPreviewing shows
        // it was started again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("camResolutions", "1280x720").commit();
        fragment.fragmentView.findViewById(R.id.close).performClick();
        assertEquals(720, camera.getParameters().getPreviewSize().height);
        assertTrue(shadowOf(camera).isPreviewing());

        // Nothing above the screen or 500x500: the largest alone
        camera.getParameters().set("picture-size-values", "320x240,400x300");
        // 400x300 is 120,000 px, below both the screen's 230,400 and 500x500's 250,000, so no size
        // qualifies and only the largest is offered.
        fragment.fragmentView.findViewById(R.id.settings).performClick();
        assertArrayEquals(new CharSequence[]{"400x300"}, offeredResolutions());
    }
}
