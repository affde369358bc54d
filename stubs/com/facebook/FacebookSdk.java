// Stands in for the Facebook SDK's FacebookSdk (com.facebook), a sign-in and sharing service: keeps
// the application context that the share stand-ins use.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Null until sdkInitialize. */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
