package com.bralalin.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's language, read from the default locale when the instance is made: Chinese, or English
 * for every other locale. release() makes the next getInstance() read it again.
 */
public class LocaleUtils {
    public static final String[] MONTHS_EN = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN",
            "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
    public static final String[] MONTHS_ZH = {"1月", "2月", "3月", "4月", "5月", "6月",
            "7月", "8月", "9月", "10月", "11月", "12月"};

    private static LocaleUtils instance;
    private final boolean chinese;

    private LocaleUtils() {
        chinese = "zh".equals(Locale.getDefault().getLanguage());
    }

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    public boolean isChinese() {
        return chinese;
    }

    public boolean isEnglish() {
        return !chinese;
    }

    public String[] getMonths() {
        return chinese ? MONTHS_ZH : MONTHS_EN;
    }

    /**
     * The time of day as the camcorder overlay shows it, e.g. "14:05:09". Latin digits in every
     * locale, since the overlay font has no others.
     */
    public String timestampToTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
