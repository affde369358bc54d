// Stands in for Fabric (io.fabric.sdk.android), the loader of the Crashlytics and Twitter kits: keeps
// the context and the kits of the latest call.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Context context;
    private static Kit[] kits;

    public static void with(Context context, Kit... kits) {
        Fabric.context = context;
        Fabric.kits = kits;
    }
}
