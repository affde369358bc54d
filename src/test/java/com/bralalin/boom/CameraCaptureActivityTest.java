/*
 * Drives CameraCaptureActivity under Robolectric with a shadow camera, calling the renderer's GL
 * callbacks on the test thread instead of a GL thread. start() opens the screen with time, date
 * and place extras and sets up the surface. frame() draws once and runs what the draw posted to
 * the main looper, and toggleRecording pairs a click with the renderer event that the click
 * queues. The preview size, program type, video count and encoder are static, so setUp resets
 * them, and the fake clock only moves through idleFor. The tests cover preview size choice,
 * recording with its 2 s and 15 s marks, filter swipes, flash, the set and share screens and the
 * no-camera dialog.
 */
package com.bralalin.boom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.grafika.gles.Texture2dProgram.ProgramType;
import com.bralalin.util.LocaleUtils;
import com.peltanix.dialog.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import static com.bralalin.boom.CameraCaptureActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bralalin.boom.CameraCaptureActivity")
public class CameraCaptureActivityTest {
    /**
     * Both fields are set by start() and read by the helpers below.
     */
    CameraCaptureActivity activity;
    CameraSurfaceRenderer renderer;

    @Before
    public void setUp() {
        Host.useLocale(Locale.US);
        // videoCount and sProgramType are static, so takes or a filter from one test would
        // otherwise carry into the next.
        CameraSurfaceRenderer.videoCount = 0;
        sProgramType = ProgramType.TEXTURE_EXT;
        // Camera info added by backCamera in one test would otherwise still be registered in the
        // next.
        ShadowCamera.clearCameraInfo();
        ShadowChoreographer.setFrameDelay(Duration.ZERO);  // drawing must not move the clock that updateTime reads
    }

    /** A back camera 0 with these preview sizes and flash modes (ShadowCamera keeps them per id). */
    static void backCamera(String sizes, String flashModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The values are comma-separated lists, in the form the camera reports them; the activity
        // picks its preview size and shows flash support from them.
        parameters.set("preview-size-values", sizes);
        parameters.set("flash-mode-values", flashModes);
        camera.setParameters(parameters);
        // Released so that the activity can open camera 0 itself.
        camera.release();
    }

