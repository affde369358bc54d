/*
 * Checks the utility rules the screens rely on. JsonUtils returns null or the given default
 * instead of throwing for bad input, missing keys, out-of-range indexes, or the wrong container
 * type. TimeUtils' month tables must agree: cumulative days, leap-year February, and a 365-day
 * year. Its done marks hold for the rest of the day or for the current app version, one mark per
 * key. FileManager.upload reports a failed connection to its callback as a message with what -1
 * and an IOException.
 */
package com.bralalin.util;

import android.os.Looper;
import android.os.Message;

import com.bralalin.boom.MyApplication;
import com.bralalin.util.file.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the screens: JSON defaults, the day tables, the done marks, a failed upload. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void jsonReadsFallBackToDefaults() {
        // Null input and truncated JSON both give null rather than an exception.
        assertNull(JsonUtils.parse(null));
        assertNull(JsonUtils.parse("{\"list\": ["));
        Object data = JsonUtils.parse("{\"list\": [{\"time\": 5}], \"default\": {\"month\": \"x\"}}");
        Object list = JsonUtils.getObject(data, "list");
        assertEquals(1, JsonUtils.length(list));
        // The number 5 comes back as a long, so the default 0 is not used.
        assertEquals(5L, JsonUtils.getLong(JsonUtils.getObject(list, 0), "time", 0));
        // An index past the end of the list gives null, and so does a string key used on a list.
        assertNull(JsonUtils.getObject(list, 1));
        assertNull(JsonUtils.getObject(list, "time"));
        // A key that exists wins over the default. A missing key gets the default.
        assertEquals(7, JsonUtils.getInteger(JsonUtils.getObject(data, "default"), "month", 7));
        assertEquals(1, JsonUtils.getInteger(JsonUtils.getObject(data, "default"), "dayOfMonth", 1));
        // A string key on a list falls back to the default, and length of a value that is not a
        // list is 0.
        assertEquals("", JsonUtils.getString(list, "str", ""));
        assertEquals(0, JsonUtils.length("text"));
    }

    @Test
    public void dayTablesAgree() {
        // Sums month lengths and checks that each month's start in DAYS_SINCE_YEAR_BEGIN equals
        // the running total; for example, March starts at 31 + 28 = 59.
        int days = 0;
        for (int month = 0; month < 12; month++) {
            assertEquals(days, TimeUtils.DAYS_SINCE_YEAR_BEGIN[month]);
            // A leap year differs only in February, which has 29 days.
            assertEquals(month == 1 ? 29 : TimeUtils.DAYS_OF_MONTH[month], TimeUtils.DAYS_OF_LEAP_YEAR_MONTH[month]);
            days += TimeUtils.DAYS_OF_MONTH[month];
        }
        assertEquals(365, days);
    }

    @Test
    public void doneMarksHoldForTheDayAndTheVersion() {
        // The first call for a key returns false and sets its mark, so the second call returns
        // true. Each key has its own mark.
        assertFalse(TimeUtils.todayHasDoneThis("get_times"));
        assertTrue(TimeUtils.todayHasDoneThis("get_times"));
        assertFalse(TimeUtils.todayHasDoneThis("request-meta"));

        assertFalse(TimeUtils.thisVersionHasDoneThis("home_page"));
        assertTrue(TimeUtils.thisVersionHasDoneThis("home_page"));
        // A new app version clears the mark. The finally block puts the version back even when the
        // assertion fails.
        MyApplication.appVersion = "1.0.4";
        try {
            assertFalse(TimeUtils.thisVersionHasDoneThis("home_page"));
        } finally {
            MyApplication.appVersion = "1.0.3";
        }
    }

    @Test
    public void uploadToNoServerReportsTheFailure() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing the socket right away leaves nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Message[] result = new Message[1];
        new FileManager().upload("http://127.0.0.1:" + port + "/upload",
                Collections.<String, Object>singletonMap("video", new File("missing.mp4")), msg -> {
                    // The message is copied because Android may recycle the one passed in once the
                    // callback returns.
                    result[0] = Message.obtain(msg);
                    return true;
                });
        // Gives the background upload up to 1000 rounds of idling plus 10 ms sleeps to report.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(-1, result[0].what);
        assertTrue(result[0].obj instanceof IOException);
    }
}
