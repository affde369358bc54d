/*
 * Opens SetAddressAndTimeActivity with the intents Home and the camera build, against the local
 * ApiServer or a closed port, and sets its year, month and day wheels directly. open waits until
 * the year list (allTimes) has loaded or a toast has appeared. complete clicks the complete button
 * and takes the intent it started, or its result, then checks the time against the chosen date's
 * local midnight plus the time of day read before and after the click. The tests cover the year
 * range and starting year, Chinese wheel order and date text, choices reused from the day's cache,
 * leap days, the checks made on completing, and a network error.
 */
package com.bralalin.boom;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.peltanix.data.UserAccount;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.WheelTextAdapter;

import static com.bralalin.boom.CameraCaptureActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Place and time, opened with the intents that Home and the camera build. */
@RunWith(RobolectricTestRunner.class)
public class SetAddressAndTimeActivityTest {
    /** Year, month and day wheels as onInitView orders them in English and in Chinese. */
    static final int[] EN = {R.id.wheelView2, R.id.wheelView0, R.id.wheelView1};
    /**
     * Whatever the locale, index 0 of each array is the year wheel, 1 the month wheel and 2 the
     * day wheel.
     */
    static final int[] ZH = {R.id.wheelView0, R.id.wheelView1, R.id.wheelView2};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The server and the default locale are static, so each test puts them back for the next.
        Host.stopServer();
        Host.useLocale(Locale.US);
    }

    /** The intent that a Home button starts. */
    static Intent fromHome(int button) {
        // The home screen is built without an intent; only the intent its click starts matters.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** As CameraCaptureActivity.onAddTimeClick starts it: no type. */
    static Intent fromCamera() {
        return new Intent(RuntimeEnvironment.getApplication(), SetAddressAndTimeActivity.class);
    }

    static SetAddressAndTimeActivity open(Intent intent) throws InterruptedException {
        SetAddressAndTimeActivity a = Robolectric.buildActivity(SetAddressAndTimeActivity.class, intent).setup().get();
        // The years arrive from a request on another thread; a toast instead means that request
        // failed.
        Host.waitUntil(() -> a.allTimes != null || ShadowToast.getLatestToast() != null);
        return a;
    }

    static WheelView wheel(Activity a, int[] order, int i) {
        return a.findViewById(order[i]);
    }

    static void choose(Activity a, int[] order, int year, int month, int day) {
        // Year items start at 1900, months are 0-based as in Calendar, and days start at 1; e.g. 5
        // March 1990 is items 90, 2 and 4.
        wheel(a, order, 0).setCurrentItem(year - 1900);
        wheel(a, order, 1).setCurrentItem(month);
        wheel(a, order, 2).setCurrentItem(day - 1);
    }

    static int count(WheelView wheel) throws Exception {
        // The wheel's adapter is private, so reflection is used to read how many items it lists.
        Field adapter = WheelView.class.getDeclaredField("adapter");
        adapter.setAccessible(true);
        return ((WheelTextAdapter) adapter.get(wheel)).getItemsCount();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Completes; the chosen time is the date's local midnight plus the time of day. */
    static Intent complete(SetAddressAndTimeActivity a, int year, int month, int day) {
        // GregorianCalendar uses the default zone and a 0-based month, as the activity's time
        // does.
        long midnight = new GregorianCalendar(year, month, day).getTimeInMillis();
        // The time of day is read before and after the click, so the bound still holds if the
        // clock moves in between.
        long from = midnight + a.millisSinceDayBegin();
        a.findViewById(R.id.complete_btn).performClick();
        Intent out = shadowOf(a).getNextStartedActivity();
        // From Home the activity starts the camera; from the camera it returns a result instead.
        out = out != null ? out : shadowOf(a).getResultIntent();
        long time = out.getLongExtra(EXTRA_TIME, 0);
        assertTrue(time + " from " + from, from <= time && time <= midnight + a.millisSinceDayBegin());
        assertTrue(a.isFinishing());
        return out;
    }

    @Test
    public void sceneFromHomeShowsServerYearsAndOpensCamera() throws Exception {
        Host.startServer(folder.newFolder());
        SetAddressAndTimeActivity a = open(fromHome(R.id.obama_btn));
        // 201 years: 1900 through 2100, the last of which the February test uses.
        assertEquals(201, count(wheel(a, EN, 0)));
        assertEquals(12, count(wheel(a, EN, 1)));
        assertTrue(count(wheel(a, EN, 2)) >= 28);
        // The year wheel starts on the current year even though the scene's date text says 1981.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1900, wheel(a, EN, 0).getCurrentItem());
        assertEquals("SEP 1 1981", text(a, R.id.time_tv));

        Intent camera = complete(a, 1981, Calendar.SEPTEMBER, 1);
        assertEquals(CameraCaptureActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(a.getString(R.string.columbia_university), camera.getStringExtra(EXTRA_LOCATION));
        assertEquals("SEP 1 1981", camera.getStringExtra(EXTRA_DATE));
    }

    @Test
    public void addReturnsTurnedDateAndSavesItForTheNextOpeningFromTodaysCache() throws Exception {
        Host.startServer(folder.newFolder());
        SetAddressAndTimeActivity a = open(fromCamera());
        choose(a, EN, 1990, 2, 5);
        assertEquals("MAR 5 1990", text(a, R.id.time_tv));
        a.locationEditText.setText("Paris");
        Intent result = complete(a, 1990, Calendar.MARCH, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Paris", result.getStringExtra(EXTRA_LOCATION));
        assertEquals("MAR 5 1990", result.getStringExtra(EXTRA_DATE));
        assertEquals("Paris", UserAccount.getSharedPreferences().getString(EXTRA_LOCATION, null));

        // With the server down, the second opening still has its years and the earlier choice, so
        // both come from what was saved today.
        Host.serverDown();
        a = open(fromCamera());
        assertNull(ShadowToast.getLatestToast());
        // The loading view has been removed and no toast appeared.
        assertNull(a.loadingView.getParent());
        assertEquals("Paris", text(a, R.id.address_et));
        assertEquals(201, count(wheel(a, EN, 0)));
        assertEquals("MAR 5 1990", text(a, R.id.time_tv));
    }

    @Test
    public void reopensOnSavedFirstYearJanuaryFirstAndOnSavedLeapDay() throws Exception {
        Host.startServer(folder.newFolder());
        SetAddressAndTimeActivity a = open(fromCamera());
        // All three wheels at item 0 (the first year, January, day 1) is the edge case where a
        // saved choice maps to index 0.
        choose(a, EN, 1900, 0, 1);
        a.locationEditText.setText("Paris");
        complete(a, 1900, Calendar.JANUARY, 1);
        a = open(fromCamera());
        for (int i = 0; i < 3; i++) {
            assertEquals(0, wheel(a, EN, i).getCurrentItem());
        }

        // 29 Feb 2024 is day index 28 of a 29-day month, and both must survive reopening.
        choose(a, EN, 2024, 1, 29);
        complete(a, 2024, Calendar.FEBRUARY, 29);
        a = open(fromCamera());
        assertEquals(29, count(wheel(a, EN, 2)));
        assertEquals(28, wheel(a, EN, 2).getCurrentItem());
        assertEquals("FEB 29 2024", text(a, R.id.time_tv));
    }

    @Test
    public void chineseAsksForCnListAndWritesChineseDate() throws Exception {
        Host.startServer(folder.newFolder());
        // Set after startServer, which switches to US English itself.
        Host.useLocale(Locale.CHINA);
        SetAddressAndTimeActivity a = open(fromCamera());
        choose(a, ZH, 1990, 0, 5);
        assertEquals("1990年1月5日", text(a, R.id.time_tv));
    }

    @Test
    public void completeChecksTimeThenPlaceThenLength() throws Exception {
        Host.startServer(folder.newFolder());
        SetAddressAndTimeActivity a = open(fromHome(R.id.custom_btn));
        View done = a.findViewById(R.id.complete_btn);
        // With no date chosen, the missing time is reported before the missing place.
        done.performClick();
        assertEquals(a.getString(R.string.input_time_to_time_travel_to), Host.toastText());
        choose(a, EN, 1990, 0, 5);
        done.performClick();
        assertEquals(a.getString(R.string.input_where_to_time_travel_to), Host.toastText());
        // Below 0xFF a character counts one, others two.
        String wide = "中".repeat(a.getResources().getInteger(R.integer.location_character_limit) / 2);
        // With a limit L, L/2 wide characters count L, and one more character below 0xFF makes L +
        // 1, which is over the limit.
        a.locationEditText.setText(wide + "\u00fe");
        done.performClick();
        assertEquals(a.getString(R.string.word_limit_tips), Host.toastText());
        // One wide character fewer and two narrow ones more counts exactly L, which is accepted.
        a.locationEditText.setText(wide.substring(1) + "\u00fe\u00fe");
        assertEquals(wide.substring(1) + "\u00fe\u00fe", complete(a, 1990, 0, 5).getStringExtra(EXTRA_LOCATION));
    }

    @Test
    public void networkErrorToasts() throws Exception {
        Host.serverDown();
        // serverDown, unlike startServer, sets no locale, so it is set here.
        Host.useLocale(Locale.US);
        SetAddressAndTimeActivity a = open(fromCamera());
        assertEquals(a.getString(R.string.network_error), Host.toastText());
        assertNull(a.loadingView.getParent());
    }

    @Test
    public void februaryCountsLeapYearsAndLaterDatesTheLeapDay() throws Exception {
        Host.startServer(folder.newFolder());
        SetAddressAndTimeActivity a = open(fromCamera());
        // Pairs of year and February length: 2000 is a leap year (divisible by 400), while 1900
        // and 2100 are not (divisible by 100 but not by 400).
        int[] days = {2000, 29, 1900, 28, 2100, 28};
        for (int i = 0; i < days.length; i += 2) {
            choose(a, EN, days[i], 1, 1);
            assertEquals(days[i] + "", days[i + 1], count(wheel(a, EN, 2)));
        }
        // 1 March 2000 comes right after a leap day; the date text and the time checked in
        // complete must still name 1 March.
        choose(a, EN, 2000, 2, 1);
        a.locationEditText.setText("Paris");
        assertEquals("MAR 1 2000", complete(a, 2000, Calendar.MARCH, 1).getStringExtra(EXTRA_DATE));
    }
}
