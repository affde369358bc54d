/*
 * Clicks each scene button of the home screen and checks the intent it starts: the set screen in
 * edit mode, with the scene's place string and its date. The date is given both as upper-case
 * English text and as local-midnight epoch millis. The wedding and custom scenes carry no date,
 * shown by EMPTY_DATE and a missing timestamp, and the custom scene also has no place.
 */
package com.bralalin.boom;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static com.bralalin.boom.SetAddressAndTimeActivity.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The scenes of the home screen, started as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void eachSceneOpensSetScreenWithItsPlaceAndDate() {
        // The US locale fixes the month text, e.g. SEP for September.
        Host.useLocale(Locale.US);
        Activity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        // The Mars scene is dated a hundred years from today, so its date is computed rather than
        // fixed.
        check(home, R.id.mars_btn, R.string.acidalia_planitia, LocalDate.now().plusYears(100));
        check(home, R.id.obama_btn, R.string.columbia_university, LocalDate.of(1981, 9, 1));
        check(home, R.id.hp_btn, R.string.hp_platform, LocalDate.of(1991, 9, 1));
        check(home, R.id.wedding_btn, R.string.my_parent_wedding, null);
        check(home, R.id.custom_btn, 0, null);
    }

    static void check(Activity home, int button, int place, LocalDate date) {
        home.findViewById(button).performClick();
        Intent set = shadowOf(home).getNextStartedActivity();
        assertEquals(SetAddressAndTimeActivity.class.getName(), set.getComponent().getClassName());
        assertEquals(TYPE_EDIT, set.getIntExtra(EXTRA_TYPE, 0));
        assertEquals(place == 0 ? null : home.getString(place), set.getStringExtra(EXTRA_LOCATION));
        assertEquals(date == null ? EMPTY_DATE : DateTimeFormatter.ofPattern("MMM d yyyy", Locale.US)
                .format(date).toUpperCase(Locale.US), set.getStringExtra(EXTRA_TIMESTRING));
        // For 1 Sep 1991 this is that day's midnight in the default zone, in millis; -1 is what an
        // absent extra reads as.
        assertEquals(date == null ? -1 : date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                set.getLongExtra(EXTRA_TIMESTAMP, -1));
    }
}
