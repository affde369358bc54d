// Stands in for the Tencent SDK's Tencent (com.tencent.tauth), a sign-in and sharing service:
// publishToQzone sends the video and the summary to the QQ app (com.tencent.mobileqq).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /**
     * Sends params' "videoPath" file and "summary" text to QQ with ACTION_SEND and reports onComplete
     * with params; reports onError when QQ can't take it.
     */
    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.setPackage(QQ_PACKAGE);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.getString("videoPath", ""))));
        intent.putExtra(Intent.EXTRA_TEXT, params.getString("summary"));
        if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            listener.onError(new UiError(-1, "QQ is not installed", QQ_PACKAGE));
            return;
        }
        activity.startActivity(intent);
        listener.onComplete(params);
    }
}
