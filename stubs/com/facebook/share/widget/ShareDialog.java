// Stands in for the Facebook SDK's ShareDialog (com.facebook.share.widget): sends the video to the
// Facebook app (com.facebook.katana) with ACTION_SEND; its result goes to the registered callback
// through CallbackManager.onActivityResult.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideoContent;

public class ShareDialog {
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final int REQUEST_CODE = 0xFB;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback);
    }

    /** True when the Facebook app takes a shared video (needs FacebookSdk.sdkInitialize first). */
    public static boolean canShow(Class<?> contentType) {
        Context context = FacebookSdk.getApplicationContext();
        return context != null
                && !context.getPackageManager().queryIntentActivities(sendIntent(), 0).isEmpty();
    }

    public void show(ShareVideoContent content) {
        Intent intent = sendIntent();
        intent.putExtra(Intent.EXTRA_STREAM, content.getVideo().getLocalUrl());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static Intent sendIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.setPackage(FACEBOOK_PACKAGE);
        return intent;
    }
}
