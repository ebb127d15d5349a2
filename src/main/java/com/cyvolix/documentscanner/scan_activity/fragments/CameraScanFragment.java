/*
 * Runs the document scanner's camera screen using the android.hardware.Camera API. onCreateView
 * checks the camera permission and calls initCamera, whose surface callback opens a camera,
 * applies settings and marks the screen ready once the surface exists. Each preview frame is
 * converted from NV21 to an RGBA Mat and posted to ImageProcessorHandler on a worker
 * HandlerThread, but only while the shared processing flag is false and focused is true. The scan
 * button autofocuses and takes a JPEG. In batch mode (index 2) onPictureTaken saves a processed
 * page and the original in background tasks; otherwise it saves a temporary original and asks
 * ScanActivity to preview it. captureMode, flashOn, scanReady and focused are shared by all these
 * paths.
 */
package com.cyvolix.documentscanner.scan_activity.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ResourcesFlusher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.helpers.MessagingUtility.ProgressDialogFragment;
import com.cyvolix.documentscanner.scan_activity.ScanActivity;
import com.cyvolix.documentscanner.scan_activity.helpers.ImageProcessorHandler;
import com.cyvolix.documentscanner.scan_activity.models.DocumentType;
import com.cyvolix.documentscanner.scan_activity.views.HUDCanvasView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Registered as the preview callback in restartPreview and as the JPEG callback in takePicture, so
 * frames and captured pictures both arrive at the overrides below.
 */
public class CameraScanFragment extends Fragment implements Camera.PictureCallback, Camera.PreviewCallback {

    static {
        // Loads the OpenCV native libraries once, when the class loads, before any Mat is built
        // here; a failure is only logged.
        if (!OpenCVLoader.initDebug()) {
            Log.d("ScanActivity", "Unable to load OpenCV");
        } else {
            Log.d("ScanActivity", "OpenCV loaded");
        }
    }

    /**
     * Captured once per fragment instance, so every page that saveImage writes with the
     * new-document flag lands in the same folder named after this string.
     */
    public final String creationDate = new Date().toLocaleString();
    /**
     * A button's position in this list is the captureMode value: R.id.idcard_mode gives 0,
     * R.id.normal_mode 1 and R.id.batch_mode 2; onModeClick and selectMode look it up with
     * indexOf.
     */
    public static final List<Integer> modeButtonIds = Arrays.asList(R.id.idcard_mode, R.id.normal_mode, R.id.batch_mode);
    public static final List<Integer> modeIndices = Arrays.asList(0, 1, 2);
    public View fragmentView;
    public SurfaceHolder surfaceHolder;
    public Camera camera;
    public SurfaceView surfaceView;
    public HUDCanvasView hudView;
    public ScanActivity scanActivity;
    public HandlerThread workerThread;
    public ImageProcessorHandler imageProcessorHandler;
    /**
     * Gate for onPreviewFrame: true until the first onResume, while settings are open and while a
     * picture is being handled.
     */
    public boolean processing = true;
    /**
     * When true, frames are still converted, but they are not posted, and processing is left true
     * after the conversion.
     */
    public boolean skipPreviewFrames = false;
    /**
     * Set by surfaceCreated and at the end of onPictureTaken, cleared by the scan button, so only
     * one capture runs at a time.
     */
    public boolean scanReady;
    public boolean flashOn = false;
    /**
     * Written by the autofocus-move callback; onPreviewFrame skips frames while the lens is
     * moving.
     */
    public boolean focused;
    // index into modeButtonIds; starts in normal mode
    public int captureMode = 1;

    /**
     * Lets the anonymous surface callback in initCamera restart the preview of its enclosing
     * instance.
     */
    public static void restartPreviewOf(CameraScanFragment fragment) {
        fragment.restartPreview();
    }

