/*
 * Launches MainActivity, the splash screen, from the launcher intent and follows what it does
 * after two seconds. On a day's first start it shows a loading dialog, fetches metadata from the
 * local ApiServer and saves the share templates to share.json before opening Home. Later the same
 * day, with share.json present and the home page already seen in this version, it opens the camera
 * with the saved time, date and place. A server that is down still leads to Home. Leaving the
 * splash early must start nothing and leave no extra Volley dispatcher threads, and a missing
 * phone-state permission must not change the device id.
 */
package com.bralalin.boom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.bralalin.util.TimeUtils;
import com.peltanix.data.UserAccount;
import com.peltanix.dialog.LoadingDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, from the launcher's intent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The server is static in Host, so it is stopped after each test, and the next test starts its
     * own.
     */
    @After
    public void tearDown() {
        Host.stopServer();
    }

    Activity launch() {
        return launchController().get();
    }

    ActivityController<MainActivity> launchController() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() drives the activity through create, start and resume, so the splash's delayed
        // work is queued but has not run yet.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Volley's live dispatcher threads, of every queue. */
    static Set<Thread> requestThreads() {
        // Collects the live threads whose class is one of Volley's dispatchers, whatever queue
        // started them.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).collect(Collectors.toSet());
    }

    Intent nextStarted(Activity activity) throws InterruptedException {
        final Intent[] next = new Intent[1];
        // The next activity starts only after a request answers on another thread, so the main
        // looper is run until one appears.
        Host.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void firstStartFetchesMetaThenOpensHome() throws Exception {
        Host.startServer(folder.newFolder());
        Activity splash = launch();
        // Nothing is shown before two seconds have passed.
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());

        assertEquals(HomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertFalse(dialog.isShowing());
        assertTrue(splash.isFinishing());
        // The fetched metadata is saved; it holds the shareCommon template with a {location}
        // placeholder.
        String templates = MyApplication.instance.fileManager.readStringFromFile("share.json");
        assertTrue(templates, templates.contains("\"shareCommon\"") && templates.contains("{location}"));
    }

    @Test
    public void laterStartTodayUsesSavedMetaAndOpensCameraWithSavedChoice() throws Exception {
        // With the server down, this test can only pass if no request is needed.
        Host.serverDown();
        // Today's meta request and this version's home page are marked done, so the splash neither
        // fetches nor opens Home.
        TimeUtils.todayHasDoneThis("request-meta");
        TimeUtils.thisVersionHasDoneThis("home_page");
        MyApplication.instance.fileManager.writeStringToFile("share.json", "{}");
        // commit() writes at once, so the splash reads these values when it starts.
        UserAccount.getSharedPreferences().edit().putLong(CameraCaptureActivity.EXTRA_TIME, 1234L)
                .putString(CameraCaptureActivity.EXTRA_DATE, "SEP 1 1991")
                .putString(CameraCaptureActivity.EXTRA_LOCATION, "Platform 9 3/4").commit();

        Activity splash = launch();
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(2000));

        // No request means no loading dialog.
        assertNull(ShadowDialog.getLatestDialog());
        Intent camera = shadowOf(splash).getNextStartedActivity();
        assertEquals(CameraCaptureActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(1234L, camera.getLongExtra(CameraCaptureActivity.EXTRA_TIME, -1));
        assertEquals("SEP 1 1991", camera.getStringExtra(CameraCaptureActivity.EXTRA_DATE));
        assertEquals("Platform 9 3/4", camera.getStringExtra(CameraCaptureActivity.EXTRA_LOCATION));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void serverDownStillMovesOn() throws Exception {
        Host.serverDown();
        TimeUtils.todayHasDoneThis("request-meta");
        Activity splash = launch();
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertEquals(HomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // A loading dialog was shown and then dismissed, and the failed request leaves no
        // share.json behind.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(MyApplication.instance.fileManager.readStringFromFile("share.json"));
    }

    @Test
    public void leavingTheSplashWithinTwoSecondsEndsItsStartAndItsRequestThreads() throws Exception {
        Host.serverDown();
        Set<Thread> before = requestThreads();
        ActivityController<MainActivity> splash = launchController();
        // One second in, which is before the two seconds after which the splash acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        splash.get().onBackPressed();
        assertTrue(splash.get().isFinishing());
        // Runs the rest of the lifecycle that a back press leaves to the system.
        splash.pause().stop().destroy();

        // Past the two-second mark, nothing may show or start from a destroyed splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Dispatcher threads the splash started must end; only threads that existed before may
        // remain.
        Host.waitUntil(() -> before.containsAll(requestThreads()));
    }

    @Test
    public void startsWithoutThePhoneStatePermissionAsWithUnknownIds() {
        String id = MyApplication.getUUID(); // the host's phone has no device id or SIM serial
        TelephonyManager phone = (TelephonyManager) MyApplication.instance.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setReadPhoneStatePermission(false);
        // Running onCreate again without the permission must give the same id as before.
        MyApplication.instance.onCreate();
        assertEquals(id, MyApplication.getUUID());
    }
}
