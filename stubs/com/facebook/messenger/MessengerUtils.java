// Stands in for the Facebook Messenger SDK's MessengerUtils (com.facebook.messenger): sends the file
// with ACTION_SEND to Messenger (com.facebook.orca) for a result; does nothing when Messenger can't
// take it.
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

public class MessengerUtils {
    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(params.mimeType);
        intent.setPackage("com.facebook.orca");
        intent.putExtra(Intent.EXTRA_STREAM, params.uri);
        if (!activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
