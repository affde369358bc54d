package com.bralalin.boom;

import android.content.Intent;
import android.view.View;

import com.bralalin.util.LocaleUtils;

import java.util.Calendar;

/**
 * The first screen of each app version: ready-made trips, and one to set place and time freely.
 * Each opens SetAddressAndTimeActivity as TYPE_EDIT, so completing it opens the camera.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_home;
    }

    @Override
    protected void onInitView() {
        findViewById(R.id.wedding_btn).setOnClickListener(this);
        findViewById(R.id.mars_btn).setOnClickListener(this);
        findViewById(R.id.obama_btn).setOnClickListener(this);
        findViewById(R.id.hp_btn).setOnClickListener(this);
        findViewById(R.id.custom_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Calendar date = Calendar.getInstance();
        // Dates start at midnight: the set screen adds the time of day when it completes.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        if (v.getId() == R.id.wedding_btn) {
            // The wedding's date is unknown, so the user picks it.
            openSetScreen(getString(R.string.my_parent_wedding), null);
        } else if (v.getId() == R.id.mars_btn) {
            date.add(Calendar.YEAR, 100);
            openSetScreen(getString(R.string.acidalia_planitia), date);
        } else if (v.getId() == R.id.obama_btn) {
            date.set(1981, Calendar.SEPTEMBER, 1);
            openSetScreen(getString(R.string.columbia_university), date);
        } else if (v.getId() == R.id.hp_btn) {
            date.set(1991, Calendar.SEPTEMBER, 1);
            openSetScreen(getString(R.string.hp_platform), date);
        } else if (v.getId() == R.id.custom_btn) {
            openSetScreen(null, null);
        }
    }

    /**
     * A null date passes EMPTY_DATE and no timestamp; the time string is written as
     * SetAddressAndTimeActivity.updateTimeText writes it for the locale.
     */
    void openSetScreen(String location, Calendar date) {
        Intent intent = new Intent(this, SetAddressAndTimeActivity.class);
        intent.putExtra(SetAddressAndTimeActivity.EXTRA_TYPE, SetAddressAndTimeActivity.TYPE_EDIT);
        if (location != null) {
            intent.putExtra(SetAddressAndTimeActivity.EXTRA_LOCATION, location);
        }
        if (date == null) {
            intent.putExtra(SetAddressAndTimeActivity.EXTRA_TIMESTRING, SetAddressAndTimeActivity.EMPTY_DATE);
        } else {
            int month = date.get(Calendar.MONTH);
            int day = date.get(Calendar.DAY_OF_MONTH);
            int year = date.get(Calendar.YEAR);
            String timeString = LocaleUtils.getInstance().isEnglish()
                    ? LocaleUtils.MONTHS_EN[month] + " " + day + " " + year
                    : year + "年" + LocaleUtils.MONTHS_ZH[month] + day + "日";
            intent.putExtra(SetAddressAndTimeActivity.EXTRA_TIMESTRING, timeString);
            intent.putExtra(SetAddressAndTimeActivity.EXTRA_TIMESTAMP, date.getTimeInMillis());
        }
        startActivity(intent);
    }
}
