/*
 * Drives the app end to end under Robolectric as a plain program. main() runs the one test through
 * JUnit and exits with 1 on any failure. run() starts a local API server and points
 * UserAccount.MAIN_HOST at it. It then follows the launcher intent activity by activity, printing
 * and drawing each screen with show(), until one starts nothing within about 10 seconds of looper
 * time. The server is stopped even when a screen throws.
 */
package com.bralalin.boom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltanix.data.UserAccount;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric as a phone would, with the server stand-in on this
 * machine, from the launcher's intent up to the first screen that waits for the user. Each
 * screen's name and visible texts are printed, and a PNG of it is written under target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The exit status is 0 only when no test failed, so a script can check it.
     */
    public static void main(String[] args) {
        int failures = 0;
        for (Failure failure : JUnitCore.runClasses(Start.class).getFailures()) {
            System.out.println(failure.getTrace());
            failures++;
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // url() is read after start, so the app uses whatever port start(0, ...) ended up with.
        ApiServer server = ApiServer.start(0, new File("target/uploads"));
        // Set before any activity is built, so the app's requests go to this server.
        UserAccount.MAIN_HOST = server.url();
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Up to the first screen that starts nothing more while the main looper runs.
            while (intent != null) {
                // setup() takes the activity through create, start, resume and visible, so its
                // views exist before show().
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                show(activity);
                intent = null;
                // Polls at most 100 times, each advancing the looper's clock by 100 ms. A screen
                // therefore gets up to 10 s of looper time, and about 2 s of real time from the
                // sleeps, to start the next one.
                for (int i = 0; i < 100 && intent == null; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                    // The real pause gives background threads, such as network calls to the
                    // server, time to post their results to the looper.
                    Thread.sleep(20);
                    intent = shadowOf(activity).getNextStartedActivity();
                }
            }
        } finally {
            server.stop();
        }
    }

    static void show(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // 720 × 1280 px is the 360 × 640 dp screen of the @Config qualifiers at xhdpi, where one
        // dp is two pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named after the activity class, so a screen shown twice overwrites its picture. The
        // target folder must already exist.
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png);
    }

    static void printTexts(View view) {
        // Hidden views and their subtrees are skipped, so only texts the user could see are
        // printed.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped; each other one prints on its own line, indented under the
        // screen name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
