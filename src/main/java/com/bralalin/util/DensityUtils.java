/*
 * Converts dp to whole pixels at the app's screen density, rounding to nearest.
 */
package com.bralalin.util;

import com.bralalin.boom.MyApplication;

public class DensityUtils {

    public static int dp2px(int dp) {
        return (int) (dp * MyApplication.screenDensity + 0.5f);
    }
}
