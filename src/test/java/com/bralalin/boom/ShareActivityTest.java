/*
 * Tests the share screens under Robolectric by repeating what the camera does when it opens them.
 * Each test puts recorded takes and share.json in the app's temp folder, then starts the screen
 * with the extras the capture screen sends, then drives the main looper until the joined clip is
 * ready. Before every test, reset starts Host's server on a fresh upload folder and restores the
 * static fields on ShareActivity and CameraCaptureActivity that the screens read. tearDown stops
 * that server. ZHShareActivityTest imports the package-visible static helpers, so they must keep
 * working without an instance.
 */
package com.bralalin.boom;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.grafika.gles.Texture2dProgram.ProgramType;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share screen, opened as the camera opens it, and its English share targets. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * TAKES is resolved against the working directory. DATE and PLACE go into the intent extras
     * and are expected back in the captions and in the uploaded fields.
     */
    static final String TAKES = "src/test/resources/takes/", DATE = "JUL 20 1969", PLACE = "Moon";
    /**
     * Two video takes and their two audio takes, matching the video-count of 2 that join sends.
     */
    static final String[] TAKE_FILES = {"0.mp4", "1.mp4", "audio0.mp4", "audio1.mp4"};
    /**
     * Each test gets a new folder, which is deleted when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Host.startServer receives this folder, and the upload test reads fields.json and
     * TimeTravel.mp4 back from it.
     */
    File uploads;

    @Before
    public void setUp() throws Exception {
        uploads = folder.newFolder();
        // Runs before every test, so a static a test changes, such as sProgramType, is put back
        // before the next one.
        reset(uploads);
    }

    @After
    public void tearDown() {
        // Pairs with the startServer call in reset.
        Host.stopServer();
    }

    /** The server stand-in (English) and the statics the share screens read. */
    static void reset(File uploads) {
        Host.startServer(uploads);
        // The Instagram tests wait for this flag to drop back to false when an export ends, so
        // each test must start with it false.
        ShareActivity.isSharingToIns = false;
        CameraCaptureActivity.sProgramType = ProgramType.TEXTURE_EXT;
        // A 640 x 360 preview: the upload test expects width "640", and the Instagram export is
        // expected to be 640 x 640.
        CameraCaptureActivity.mCameraPreviewWidth = 640;
        CameraCaptureActivity.mCameraPreviewHeight = 360;
    }

    static String templates() throws Exception {
        // Read as UTF-8 so that Chinese templates compare equal to what the screen parsed.
        return new String(Files.readAllBytes(Paths.get("stubs/standin/share-templates.json")), "UTF-8");
    }

    /** Leaves takes and share.json, opens the screen as CheckRecordTask does, waits for the clip. */
    static <T extends BaseShareActivity> ActivityController<T> open(Class<T> type) throws Exception {
        leaveTakes();
        ActivityController<T> screen = join(type);
        // done_tv becomes visible only once the clip is ready, so this wait also covers the join.
        // Failed joins leave it GONE, which is why the broken-takes test calls join directly.
        Host.waitUntil(() -> screen.get().findViewById(R.id.done_tv).getVisibility() == View.VISIBLE);
        return screen;
    }

    static void leaveTakes() throws Exception {
        // mkdirs is needed because the temp folder may not exist yet in a new run.
        MyApplication.TMP_DIR.mkdirs();
        for (String take : TAKE_FILES) {
            // REPLACE_EXISTING lets the broken-takes test call this twice while takes from the
            // first round are still on disk.
            Files.copy(Paths.get(TAKES + take), new File(MyApplication.TMP_DIR, take).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Written through the app's own file manager; the upload test later checks that
        // BaseShareActivity.shareTemplates equals this parsed JSON.
        MyApplication.instance.fileManager.writeStringToFile("share.json", templates());
    }

    /** Opens the screen on two takes, as CheckRecordTask does, and lets it start joining them. */
    static <T extends BaseShareActivity> ActivityController<T> join(Class<T> type) {
        // setup() carries the activity through create, start and resume. The video-count of 2 must
        // match the number of video takes left by leaveTakes.
        ActivityController<T> screen = Robolectric.buildActivity(type, new Intent(MyApplication.instance, type)
                .putExtra("video-count", 2).putExtra(CameraCaptureActivity.EXTRA_TIME, -1418294L)
                .putExtra(CameraCaptureActivity.EXTRA_DATE, DATE).putExtra(CameraCaptureActivity.EXTRA_LOCATION, PLACE)
                .putExtra("video-duration", 1500L)).setup();
        // Advances the looper clock by one second and runs the tasks that fall due, which lets the
        // screen begin joining.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    /** In the joined clip, 0 is video, 1 audio. */
    static Track track(String path, int i) throws Exception {
        // MovieCreator parses the whole MP4 file on every call.
        return MovieCreator.build(path).getTracks().get(i);
    }

    static double seconds(String path, int i) throws Exception {
        // Track duration counts timescale units, so dividing by the timescale gives seconds: 45000
        // units at a timescale of 30000 is 1.5 s.
        return (double) track(path, i).getDuration() / track(path, i).getTrackMetaData().getTimescale();
    }

    static void install(String pkg) throws Exception {
        ComponentName app = new ComponentName(pkg, pkg + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        ShadowPackageManager apps = shadowOf(MyApplication.instance.getPackageManager());
        apps.addActivityIfNotPresent(app);
        apps.addIntentFilterForActivity(app, filter);
    }

    /** Taps the button, then "Got it" if a tips dialog opened, and runs what they posted. */
    static void tap(View button) {
        press(button);
        // Runs everything the click and the "Got it" button posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(View button) {
        // Dialogs are compared by identity. A new latest dialog means the click opened a tips
        // dialog. If none opened, both values are the same, possibly null, and nothing more is
        // clicked.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        if (tips != before) tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs one main-looper task per round so a test can see intermediate states. While the
        // looper is idle it sleeps 10 ms so background threads can post work. The check fails
        // after 30000 rounds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 30000);
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    static String clipboard() {
        // getPrimaryClip returns null when nothing has been copied, so this throws if the screen
        // copied no caption.
        return ((ClipboardManager) MyApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    static String caption(String key) throws Exception {
        // Builds the expected caption. With a template "{location} in {time}", the result is "Moon
        // in JUL 20 1969". The key must exist, because getString returns null for a missing key.
        return JSON.parseObject(templates()).getString(key).replace("{time}", DATE).replace("{location}", PLACE);
    }

    static NotificationManager notifications() {
        return (NotificationManager) MyApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void shareScreenJoinsTakesSavesUploadsAndPlays() throws Exception {
        ShareActivity screen = open(ShareActivity.class).get();
        String clip = MyApplication.TMP_DIR + "/TimeTravel.mp4";
        // The joined video track, which is track 0, must last as long as both video takes
        // together, to within 0.01 s.
        assertEquals(seconds(TAKES + "0.mp4", 0) + seconds(TAKES + "1.mp4", 0), seconds(clip, 0), 0.01);
        // Track 1 of the joined clip is its audio, compared with the sum of the two audio takes.
        assertEquals(seconds(TAKES + "audio0.mp4", 0) + seconds(TAKES + "audio1.mp4", 0), seconds(clip, 1), 0.01);
        // After a successful join, the takes are deleted and only the joined clip remains in the
        // temp folder.
        assertEquals("[TimeTravel.mp4]", Arrays.toString(MyApplication.TMP_DIR.list())); // takes deleted
        // Named from the second it was saved in, which may be past by now.
        File[] album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .listFiles((dir, name) -> name.matches("0BOOM_\\d{8}_\\d{6}\\.mp4"));
        // Exactly one album copy is expected. Its length must equal the clip's, and the media
        // scanner must have been given its path.
        assertEquals(1, album.length);
        assertEquals(new File(clip).length(), album[0].length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(album[0].getPath()));
        assertEquals(JSON.parse(templates()), BaseShareActivity.shareTemplates);
        // The screen plays the joined clip in its video view.
        ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.content_vv));
        assertEquals(clip, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        File fields = new File(uploads, "fields.json");
        // The upload runs in the background, so the test waits until Host has written the sent
        // fields.
        Host.waitUntil(() -> fields.length() > 0);
        JSONObject sent = JSON.parseObject(new String(Files.readAllBytes(fields.toPath()), "UTF-8"));
        assertEquals(PLACE, sent.get("videoLocation"));
        assertEquals(DATE, sent.get("videoTimeStr"));
        // Fields arrive as text, so the 640-pixel preview width is compared as the string "640".
        assertEquals("640", sent.get("width"));
        assertEquals(new File(clip).length(), new File(uploads, "TimeTravel.mp4").length());

        // Tapping done finishes the screen with RESULT_OK and deletes the joined clip.
        screen.findViewById(R.id.done_tv).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(ShareActivity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(new File(clip).exists());
    }

    @Test
    public void timeTravelFilterDropsFirstElevenAudioSamplesOfEachTake() throws Exception {
        // This must be set before open, because the join reads the filter when it starts.
        CameraCaptureActivity.sProgramType = ProgramType.TEXTURE_PULL_EFFECT;
        open(ShareActivity.class);
        String clip = MyApplication.TMP_DIR + "/TimeTravel.mp4";
        // Each take loses 11 audio samples, so two takes lose 22. For example, takes with 100 and
        // 80 samples would give 158.
        assertEquals(track(TAKES + "audio0.mp4", 0).getSamples().size() + track(TAKES + "audio1.mp4", 0).getSamples().size() - 22,
                track(clip, 1).getSamples().size());
        assertEquals(15, track(clip, 0).getSamples().size());
    }

    @Test
    public void takesThatCannotBeReadAreKeptAndNothingIsSavedOrSent() throws Exception {
        // The first take missing; then the last audio take empty, as a recorder that never started leaves it.
        for (String broken : new String[]{"0.mp4", "audio1.mp4"}) {
            // Each round starts from a full, fresh set of takes.
            leaveTakes();
            File take = new File(MyApplication.TMP_DIR, broken);
            // The first round removes 0.mp4. The second round truncates audio1.mp4 to zero bytes.
            if (broken.equals("0.mp4")) take.delete(); else new FileOutputStream(take).close();
            ShareActivity screen = join(ShareActivity.class).get();
            // The screen finishes by itself when the takes cannot be read.
            Host.waitUntil(screen::isFinishing);
            assertEquals(View.GONE, screen.findViewById(R.id.done_tv).getVisibility());
            // None of the takes are deleted: 3 files remain when one was removed, and 4 remain
            // when one was only emptied.
            assertEquals(broken.equals("0.mp4") ? 3 : 4, MyApplication.TMP_DIR.list().length);
        }
        String[] album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).list();
        // The DCIM folder may never have been created, in which case list() returns null.
        assertTrue(album == null || album.length == 0);
        assertEquals(0, uploads.list().length);
    }

    @Test
    public void captionsAreTemplatesWithTimeAndPlaceFilledIn() {
        // Sets the templates directly, so this test needs no screen.
        BaseShareActivity.shareTemplates = JSON.parse("{\"shareX\":\"{location} in {time}\"}");
        // The place contains "$" and "\", and the expected text keeps them unchanged, so filling
        // in the values must not treat them as special characters.
        assertEquals("C$ 1 \\ in 1990", BaseShareActivity.generateShareText("shareX", "1990", "C$ 1 \\"));
        // A key with no template gives an empty caption.
        assertEquals("", BaseShareActivity.generateShareText("shareY", "1990", PLACE));
        // Under a Chinese locale the lookup uses the key with "Cn" appended, so the existing
        // "shareX" template is not used.
        Host.useLocale(Locale.CHINA); // "shareXCn" is missing
        assertEquals("", BaseShareActivity.generateShareText("shareX", "1990", PLACE));
    }

    @Test
    public void instagramGetsTheClipPaddedToASquareThroughTheChooser() throws Exception {
        ShareActivity screen = open(ShareActivity.class).get();
        View button = screen.findViewById(R.id.shareIns_btn);
        // While Instagram is not installed, a tap only shows a toast.
        tap(button);
        assertEquals(screen.getString(R.string.instagram_not_installed), Host.toastText());

        install("com.instagram.android");
        press(button);
        // The second press comes before any looper run, while the first export is still underway.
        press(button); // while the first export runs
        // Task by task, to catch the first progress line before the export ends.
        runUntil(() -> shadowOf(notifications()).getNotification(101) != null);
        assertEquals(screen.getString(R.string.preparing), Host.toastText());
        assertEquals(caption("shareInstagram"), clipboard());
        TextView progress = screen.findViewById(R.id.instagramProcessing_tv);
        // The screen text puts the percentage on its own line with no decimals. The notification
        // uses one line and "0.0%".
        assertEquals("Exporting……\n0%", progress.getText().toString());
        assertEquals("Exporting……0.0%", shadowOf(notifications()).getNotification(101).extras.getString(Notification.EXTRA_TEXT));
        runUntil(() -> !progress.getText().toString().endsWith("\n0%"));
        assertEquals("Exporting……\n1.4%", progress.getText().toString()); // 1 of 1.5 s * 20 + 50 lines

        // A one-element array lets the lambda store the intent it found.
        Intent[] chooser = new Intent[1];
        Host.waitUntil(() -> (chooser[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", share.getPackage());
        String square = MyApplication.TMP_DIR + "/square.mp4";
        assertEquals(Uri.fromFile(new File(square)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        TrackMetaData video = track(square, 0).getTrackMetaData();
        // The 640 x 360 clip is padded to a 640 x 640 square.
        assertTrue(video.getWidth() == 640 && video.getHeight() == 640);
        // When the export ends, the progress text is hidden and notification 101 is removed.
        assertTrue(progress.getVisibility() == View.GONE && shadowOf(notifications()).getNotification(101) == null);

        // An export that fails (here the clip is gone) ends with nothing to share.
        new File(MyApplication.TMP_DIR, "TimeTravel.mp4").delete();
        tap(button);
        // The failed export still clears the flag. The idle that follows runs the UI updates it
        // posted.
        Host.waitUntil(() -> !ShareActivity.isSharingToIns);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(progress.getVisibility() == View.GONE && shadowOf(notifications()).getNotification(101) == null);
    }

    @Test
    public void instagramExportOutlivingTheScreenEndsInAShareNotification() throws Exception {
        ActivityController<ShareActivity> screen = open(ShareActivity.class);
        install("com.instagram.android");
        tap(screen.get().findViewById(R.id.shareIns_btn));
        // The screen is destroyed while the export is still running.
        screen.pause().stop().destroy();
        Host.waitUntil(() -> !ShareActivity.isSharingToIns);
        // Once the screen is gone, the share intent travels in the content intent of notification
        // 101.
        Intent share = shadowOf(shadowOf(notifications()).getNotification(101).contentIntent).getSavedIntent();
        assertEquals("com.instagram.android", share.getPackage());
        File square = new File(MyApplication.TMP_DIR, "square.mp4");
        assertEquals(Uri.fromFile(square), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(square.length() > 0);
    }

    @Test
    public void facebookMessengerAndMoreDialog() throws Exception {
        ShareActivity screen = open(ShareActivity.class).get();
        ShadowActivity shadow = shadowOf(screen);
        Uri clip = Uri.fromFile(new File(MyApplication.TMP_DIR, "TimeTravel.mp4"));
        // Even when Facebook is missing, the caption is copied to the clipboard before the toast
        // is shown.
        tap(screen.findViewById(R.id.shareFacebook_btn));
        assertEquals(screen.getString(R.string.facebook_not_installed), Host.toastText());
        assertEquals(caption("shareFacebook"), clipboard());
        install("com.facebook.katana");
        tap(screen.findViewById(R.id.shareFacebook_btn));
        Intent facebook = shadow.getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals(clip, facebook.getParcelableExtra(Intent.EXTRA_STREAM));

        install("com.facebook.orca");
        tap(screen.findViewById(R.id.shareMessenger_btn));
        assertEquals(caption("shareMessenger"), clipboard());
        // Messenger is started for a result with REQUEST_CODE_SHARE_TO_MESSENGER. Facebook is
        // started with a plain startActivity.
        ShadowActivity.IntentForResult messenger = shadow.getNextStartedActivityForResult();
        assertEquals(BaseShareActivity.REQUEST_CODE_SHARE_TO_MESSENGER, messenger.requestCode);
        assertEquals("com.facebook.orca", messenger.intent.getPackage());
        assertEquals(clip, messenger.intent.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(screen.findViewById(R.id.shareMore_btn));
        // The "more" dialog has its own button with the same shareMore_btn id, and that button
        // opens the system chooser.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.shareMore_btn));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent any = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(clip, any.getParcelableExtra(Intent.EXTRA_STREAM));
        // The chooser's intent carries the common caption as EXTRA_TEXT.
        assertEquals(caption("shareCommon"), any.getStringExtra(Intent.EXTRA_TEXT));

        install("com.whatsapp");
        tap(screen.findViewById(R.id.shareMore_btn));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.shareWhatsapp_btn));
        Intent whatsapp = shadow.getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(caption("shareWhatsapp"), whatsapp.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checking on, starting an intent that no activity resolves throws. Twitter
        // is not installed, so the screen shows its not-installed toast.
        shadowOf(MyApplication.instance).checkActivities(true);
        tap(screen.findViewById(R.id.shareMore_btn));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.shareTwitter_btn));
        assertEquals(screen.getString(R.string.twitter_not_installed), Host.toastText());
    }
}
