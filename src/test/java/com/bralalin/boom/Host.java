package com.bralalin.boom;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralalin.util.LocaleUtils;
import com.peltanix.data.UserAccount;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the server stand-in on this machine, the app's host pointed at it, and
 * waiting for work that other threads hand back to the main looper.
 */
final class Host {
    static ApiServer server;

    /** Starts the server stand-in and points UserAccount.MAIN_HOST at it; English by default. */
    static ApiServer startServer(File uploads) {
        server = ApiServer.start(0, uploads);
        UserAccount.MAIN_HOST = server.url();
        useLocale(Locale.US);
        return server;
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Points the app at a port on this machine where nothing listens. */
    static void serverDown() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            UserAccount.MAIN_HOST = "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    static void useLocale(Locale locale) {
        Locale.setDefault(locale);
        LocaleUtils.release();
    }

    /** Runs the main looper until the condition holds (about 30 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The text of the latest CustomToast. */
    static String toastText() {
        return text(ShadowToast.getLatestToast().getView());
    }

    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
