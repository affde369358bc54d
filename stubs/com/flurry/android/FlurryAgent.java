// Stands in for Flurry's FlurryAgent (com.flurry.android), an analytics service: keeps the context
// and the API key, and reports nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    private static Context context;
    private static String apiKey;

    public static void init(Context context, String apiKey) {
        FlurryAgent.context = context;
        FlurryAgent.apiKey = apiKey;
    }
}