    /** Opens the camera screen as MainActivity.startCameraActivity does, and its GL surface. */
    void start() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraCaptureActivity.class)
                .putExtra(EXTRA_TIME, 1234L).putExtra(EXTRA_DATE, "SEP 1 1991")
                .putExtra(EXTRA_LOCATION, "Platform 9 3/4");
        activity = Robolectric.buildActivity(CameraCaptureActivity.class, intent).setup().get();
        // The renderer is private to the activity, so it is read by reflection; its GL callbacks
        // then get null GL objects, since no GL context exists here.
        renderer = ReflectionHelpers.getField(activity, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        // Hands the renderer the preview size the activity stored in its static fields when it
        // opened the camera.
        renderer.setCameraPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
        // The audio thread creates its handler on its own schedule, so the main looper is run
        // until that handler exists.
        Host.waitUntil(() -> activity.recordAudioThread.handler != null);
    }

    /** The GL thread's next frame, and the messages it sends to the main thread. */
    void frame() {
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the record control, then what its queued event does on the GL thread. */
    void toggleRecording(boolean on) {
        click(R.id.toggleRecording_img);
        // No GL thread runs the event that the click queued, so the test gives the renderer the
        // new state itself and then draws a frame so that its messages reach the main thread.
        renderer.changeRecordingState(on);
        frame();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    int imageOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void swipe(float toX) {
        // Down at x 300 and up at toX at the same instant; in the tests below a 50 px move (toX
        // 250) changes nothing, while 200 px either way changes the filter.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 500, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 500, 0));
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    IntentForResult shareStarted() throws InterruptedException {
        // A one-element array lets the lambda keep the intent it finds.
        IntentForResult[] next = new IntentForResult[1];
        // The share screen is started after work that other threads hand back to the main looper,
        // so it is polled for rather than read once.
        Host.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(ShareActivity.class.getName(), next[0].intent.getComponent().getClassName());
        assertEquals(REQUEST_CODE_SHARE, next[0].requestCode);
        return next[0];
    }

    @Test
    public void recordsATakeAndOpensTheShareScreen() throws Exception {
        backCamera("1280x720,720x480,352x288", "off,torch");
        start();
        assertEquals(720, mCameraPreviewWidth);
        assertEquals(480, mCameraPreviewHeight);
        assertEquals("Platform 9 3/4", text(R.id.location_tv));
        assertEquals("SEP 1 1991", text(R.id.date_tv));
        // The clock line shows the current uptime, formatted; it still matches because setUp
        // stopped frames from advancing the clock.
        assertEquals(LocaleUtils.getInstance().timestampToTime(SystemClock.uptimeMillis()), text(R.id.time_tv));

        // The camera is previewing once the first frame has been drawn.
        frame();
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());

        toggleRecording(true);
        assertTrue(sVideoEncoder.isRecording());
        assertEquals(View.GONE, visibility(R.id.operation_layout));
        for (int i = 0; i < 5; i++) {
            frame();
        }
        assertEquals(R.drawable.rec_anim1, imageOf(R.id.record_img));
        // Three seconds of fake time, which is past the two seconds the next test shows the finish
        // button needs.
        idleFor(3000);
        frame();
        toggleRecording(false);
        // Stopping counts one take; the encoder finishes on its own thread, so the wait comes
        // before checking for 0.mp4 in the temp directory.
        assertEquals(1, CameraSurfaceRenderer.videoCount);
        Host.waitUntil(() -> !sVideoEncoder.isRecording());
        assertTrue(new File(MyApplication.TMP_DIR, "0.mp4").exists());

        // Finish shows the loading dialog until the share screen starts, then hands over the take
        // count and resets it to 0.
        click(R.id.finish_btn);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        Intent share = shareStarted().intent;
        assertFalse(loading.isShowing());
        assertEquals(1, share.getIntExtra("video-count", 0));
        assertEquals(1234L, share.getLongExtra(EXTRA_TIME, 0));
        assertEquals("SEP 1 1991", share.getStringExtra(EXTRA_DATE));
        assertEquals("Platform 9 3/4", share.getStringExtra(EXTRA_LOCATION));
        assertEquals(0, CameraSurfaceRenderer.videoCount);
    }

    @Test
    public void finishShowsAfter2sAndTheTakeEndsAt15s() throws Exception {
        // Of these sizes, 640x360 is the one picked, not 640x480.
        backCamera("1280x720,640x360,640x480", "auto,off");
        start();
        assertEquals(640, mCameraPreviewWidth);
        assertEquals(360, mCameraPreviewHeight);
        // Neither listed flash mode is torch, and the flash button is hidden; the off,torch
        // cameras in the other tests show it.
        assertEquals(View.GONE, visibility(R.id.flashLight_btn));

        frame();
        toggleRecording(true);
        // At 2000 ms into the take the finish button is still hidden and at 2001 ms it shows, so
        // it needs more than two seconds.
        idleFor(2000);
        frame();
        assertEquals(View.GONE, visibility(R.id.finish_btn));
        idleFor(1);
        frame();
        assertEquals(View.VISIBLE, visibility(R.id.finish_btn));
        // 2001 + 12998 = 14999 ms: the take still runs and no dialog is up; the next millisecond
        // reaches 15000 and ends it, bringing back the controls and a dialog.
        idleFor(12998);
        frame();
        assertTrue(((ProgressBar) activity.findViewById(R.id.record_pb)).getProgress() >= 2001);
        assertNull(ShadowDialog.getLatestDialog());
        idleFor(1);
        frame();
        assertEquals(View.VISIBLE, visibility(R.id.operation_layout));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The automatic stop also goes through the GL thread, so the test delivers the state
        // change itself here.
        renderer.changeRecordingState(false);
        frame();
        Intent share = shareStarted().intent;
        // The share intent carries the capped length of 15000 ms.
        assertEquals(15000L, share.getLongExtra("video-duration", 0));
        assertEquals(View.GONE, visibility(R.id.finish_btn));
    }

    @Test
    public void swipeSwitchesTheFilterAndShowsItsTipForASecond() throws Exception {
        start();
        swipe(250);
        assertEquals(View.GONE, visibility(R.id.filterTips_img));
        swipe(100);
        assertEquals(View.VISIBLE, visibility(R.id.filterTips_img));
        assertEquals(R.drawable.filter_mode_timetravel, imageOf(R.id.filterTips_img));
        // The tip stays for exactly a second: still visible at 999 ms and gone at 1000 ms.
        idleFor(999);
        assertEquals(View.VISIBLE, visibility(R.id.filterTips_img));
        idleFor(1);
        assertEquals(View.GONE, visibility(R.id.filterTips_img));
        // The GL thread runs the swipe's queued event; the next frame uses the program.
        Host.waitUntil(() -> renderer.getFilterType() == ProgramType.TEXTURE_PULL_EFFECT);
        frame();
        assertEquals(ProgramType.TEXTURE_PULL_EFFECT, sProgramType);

        // A swipe the other way (from x 300 to 500) goes back to the normal filter.
        swipe(500);
        assertEquals(R.drawable.filter_mode_normal, imageOf(R.id.filterTips_img));
        Host.waitUntil(() -> renderer.getFilterType() == ProgramType.TEXTURE_EXT);
        frame();
        assertEquals(ProgramType.TEXTURE_EXT, sProgramType);

        // Lets the tip from the last swipe time out before recording starts.
        idleFor(1000);
        toggleRecording(true);
        // During a take a swipe brings up no tip.
        swipe(100);
        assertEquals(View.GONE, visibility(R.id.filterTips_img));
        toggleRecording(false);
        // Waits for the encoder thread to end, so that no recording outlives the test.
        Host.waitUntil(() -> !sVideoEncoder.isRecording());
    }

    @Test
    public void flashAddTimeShareReturnGalleryAndNoCamera() throws Exception {
        backCamera("640x480", "off,torch");
        start();
        // The gallery button opens the local video screen for a result.
        click(R.id.gallery_img);
        assertEquals(LoadLocalVideoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        assertEquals(View.VISIBLE, visibility(R.id.flashLight_btn));
        // The flash button switches the open camera between torch and off.
        click(R.id.flashLight_btn);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        click(R.id.flashLight_btn);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        click(R.id.addTime_btn);
        IntentForResult set = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SetAddressAndTimeActivity.class.getName(), set.intent.getComponent().getClassName());
        assertEquals(REQUEST_CODE_SET_TIME_AND_LOCATION, set.requestCode);
        // A RESULT_OK from the set screen replaces the location and date shown.
        shadowOf(activity).receiveResult(set.intent, Activity.RESULT_OK, new Intent().putExtra(EXTRA_LOCATION, "Mars")
                .putExtra(EXTRA_TIME, 99L).putExtra(EXTRA_DATE, "JAN 5 2050"));
        assertEquals("Mars", text(R.id.location_tv));
        assertEquals("JAN 5 2050", text(R.id.date_tv));

        // Back from sharing (finish without a take opens it too): the add-time tip once; a touch hides it.
        for (int visible : new int[]{View.VISIBLE, View.GONE}) {
            click(R.id.finish_btn);
            // Coming back from sharing shows the place given at start again, not the one from the
            // set screen.
            shadowOf(activity).receiveResult(shareStarted().intent, Activity.RESULT_OK, null);
            assertEquals("Platform 9 3/4", text(R.id.location_tv));
            assertEquals(visible, visibility(R.id.addTimeTips_img));
            swipe(300);
        }

        // The OK button of the no-camera dialog finishes the activity once the main looper has
        // run.
        activity.showNoCameraDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
