/*
 * Records camera video through a GL renderer while a separate looper thread records microphone
 * audio, then hands the finished takes to a share screen. The camera is opened on resume and
 * released on pause on the UI thread. CameraHandler receives a SurfaceTexture from the renderer,
 * connects it to the camera and starts preview, and each new frame then requests a render. A
 * record toggle flips mRecordingEnabled, queues the new state to the renderer on the GL thread,
 * and sends start or stop messages to RecordAudioHandler. Elapsed time builds up from
 * MSG_UPDATE_TIME ticks; at MAX_DURATION or on a finish click, a background task waits for the
 * shared static encoder to stop before starting the share screen.
 */
package com.bralalin.boom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.grafika.gles.Texture2dProgram;
import com.bralalin.util.BitmapUtils;
import com.bralalin.util.LocaleUtils;
import com.bralalin.util.TimeUtils;
import com.peltanix.dialog.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class CameraCaptureActivity extends Activity implements SurfaceTexture.OnFrameAvailableListener,
        AdapterView.OnItemSelectedListener {
    private static final String TAG = "camera";
    private static final boolean VERBOSE = false;
    /**
     * Requested preview size; the size actually used comes from CameraUtils.getPreferPreviewSize
     * and lands in mCameraPreviewWidth/Height.
     */
    private static final int DESIRED_CAMERA_WIDTH = 640, DESIRED_CAMERA_HEIGHT = 360;

    /**
     * Codes passed to mRenderer.changeFilterMode; toggleFilter uses only FILTER_NONE and
     * FILTER_PULL_EFFECT, while onItemSelected passes a spinner position straight through as one
     * of these codes.
     */
    static final int FILTER_NONE = 0;
    static final int FILTER_BLACK_WHITE = 1;
    static final int FILTER_BLUR = 2;
    static final int FILTER_SHARPEN = 3;
    static final int FILTER_EDGE_DETECT = 4;
    static final int FILTER_EMBOSS = 5;
    static final int FILTER_PULL_EFFECT = 6;

    private GLSurfaceView mGLView;
    private CameraSurfaceRenderer mRenderer;
    private Camera mCamera;
    private CameraHandler mCameraHandler;
    /**
     * UI-thread recording flag; the runnables queued to the GL thread read it when they run, not
     * when they are queued.
     */
    private boolean mRecordingEnabled;
    /**
     * Static, written by openCamera and read on the GL thread by the queued setCameraPreviewSize
     * runnables.
     */
    public static int mCameraPreviewWidth, mCameraPreviewHeight;

    /**
     * Used only as the audio encoding bit rate in RecordAudioHandler.
     */
    public static final int BIT_RATE = 2880000;
    /**
     * These extra keys are read from the incoming intent in setupTimeAndLocation and written again
     * onto the share intent.
     */
    public static final String EXTRA_TIME = MyApplication.packageName + ".time";
    public static final String EXTRA_DATE = MyApplication.packageName + ".date";
    public static final String EXTRA_LOCATION = MyApplication.packageName + ".location";

    RecordAudioThread recordAudioThread;
    TextView dateTextView;
    TextView locationTextView;
    public String videoDate;
    public String videoLocation;
    public long videoTimestamp;

    /**
     * Snapshot of info_layout, taken after layout in setupTimeAndLocation; public static, so it
     * can be read outside this activity.
     */
    public static Bitmap infoBitmap = null;
    /**
     * One encoder shared by every instance and passed to the renderer; its isRecording() is what
     * the waiting tasks poll.
     */
    public static TextureMovieEncoder sVideoEncoder = new TextureMovieEncoder();
    public static Texture2dProgram.ProgramType sProgramType =
            Texture2dProgram.ProgramType.TEXTURE_EXT;

    TextView timeTextView;
    ImageView recordIconImageView;
    ImageView filterTipsImageView;
    LoadingDialog loadingDialog;
    ProgressBar recordProgressBar;
    Runnable updateProgressRunnable;
    Runnable hideFilterTipsImageRunnable;
    /**
     * Limit in milliseconds; recordDuration counts recorded milliseconds, and lastUpdateTime of 0
     * means there has been no earlier tick.
     */
    public static final long MAX_DURATION = 15000L;
    long recordDuration = 0;
    long lastUpdateTime = 0;


    public static final int REQUEST_CODE_CHOOSE_VIDEO = 101;
    public static final int REQUEST_CODE_SET_TIME_AND_LOCATION = 201;
    public static final int REQUEST_CODE_SHARE = 301;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);
        String outputFileString = Environment.getExternalStorageDirectory() + "/jizha";
        File outputFile = new File(outputFileString, "camera-test.mp4");

        recordProgressBar = (ProgressBar) findViewById(R.id.record_pb);
        // Max is 14000, so the bar fills one second before the 15000 ms auto-finish in updateTime.
        recordProgressBar.setMax((int) (MAX_DURATION - 1000));
        updateProgressRunnable = new Runnable() {
            @Override
            public void run() {
                // The bar chases recordDuration at 30 units per 10 ms tick and may overshoot by up
                // to 29; e.g. progress 1990 against a duration of 2000 steps to 2020.
                if (recordProgressBar.getProgress() < recordDuration) {
                    recordProgressBar.setProgress(recordProgressBar.getProgress() + 30);
                }
                // Reposts itself with no exit condition; it stops only when clickToggleRecording
                // removes it.
                recordProgressBar.postDelayed(this, 10);
            }
        };
        filterTipsImageView = (ImageView) findViewById(R.id.filterTips_img);
        hideFilterTipsImageRunnable = new Runnable() {
            @Override
            public void run() {
                filterTipsImageView.setVisibility(View.GONE);
            }
        };

        // Define a handler that receives camera-control messages from other threads.  All calls
        // to Camera must be made on the same thread.  Note we create this before the renderer
        // thread, so we know the fully-constructed object will be visible.
        mCameraHandler = new CameraHandler(this);

        // The encoder is static, so it may still be recording from an earlier instance of this
        // activity.
        mRecordingEnabled = sVideoEncoder.isRecording();

        // Configure the GLSurfaceView.
        mGLView = (GLSurfaceView) findViewById(R.id.cameraPreview_surfaceView);
        Log.d(TAG, "onCreate complete: " + this);

        findViewById(R.id.switchCamera_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order matters: openCamera throws if mCamera is still set, so the camera is
                // released first. The renderer is told it is pausing before the GL view pauses,
                // and the new preview size is queued only after the view resumes.
                releaseCamera();
                mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.notifyPausing();
                    }
                });
                mGLView.onPause();
                updateControls();
                switchCamera();
                openCamera(DESIRED_CAMERA_WIDTH, DESIRED_CAMERA_HEIGHT);
                mGLView.onResume();
                mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.setCameraPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
                    }
                });
            }
        });
        timeTextView = (TextView) findViewById(R.id.time_tv);
        dateTextView = (TextView) findViewById(R.id.date_tv);
        locationTextView = (TextView) findViewById(R.id.location_tv);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/VCR_OSD_MONO.ttf");
        timeTextView.setTypeface(typeFace);
        dateTextView.setTypeface(typeFace);
        locationTextView.setTypeface(typeFace);
        // Fills the overlay from the launching intent; the share result later restores these same
        // values.
        setupTimeAndLocation(getIntent());
        recordIconImageView = (ImageView) findViewById(R.id.record_img);

        mGLView.setEGLContextClientVersion(2);     // select GLES 2.0
        mRenderer = new CameraSurfaceRenderer(mCameraHandler, sVideoEncoder, outputFile);

        mGLView.setRenderer(mRenderer);
        // Frames are drawn only when onFrameAvailable calls requestRender.
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // audio recorder thread
        recordAudioThread = new RecordAudioThread();
        // The thread's handler field is assigned only inside run(), so it stays null until the
        // looper thread has started.
        recordAudioThread.start();

        // When TimeUtils reports this key as already done, the swipe tip stays hidden.
        if (TimeUtils.thisVersionHasDoneThis("show-swipe-tips")) {
            findViewById(R.id.swipeTips_img).setVisibility(View.GONE);
        }
    }

    /**
     * A timestamp of -1 means no time was chosen. In that case the three labels stay cleared and
     * infoBitmap is left unchanged.
     */
    void setupTimeAndLocation(Intent data) {
        videoLocation = data.getStringExtra(EXTRA_LOCATION);
        videoTimestamp = data.getLongExtra(EXTRA_TIME, -1);
        videoDate = data.getStringExtra(EXTRA_DATE);


        timeTextView.setText("");
        dateTextView.setText("");
        locationTextView.setText("");

        if (videoTimestamp != -1) {
            ((ImageView) findViewById(R.id.toggleRecording_img)).setImageResource(R.drawable.start_record);
            // The time label shows the current clock, not videoTimestamp; the chosen timestamp is
            // only forwarded to the share screen.
            timeTextView.setText(LocaleUtils.getInstance().timestampToTime(System.currentTimeMillis()));
            dateTextView.setText(videoDate);
            locationTextView.setText(videoLocation);
            // Posted so the snapshot is taken after the new texts are laid out.
            timeTextView.post(new Runnable() {
                @Override
                public void run() {
                    infoBitmap = BitmapUtils.getViewCache(findViewById(R.id.info_layout));
                }
            });
        }
    }


    float touchDownX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // ACTION_DOWN 取得触摸位置的X坐标
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                break;
            //ACTION_UP与ACTION_CANCEL相同,当手指离开屏幕时判断触摸上一个位置与当前触摸位置,改变界面

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // Counts as a horizontal swipe when the finger moves more than 100 px and nothing
                // is recording; e.g. down at 300 and up at 150 gives 150, which toggles the
                // filter. A cancel is treated like a lift.
                if (!mRecordingEnabled && Math.abs(event.getX() - touchDownX) > 100) {
                    toggleFilter();
                }
                break;
        }
        super.onTouchEvent(event);

        // Returning true keeps the activity receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch anywhere hides both tips before the event is dispatched.
        findViewById(R.id.swipeTips_img).setVisibility(View.GONE);
        findViewById(R.id.addTimeTips_img).setVisibility(View.GONE);
        return super.dispatchTouchEvent(ev);
    }

    public void onGalleryClick(View v) {
        Intent intent = new Intent(this, LoadLocalVideoActivity.class);
        startActivity(intent);
    }

    public void toggleFlashLight(View v) {
        // Does nothing without an open camera; openCamera shows the button only when torch mode is
        // supported. A press switches between torch and off.
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();

            String mode = parameters.getFlashMode();

            if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            mCamera.setParameters(parameters);
        }
    }

    public void onAddTimeClick(View v) {
        findViewById(R.id.addTimeTips_img).setVisibility(View.GONE);
        Intent startIntent = new Intent(this, SetAddressAndTimeActivity.class);
        startActivityForResult(startIntent, REQUEST_CODE_SET_TIME_AND_LOCATION);
    }


    public void toggleFilter() {
        // Decided here, before the GL thread can change the type, so the tip names the mode set.
        // TEXTURE_EXT switches to FILTER_PULL_EFFECT, and anything else switches back to FILTER_NONE.
        final int newFilterMode = mRenderer.getFilterType() == Texture2dProgram.ProgramType.TEXTURE_EXT ?
                FILTER_PULL_EFFECT : FILTER_NONE;
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.changeFilterMode(newFilterMode);
            }
        });
        if (newFilterMode == FILTER_PULL_EFFECT) {
            filterTipsImageView.setImageResource(R.drawable.filter_mode_timetravel);
        } else {
            filterTipsImageView.setImageResource(R.drawable.filter_mode_normal);
        }
        filterTipsImageView.setVisibility(View.VISIBLE);
        // Removing the pending hide first means repeated swipes restart the one-second timer
        // instead of stacking hides.
        timeTextView.removeCallbacks(hideFilterTipsImageRunnable);
        timeTextView.postDelayed(hideFilterTipsImageRunnable, 1000);
    }

    /**
     * Runs on the UI thread for each MSG_UPDATE_TIME. Time is added only while recording and after
     * an earlier tick; e.g. ticks at 1000 and 1033 add 33. lastUpdateTime moves on even when not
     * recording, so paused gaps are never counted.
     */
    public void updateTime() {
        long now = System.currentTimeMillis();
        if (mRecordingEnabled && lastUpdateTime != 0) {
            recordDuration += (now - lastUpdateTime);
        }
        lastUpdateTime = now;
        // The finish button appears once more than 2000 ms are recorded.
        if (recordDuration > 2000) {
            findViewById(R.id.finish_btn).setVisibility(View.VISIBLE);
        }
        if (recordDuration >= MAX_DURATION) {
            // The isFinished guard in onFinishRecordClick stops later ticks at or past the limit
            // from finishing the take again.
            onFinishRecordClick(null);
        }

    }

    /**
     * Animation frames for the record icon; updateRecordIcon needs recordState between 0 and 2, or
     * the array lookup throws.
     */
    static final int[] REC_ANIM = new int[]{R.drawable.rec_anim0, R.drawable.rec_anim1, R.drawable.rec_anim2};

    public void updateRecordIcon(int recordState) {
        recordIconImageView.setImageResource(REC_ANIM[recordState]);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume -- acquiring camera");
        super.onResume();

        updateControls();
        // The camera has to be opened before the GL view resumes, so the queued size below carries
        // the new preview size.
        openCamera(DESIRED_CAMERA_WIDTH, DESIRED_CAMERA_HEIGHT);      // updates mCameraPreviewWidth/Height
        Log.d(TAG, "filter index:" + mRenderer.getFilterType());

        mGLView.onResume();
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setCameraPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
            }
        });
        Log.d(TAG, "onResume complete: " + this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause -- releasing camera");
        super.onPause();
        // Releases the camera first, then tells the renderer on the GL thread to clean up before
        // GLSurfaceView.onPause stops that thread.
        releaseCamera();
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Tell the renderer that it's about to be paused so it can clean up.
                mRenderer.notifyPausing();
            }
        });
        mGLView.onPause();
        Log.d(TAG, "onPause complete");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // After this, CameraHandler sees a null activity and drops its messages.
        mCameraHandler.invalidateHandler();
        // Both messages share one queue, so the recorder is stopped before the looper quits.
        recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_STOP_RECORD);
        recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_QUIT);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Spinner spinner = (Spinner) parent;
        // The spinner position is used directly as a FILTER_ code.
        final int filterNum = spinner.getSelectedItemPosition();

        Log.d(TAG, "onItemSelected: " + filterNum);
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.changeFilterMode(filterNum);
            }
        });
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    /**
     * Wanted camera facing; openCamera looks for a camera with this facing, and switchCamera
     * changes it.
     */
    int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * Adopts the facing of the first camera that differs from the current one; with one camera, or
     * all cameras facing the same way, the facing stays as it is.
     */
    void switchCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing != cameraFacing) {
                cameraFacing = cameraInfo.facing;
                break;
            }
        }

    }

    void showNoCameraDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        alert.setMessage(R.string.no_camera_tips);
        // Cannot be dismissed; the only button finishes the activity.
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CameraCaptureActivity.this.finish();
            }
        });
        alert.show();
    }

    /**
     * Opens a camera, and attempts to establish preview mode at the specified width and height.
     * <p>
     * Sets mCameraPreviewWidth and mCameraPreviewHeight to the actual width/height of the preview.
     */
    private void openCamera(int desiredWidth, int desiredHeight) {
        // Precondition: the camera must have been released, which releaseCamera does in onPause
        // and before a camera switch.
        if (mCamera != null) {
            throw new RuntimeException("camera already initialized");
        }

        Camera.CameraInfo info = new Camera.CameraInfo();

        // Try to find a camera with the currently selected facing.
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                mCamera = Camera.open(i);
                break;
            }
        }
        if (mCamera == null) {
            Log.d(TAG, "No front-facing camera found; opening default");
            // Camera.open() returns null when the device has no back-facing camera, which the next
            // check handles.
            mCamera = Camera.open();    // opens first back-facing camera
        }
        if (mCamera == null) {
            Log.d(TAG, "no camera");
            showNoCameraDialog();
            return;
        }

        Camera.Parameters parms = mCamera.getParameters();

        List<String> focusModes = parms.getSupportedFocusModes();
        // Continuous video focus is set only when the device lists it.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // getSupportedFlashModes can return null, hence the check before contains; the flash
        // button shows only when torch mode is available.
        if (parms.getSupportedFlashModes() != null &&
                parms.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            findViewById(R.id.flashLight_btn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.flashLight_btn).setVisibility(View.GONE);
        }

        Camera.Size size = CameraUtils.getPreferPreviewSize(desiredWidth, desiredHeight, parms.getSupportedPreviewSizes());

        parms.setPreviewSize(size.width, size.height);

        // Give the camera a hint that we're recording video.
        parms.setRecordingHint(true);


        // leave the frame rate set to default
        mCamera.setParameters(parms);
        // Rotates the preview by 90 degrees for display.
        mCamera.setDisplayOrientation(90);

        int[] fpsRange = new int[2];
        Camera.Size previewSize = parms.getPreviewSize();
        parms.getPreviewFpsRange(fpsRange);
        // Read back from the parameters after they are set; other threads read these static sizes.
        mCameraPreviewWidth = previewSize.width;
        mCameraPreviewHeight = previewSize.height;
    }

    /**
     * Stops camera preview, and releases the camera to the system.
     */
    private void releaseCamera() {
        // Null-safe, so it can run both on a switch and on a later pause.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            Log.d(TAG, "releaseCamera -- done");
        }
    }

    /**
     * Set on the first finish and cleared only by reset, so each take is finished once.
     */
    boolean isFinished = false;

    public void onFinishRecordClick(View v) {
        if (!isFinished) {
            isFinished = true;
            // Recording is stopped first so the encoder starts shutting down; CheckRecordTask then
            // waits for it.
            if (mRecordingEnabled) {
                clickToggleRecording(null);
            }
            loadingDialog = LoadingDialog.createLoadingDialog(this);
            loadingDialog.show();
            new CheckRecordTask().execute();
        }
    }

    /**
     * Clears the per-session counters, including the renderer's static videoCount, once the share
     * screen has been started.
     */
    void reset() {
        recordProgressBar.setProgress(0);
        recordDuration = 0;
        lastUpdateTime = 0;
        isFinished = false;
        CameraSurfaceRenderer.videoCount = 0;
        findViewById(R.id.finish_btn).setVisibility(View.GONE);
    }

    /**
     * onClick handler for "record" button.
     */
    public void clickToggleRecording(View unused) {
        // Flips first so both the queued runnable and updateControls see the new state.
        mRecordingEnabled = !mRecordingEnabled;
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // notify the renderer that we want to change the encoder's state
                mRenderer.changeRecordingState(mRecordingEnabled);
            }
        });
        updateControls();

        if (mRecordingEnabled) {
            // Starts the audio take and the progress animation, and hides the other controls while
            // recording.
            recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_START_RECORD);
            ((ImageView) findViewById(R.id.toggleRecording_img)).setImageResource(R.drawable.start_record_pressed);
            recordProgressBar.post(updateProgressRunnable);
            findViewById(R.id.operation_layout).setVisibility(View.GONE);
        } else {
            recordProgressBar.removeCallbacks(updateProgressRunnable);
            // Disables the record button until the encoder reports it has stopped.
            new ToggleRecordStateTask().execute();
            recordAudioThread.handler.sendEmptyMessage(RecordAudioHandler.MSG_STOP_RECORD);
            ((ImageView) findViewById(R.id.toggleRecording_img)).setImageResource(R.drawable.start_record);
            findViewById(R.id.operation_layout).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Updates the on-screen controls to reflect the current state of the app.
     */
    private void updateControls() {
        findViewById(R.id.toggleRecording_img).setBackgroundResource(mRecordingEnabled ? R.drawable.start_record_pressed : R.drawable.start_record);
    }


    /**
     * Connects the SurfaceTexture to the Camera preview output, and starts the preview.
     */
    private void handleSetSurfaceTexture(SurfaceTexture st) {
        // The listener is set before preview starts so the first frame already triggers a render;
        // this runs on the UI thread via CameraHandler.
        st.setOnFrameAvailableListener(this);
        try {
            mCamera.setPreviewTexture(st);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        mCamera.startPreview();
    }

    /**
     * Handles onFrameAvailable() callbacks from the SurfaceTexture.  We call requestRender()
     * on the GLSurfaceView, which will cause subsequent onDrawFrame() calls.
     */
    @Override   // SurfaceTexture.OnFrameAvailableListener; runs on arbitrary thread
    public void onFrameAvailable(SurfaceTexture st) {
        // requestRender can be called from any thread, so no handoff is needed here.
        mGLView.requestRender();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SET_TIME_AND_LOCATION) {
                setupTimeAndLocation(data);
            } else if (requestCode == REQUEST_CODE_SHARE) {
                // After sharing, the overlay returns to the launching intent's time and location,
                // and the add-time tip may show.
                setupTimeAndLocation(getIntent());
                if (!TimeUtils.thisVersionHasDoneThis("show-add-time-tips")) {
                    findViewById(R.id.addTimeTips_img).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Handles incoming messages.
     * <p>
     * Used to avoid memory leak.
     */
    static class CameraHandler extends Handler {
        /**
         * SET_SURFACE_TEXTURE carries a SurfaceTexture in obj, and UPDATE_RECORD_ICON carries an
         * Integer frame index from 0 to 2.
         */
        public static final int MSG_SET_SURFACE_TEXTURE = 0;
        public static final int MSG_UPDATE_TIME = 1;
        public static final int MSG_UPDATE_RECORD_ICON = 2;

        // Weak reference to the Activity; only access this from the UI thread.
        private WeakReference<CameraCaptureActivity> mWeakActivity;

        public CameraHandler(CameraCaptureActivity activity) {
            mWeakActivity = new WeakReference<>(activity);
        }

        public Activity getActivity() {
            return mWeakActivity.get();
        }

        /**
         * Drop the reference to the activity.  Useful as a paranoid measure to ensure that
         * attempts to access a stale Activity through a handler are caught.
         */
        public void invalidateHandler() {
            mWeakActivity.clear();
        }

        @Override  // runs on UI thread
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;

            CameraCaptureActivity activity = mWeakActivity.get();
            // A cleared or collected activity means the message is dropped with only a warning.
            if (activity == null) {
                Log.w(TAG, "CameraHandler.handleMessage: activity is null");
                return;
            }

            switch (what) {
                case MSG_SET_SURFACE_TEXTURE:
                    activity.handleSetSurfaceTexture((SurfaceTexture) inputMessage.obj);
                    break;
                case MSG_UPDATE_TIME:
                    activity.updateTime();
                    break;
                case MSG_UPDATE_RECORD_ICON:
                    activity.updateRecordIcon((Integer) inputMessage.obj);
                    break;
                default:
                    // Unknown codes fail loudly instead of being ignored.
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    /**
     * Keeps the record button disabled until the shared encoder reports it is not recording, so a
     * new take cannot start too early.
     */
    class ToggleRecordStateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            findViewById(R.id.toggleRecording_img).setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Busy-polls the encoder flag on the background thread.
            while (sVideoEncoder.isRecording()) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            findViewById(R.id.toggleRecording_img).setEnabled(true);
        }
    }

    /**
     * Waits in the background for the encoder to stop, then opens the Chinese or default share
     * screen on the UI thread.
     */
    class CheckRecordTask extends AsyncTask<Void, Integer, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "start checking...");
            long s = System.currentTimeMillis();

            while (sVideoEncoder.isRecording()) {
            }
            Log.d(TAG, "cost:" + (System.currentTimeMillis() - s));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingDialog.dismiss();
            Intent intent = new Intent(CameraCaptureActivity.this,
                    LocaleUtils.getInstance().isChinese() ? ZHShareActivity.class : ShareActivity.class);
            // videoCount and recordDuration are put into the intent before reset() clears them.
            intent.putExtra(BaseShareActivity.EXTRA_VIDEO_COUNT, CameraSurfaceRenderer.videoCount);
            intent.putExtra(EXTRA_TIME, videoTimestamp);
            intent.putExtra(EXTRA_DATE, videoDate);
            intent.putExtra(EXTRA_LOCATION, videoLocation);
            intent.putExtra(BaseShareActivity.EXTRA_VIDEO_DURATION, recordDuration);
            startActivityForResult(intent, REQUEST_CODE_SHARE);
            reset();
        }
    }

    /**
     * Owns a looper thread so every MediaRecorder call runs on that one thread in message order.
     */
    class RecordAudioThread extends Thread {
        public RecordAudioHandler handler;

        @Override
        public void run() {
            // Looper.prepare must come before the handler is created, because a Handler built with
            // no arguments binds to the current thread's looper.
            Looper.prepare();
            handler = new RecordAudioHandler();
            // this method will start message loop
            Looper.loop();
        }
    }

    /**
     * Runs on RecordAudioThread; audioRecorder is used only there and is null when no take is
     * recording.
     */
    static class RecordAudioHandler extends Handler {
        public static final int MSG_START_RECORD = 1;
        public static final int MSG_STOP_RECORD = 2;
        public static final int MSG_QUIT = 3;
        MediaRecorder audioRecorder;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_RECORD:
                    startAudioRecord();
                    break;
                case MSG_STOP_RECORD:
                    stopAudioRecord();
                    break;
                case MSG_QUIT:
                    // Ends the loop, so RecordAudioThread's run() returns.
                    Looper.myLooper().quit();
                    break;
            }
        }

        /**
         * Each take writes to its own file named by CameraSurfaceRenderer.videoCount, e.g.
         * audio2.mp4 when the count is 2. MediaRecorder needs the source set before the format and
         * the format before the encoder, which is the order used here: mono AAC at 44100 Hz.
         */
        public void startAudioRecord() {
            audioRecorder = new MediaRecorder();
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            audioRecorder.setOutputFile(MyApplication.TMP_DIR.getAbsolutePath() + "/audio" + CameraSurfaceRenderer.videoCount + ".mp4");
            audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            audioRecorder.setAudioChannels(1);
            audioRecorder.setAudioEncodingBitRate(BIT_RATE);
            audioRecorder.setAudioSamplingRate(44100);
            try {
                audioRecorder.prepare();
                audioRecorder.start();
                Log.d(TAG, "audio start time:" + System.currentTimeMillis());
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                // Not recording: released now, so the stop message finds nothing to stop.
                audioRecorder.release();
                audioRecorder = null;
            }
        }

        /**
         * Null-safe, so duplicate stops and the stop sent from onDestroy do nothing once no take
         * is active.
         */
        public void stopAudioRecord() {
            if (audioRecorder != null) {
                try {
                    audioRecorder.stop();
                } catch (RuntimeException e) {
                    // Thrown when the take ends before any audio arrived: released all the same.
                    e.printStackTrace();
                }
                // Reset and release run even when stop threw, so the recorder is always freed.
                audioRecorder.reset();
                audioRecorder.release();
                audioRecorder = null;
            }
        }
    }

}