    /**
     * Both try blocks swallow exceptions, so a null camera or an unusable surface leaves the
     * preview off without any error reaching the caller.
     */
    public final void restartPreview() {
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignored
        }
        try {
            // The Camera API needs a display surface before startPreview; the frame callback is
            // registered again after every restart.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            camera.setPreviewCallback(this);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        scanActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Storage is requested through the activity with code 3, so the answer goes to the
        // activity, not to onRequestPermissionsResult in this fragment.
        if (ContextCompat.checkSelfPermission(scanActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(scanActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        }
        // The thread and the handler are each created only once and kept across pause and resume;
        // the handler runs on the thread's looper, so frame processing happens off the UI thread.
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker Thread");
            workerThread.start();
        }
        if (imageProcessorHandler == null) {
            imageProcessorHandler = new ImageProcessorHandler(workerThread.getLooper(), this, scanActivity);
        }
        // Frames are accepted only from here on, because processing is true from construction
        // until the first resume.
        processing = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the host activity's toolbar so the camera view fills the screen.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
        fragmentView = inflater.inflate(R.layout.fragment_scan_camera_scanactivity, null);
        captureMode = 1;
        scanActivity = (ScanActivity) getActivity();
        boolean permissionGranted = true;
        scanActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        scanActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        surfaceView = fragmentView.findViewById(R.id.surfaceView);

        // If the permission is missing, the camera is not opened here. onRequestPermissionsResult
        // opens it for request code 11 (asked through the fragment, so the answer comes back here).
        if (ContextCompat.checkSelfPermission(scanActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 11);
        }

        // initCamera dereferences surfaceView, so it is checked first.
        if (permissionGranted && surfaceView != null) {
            initCamera();
        }

        hudView = fragmentView.findViewById(R.id.hud);

        View flashOnButton = fragmentView.findViewById(R.id.flashModeButton);
        flashOnButton.setOnClickListener(v -> {
            ImageView view = fragmentView.findViewById(R.id.flashModeButton);
            boolean turnOn = !flashOn;
            // Without a flash unit or an open camera the toggle stays off, and the icon is tinted
            // with the "off" colour.
            if (camera != null && scanActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                Camera.Parameters flashParams = camera.getParameters();
                // Torch mode keeps the light on continuously, so both the preview and the capture
                // see it.
                flashParams.setFlashMode(
                        turnOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(flashParams);
                Log.d("ScanActivity", "flash: " + (turnOn ? "on" : "off"));
            } else {
                turnOn = false;
            }
            flashOn = turnOn;
            view.setColorFilter(flashOn ? Color.WHITE : 0xFFA0F0A0, PorterDuff.Mode.SRC_IN);
        });

        ImageButton clickButton = fragmentView.findViewById(R.id.scanDocButton);
        clickButton.setOnClickListener(v -> {
            // Cleared before autofocus so that repeated taps are ignored until onPictureTaken sets
            // it again.
            if (scanReady) {
                scanReady = false;
                // takePicture runs when autofocus completes, whatever the focus result was.
                camera.autoFocus(this::takePicture);
            }
        });

        RelativeLayout rl = fragmentView.findViewById(R.id.rootView);
        View.OnClickListener onClickListener = this::onModeClick;
        // All mode buttons share one listener; onModeClick works out the mode from the clicked
        // view's id.
        for (Integer modeButtonId : modeButtonIds) {
            fragmentView.findViewById(modeButtonId).setOnClickListener(onClickListener);
        }
        // Swipes on the root layout go to ModeSwipeListener, which receives this fragment.
        rl.setOnTouchListener(new ModeSwipeListener(this, scanActivity));

        return fragmentView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 11 is the camera request made in onCreateView; code 1 also opens the camera, but
        // without the surfaceView check.
        switch (requestCode) {
            case 11:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && surfaceView != null) {
                    initCamera();
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initCamera();
                }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The worker thread lives as long as the fragment; onResume creates it only once.
        if (workerThread != null) {
            // quit stops the looper and discards any messages still queued for
            // imageProcessorHandler.
            workerThread.quit();
        }
        super.onDestroy();
    }

    /**
     * Only registers a surface callback. The camera is opened in surfaceCreated, so it stays null
     * until the surface exists; surfaceView must be non-null.
     */
    public final void initCamera() {
        surfaceHolder = surfaceView.getHolder();
        SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    //Open the first rear facing camera, or else the last camera.
                    int camIndex = -1;
                    int numberOfCameras = Camera.getNumberOfCameras();
                    for (int i = 0; i < numberOfCameras; i++) {
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(i, cameraInfo);
                        // With zero cameras the loop never runs and camIndex stays -1.
                        camIndex = i;
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            break;
                        }
                    }

                    camera = Camera.open(camIndex);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return;
                }
                // The returned flag seeds focused, but focused is overwritten with true a few
                // lines below.
                focused = ResourcesFlusher.applyCameraSettings(scanActivity, camera, flashOn, captureMode);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(scanActivity);
                // The settings panel opens by itself only on the first camera start; the stored
                // flag suppresses it after that.
                if (!prefs.getBoolean("areCameraSettingShown", false)) {
                    showCameraSettings();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("areCameraSettingShown", true);
                    editor.apply();
                }
                // Bound only after a camera has opened, since showCameraSettings reads
                // camera.getParameters().
                fragmentView.findViewById(R.id.settings).setOnClickListener(CameraScanFragment.this::onSettingsClick);
                fragmentView.findViewById(R.id.close).setOnClickListener(CameraScanFragment.this::onCloseSettingsClick);

                try {
                    // The lambda's camera parameter shadows the field. focused is false while the
                    // lens moves; if registration throws, the failure is only logged and focused
                    // stays true.
                    camera.setAutoFocusMoveCallback((moving, camera) -> {
                        focused = !moving;
                        Log.d("ScanActivity", "focusMoving: " + focused);
                    });
                } catch (Exception e) {
                    Log.d("ScanActivity", "failed setting AutoFocusMoveCallback");
                }
                // Forced to true so that frames flow even if no focus-move event ever arrives.
                focused = true;
                scanReady = true;
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                // Any size or format change restarts the preview on the new surface.
                restartPreviewOf(CameraScanFragment.this);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The preview callback is cleared before release, and the field is set to null so
                // that the flash toggle skips the camera until surfaceCreated opens a new one.
                if (camera != null) {
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                }
            }
        };
        surfaceHolder.addCallback(callback);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * Pauses frame handling, shows the settings container and fills CameraSettingsFragment's
     * resolution list from the camera's supported picture sizes; it needs an open camera.
     */
    public final void showCameraSettings() {
        processing = true;
        fragmentView.findViewById(R.id.settings_container).setVisibility(View.VISIBLE);
        final Fragment newFragment = new CameraSettingsFragment();
        final Bundle bundle = new Bundle();
        final Camera.Parameters params = camera.getParameters();
        final int kFinestResolutionForScreenPixelCount = ResourcesFlusher.screenPixelCount(scanActivity);
        final int kPreferredResolutionMax = 500 * 500;
        int maxPixelCount = 0;
        List<String> bestResolutions = new ArrayList<>();
        List<String> betterResolutions = new ArrayList<>();
        Camera.Size largestResolution = null;
        // Example, if screenPixelCount returns 2,073,600: sizes 4000x3000, 1920x1080 and 640x480
        // give best [4000x3000], because equal counts fail the strict test. All three go into
        // better, since 307,200 exceeds 250,000, and best is the list used.
        for (Camera.Size resolution : params.getSupportedPictureSizes()) {
            int pixelCount = (resolution.width * resolution.height);
            if (pixelCount > maxPixelCount) {
                maxPixelCount = pixelCount;
                largestResolution = resolution;
            }

            if (pixelCount > kFinestResolutionForScreenPixelCount) {
                bestResolutions.add(resolution.width + "x" + resolution.height);
            }
            if (pixelCount > kPreferredResolutionMax) {
                betterResolutions.add(resolution.width + "x" + resolution.height);
            }
        }

        List<String> resolutions;
        // Fallback order: sizes above the screen count, else sizes above 500x500, else only the
        // largest size; with no supported sizes the list is empty.
        if (largestResolution == null) {
            resolutions = Collections.emptyList();
        } else if (bestResolutions.size() == 0) {
            if (betterResolutions.size() == 0)
                resolutions = Collections.singletonList(largestResolution.width + "x" + largestResolution.height);
            else
                resolutions = betterResolutions;
        } else {
            resolutions = bestResolutions;
        }
        Log.e("Prefs", "Resolution Preferences : " + Arrays.toString(resolutions.toArray(new CharSequence[0])));
        bundle.putCharSequenceArray("cameraResolutions", resolutions.toArray(new CharSequence[0]));
        newFragment.setArguments(bundle);

        // replace swaps out any settings fragment shown earlier in container_settings.
        getParentFragmentManager().beginTransaction().replace(R.id.container_settings, newFragment).commit();
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // The preview size is read on every frame, so a size change made through the settings is
        // picked up without re-registering.
        Camera.Parameters cameraParams = camera.getParameters();
        Camera.Size pictureSize = cameraParams.getPreviewSize();
        Log.d("ScanActivity", "onPreviewFrame - received image " + pictureSize.width + "x" + pictureSize.height + " focused: " + focused + " imageprocessor: " + (processing ? "busy" : "available"));

        if (focused && !processing) {
            processing = true;
            // NV21 holds a full-size Y plane followed by interleaved V/U samples at quarter size,
            // so the buffer needs height*1.5 rows: 640x480 gives a 640x720 single-channel Mat of
            // 460,800 bytes.
            Mat yuv = new Mat(new Size(pictureSize.width, pictureSize.height * 1.5), CvType.CV_8UC1);
            yuv.put(0, 0, bytes);
            Mat mat = new Mat(new Size(pictureSize.width, pictureSize.height), CvType.CV_8UC4);
            // Converts to 4-channel RGBA at preview size. yuv is released right away, while mat is
            // passed on in msg.obj and not released here.
            Imgproc.cvtColor(yuv, mat, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            yuv.release();

            if (!skipPreviewFrames) {
                Message msg = imageProcessorHandler.obtainMessage();
                msg.obj = mat;
                imageProcessorHandler.sendMessage(msg);
            }
        }
    }

    public void onSettingsClick(View view) {
        showCameraSettings();
    }

    public void redrawHud() {
        hudView.invalidate();
    }

    public void onCloseSettingsClick(View view) {
        fragmentView.findViewById(R.id.settings_container).setVisibility(View.GONE);
        // Settings are applied before restartPreview so that the restarted preview uses them;
        // clearing processing lets frames flow again.
        ResourcesFlusher.applyCameraSettings(scanActivity, camera, flashOn, captureMode);
        Toast.makeText(scanActivity, "Some Prefernces might not change until restarted", Toast.LENGTH_LONG).show();
        processing = false;
        restartPreview();
    }

    /**
     * Static twin of onModeClick that acts on the given fragment's views and captureMode.
     */
    public static void selectMode(CameraScanFragment fragment, View view) {
        for (Integer modeButtonId : modeButtonIds) {
            TextView modeButton = fragment.fragmentView.findViewById(modeButtonId);
            modeButton.setBackgroundColor(fragment.getResources().getColor(R.color.transparent));
            modeButton.setTextColor(fragment.getResources().getColor(R.color.white));
        }

        // A view whose id is not in modeButtonIds yields -1.
        fragment.captureMode = modeButtonIds.indexOf(view.getId());

        ImageView mDoneBtn = fragment.fragmentView.findViewById(R.id.batchModeDoneButton);
        // The Done button is hidden for every mode and shown only for batch mode (2); its listener
        // is rebound on each call.
        fragment.fragmentView.findViewById(R.id.batchModeDoneButton).setVisibility(View.GONE);
        mDoneBtn.setOnClickListener(fragment::finishBatchMode);

        if (fragment.captureMode == 2) {
            mDoneBtn.setVisibility(View.VISIBLE);
        }

        ((TextView) view).setTextColor(fragment.getResources().getColor(R.color.camera_mode_select));
        view.setBackground(ContextCompat.getDrawable(fragment.requireActivity(), R.drawable.custom_text_style));
    }

    /**
     * Resets every mode button to white on transparent, stores the clicked index in captureMode,
     * then highlights the clicked view, which must be a TextView.
     */
    public final void onModeClick(View view) {
        for (Integer modeButtonId : modeButtonIds) {
            TextView modeButton = fragmentView.findViewById(modeButtonId);
            modeButton.setBackgroundColor(getResources().getColor(R.color.transparent));
            modeButton.setTextColor(getResources().getColor(R.color.white));
        }

        // A view whose id is not in modeButtonIds yields -1.
        captureMode = modeButtonIds.indexOf(view.getId());

        ImageView mDoneBtn = fragmentView.findViewById(R.id.batchModeDoneButton);
        fragmentView.findViewById(R.id.batchModeDoneButton).setVisibility(View.GONE);
        mDoneBtn.setOnClickListener(this::finishBatchMode);

        if (captureMode == 2) {
            mDoneBtn.setVisibility(View.VISIBLE);
        }

        ((TextView) view).setTextColor(getResources().getColor(R.color.camera_mode_select));
        view.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.custom_text_style));
    }

    /**
     * Ends a batch by finishing ScanActivity with RESULT_OK and no data; the pages were already
     * saved one by one in onPictureTaken.
     */
    public void finishBatchMode(View v) {
        requireActivity().setResult(Activity.RESULT_OK, null);
        System.gc();
        scanActivity.finish();
    }

    /**
     * Autofocus callback that ignores the success flag; only the JPEG callback (this) is passed,
     * with no shutter callback and no raw callback.
     */
    public void takePicture(boolean success, Camera camera) {
        camera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        // Blocks preview frames while the capture is being saved.
        processing = true;
        AudioManager audioManager = (AudioManager) scanActivity.getSystemService(Context.AUDIO_SERVICE);
        // The shutter sound plays only when the notification volume is above zero, and a missing
        // AudioManager counts as zero; each player releases itself when playback completes.
        int volume = ((audioManager != null) ? audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) : 0);
        if (volume != 0) {
            MediaPlayer shutterSound = MediaPlayer.create(scanActivity, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            if (shutterSound != null) {
                shutterSound.setOnCompletionListener(MediaPlayer::release);
                shutterSound.start();
            }
        }
        if (captureMode == 2) {
            //BATCH MODE
            long date = new Date().getTime();
            final Camera.Size pictureSize = camera.getParameters().getPictureSize();
            // One row: imdecode takes the JPEG bytes only as a vector
            Mat rawImage = new Mat(new Size(pictureSize.width * pictureSize.height, 1), CvType.CV_8UC1);
            // put copies the JPEG bytes from column 0 of a row sized from the picture: a 4000x3000
            // picture gives a 12,000,000-byte row.
            rawImage.put(0, 0, bytes);

            // A one-slot array, so that the lambda can store the resulting path.
            final String[] processedFilePath = new String[1];
            // AsyncTask.execute(Runnable) uses the serial executor, so this processed-page task
            // runs before the original-page task below; processing is cleared only when this task
            // ends.
            AsyncTask.execute(() -> {
                Mat decoded = Imgcodecs.imdecode(rawImage, Imgcodecs.IMREAD_UNCHANGED);
                try {
                    Mat scannedImg;
                    // Corners come from the largest quadrilateral among the contours, keyed 0 to 3
                    // and passed in that order to warpToRectangle. If any step throws, the
                    // unwarped decoded image is saved instead.
                    Map<Integer, PointF> pointFMap = ResourcesFlusher.cornersByPosition(ResourcesFlusher.largestQuadrilateral(ResourcesFlusher.findContours(decoded)));
                    scannedImg = ResourcesFlusher.warpToRectangle(decoded, pointFMap.get(0).x, pointFMap.get(0).y, pointFMap.get(1).x, pointFMap.get(1).y, pointFMap.get(2).x, pointFMap.get(2).y,
                            pointFMap.get(3).x, pointFMap.get(3).y);

                    // scanMode picks the filter: "-2" and "1" give black and white, "2" colour
                    // enhancement and "3" grayscale. Any other value, including the default "-02",
                    // leaves the warped image unchanged.
                    String mode = PreferenceManager.getDefaultSharedPreferences(scanActivity).getString("scanMode", "-02");
                    switch (mode) {
                        case "-2":
                        case "1":
                            ResourcesFlusher.blackAndWhite(scannedImg);
                            break;
                        case "2":
                            ResourcesFlusher.enhanceColor(scannedImg);
                            break;
                        case "3":
                            Imgproc.cvtColor(scannedImg, scannedImg, Imgproc.COLOR_RGBA2GRAY);
                            break;
                        default:
                            break;
                    }
                    // The processed and original files share the same date, so both are named
                    // Page-<millis>.jpg under their own type directories.
                    processedFilePath[0] = saveImage(scannedImg, DocumentType.PROCESSED, date);
                } catch (Exception e) {
                    e.printStackTrace();
                    processedFilePath[0] = saveImage(decoded, DocumentType.PROCESSED, date);
                }
                Log.e("ScanActivity", "zzzz Processed File Path :" + processedFilePath[0]);
                processing = false;
            });

            // The dialog covers only the original save and is dismissed once that file is written.
            ProgressDialogFragment mSavingImgDialog = ResourcesFlusher.showProgressDialog(scanActivity, scanActivity.getString(R.string.saving_picture));
            AsyncTask.execute(() -> {
                String originalFilePath = saveImage(Imgcodecs.imdecode(rawImage, Imgcodecs.IMREAD_UNCHANGED), DocumentType.ORIGINAL, date);
                Log.e("ScanActivity", "zzzz Original File Path :" + originalFilePath);
                mSavingImgDialog.dismiss();
            });
        } else {
            // Normal and ID-card modes decode and save inside this callback, then hand the file to
            // ScanActivity for preview.
            Camera.Size size = camera.getParameters().getPictureSize();
            DialogFragment savingDialog = ResourcesFlusher.showProgressDialog(scanActivity, "Saving Image...");
            try {
                Mat mat = new Mat(new Size(size.width * size.height, 1), CvType.CV_8UC1);
                mat.put(0, 0, bytes);
                Mat raw = Imgcodecs.imdecode(mat, Imgcodecs.IMREAD_UNCHANGED);
                String temp_filename = (new Date()).getTime() + ".jpg";
                FileUtils.saveMat(raw, temp_filename, DocumentType.TEMP_ORIGINAL);
                // Whether the file exists on disk decides between showing the preview and showing
                // the error toast.
                if (new File(DocumentType.TEMP_ORIGINAL.directoryPath, temp_filename).exists()) {
                    Uri scanUri = Uri.fromFile(new File(DocumentType.TEMP_ORIGINAL.directoryPath, temp_filename));
                    scanActivity.runOnUiThread(() -> scanActivity.showScanPreview(scanUri));
                    savingDialog.dismiss();
                } else {
                    scanActivity.runOnUiThread(() ->
                            Toast.makeText(scanActivity, R.string.unable_to_save_img, Toast.LENGTH_LONG).show());
                    savingDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                scanActivity.runOnUiThread(() ->
                        Toast.makeText(scanActivity, R.string.unable_to_save_img, Toast.LENGTH_LONG).show());
                savingDialog.dismiss();
            }
            // Cleared right after saving, whereas in batch mode the background task clears it.
            processing = false;
        }
        // takePicture stops the preview, so it is restarted in both modes; setting scanReady then
        // re-enables the scan button.
        restartPreview();
        scanReady = true;
    }


    /**
     * Returns an absolute path under type.directoryPath. Example: a burst path "<scannerDir>/Docs"
     * with the new-doc flag gives "Docs/<creationDate>/Page-<millis>.jpg". With neither argument
     * set, it gives "/Page-<millis>.jpg".
     */
    public final String saveImage(Mat toSaveMat, DocumentType type, long date) {
        // Arguments must have been set, or the lookups below throw.
        Bundle arguments = getArguments();
        String currentPathCameraBurstMode = arguments.getString("currentPathCameraBurstMode", "");

        // Strips the scanner directory prefix, first with a trailing slash and then bare; both
        // calls treat the directory path as a regular expression.
        if (!currentPathCameraBurstMode.isEmpty()) {
            currentPathCameraBurstMode = currentPathCameraBurstMode
                    .replaceAll(FileUtils.getScannerDir() + "/", "")
                    .replaceAll(FileUtils.getScannerDir(), "");
        }

        String newDocCameraBurstModeReturn = "";
        if (arguments.getBoolean("newDocCameraBurstModeBool", false)) {
            newDocCameraBurstModeReturn = creationDate;
        }

        String selectedDoc = currentPathCameraBurstMode;
        if (!currentPathCameraBurstMode.isEmpty()) {
            selectedDoc = selectedDoc + "/";
        }
        selectedDoc = selectedDoc + newDocCameraBurstModeReturn;
        String fileName = selectedDoc + ("/Page-" + date + ".jpg");
        Log.e("ScanActivity", "BatchMode FileName" + fileName);
        FileUtils.saveMat(toSaveMat, fileName, type);
        return new File(type.directoryPath, fileName).getAbsolutePath();
    }
}
