// Stands in for the Facebook SDK's AppEventsLogger (com.facebook.appevents), an analytics service:
// it logs nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
