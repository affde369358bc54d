/*
 * Offers ways to share a rendered video file found at TMP_DIR plus OUTPUT_NAME. The more and
 * second-app buttons first open a non-cancellable tip dialog, and the share runs only when its
 * button is pressed. The third target shares at once, and a background tap only closes the dialog.
 * Every share builds an ACTION_SEND video intent whose caption comes from generateShareText, keyed
 * by target and built from the stored time and location. Every click path then dismisses this
 * dialog.
 */
package com.peltanix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bralalin.boom.MyApplication;
import com.bralalin.boom.R;
import com.bralalin.boom.ShareActivity;
import com.bralalin.view.CustomToast;

import java.io.File;

public class ShareDialog extends Dialog implements View.OnClickListener {
    /**
     * Both values are stored by the constructor and passed to generateShareText each time a
     * caption is built.
     */
    String videoTime, videoLocation;
    public ShareDialog(Context context, String videoTime, String videoLocation) {
        super(context, R.style.DialogTheme);

        this.videoTime = videoTime;
        this.videoLocation = videoLocation;
        // The layout and click handlers are set up during construction, so the dialog is ready
        // before show() is called.
        initView(context);
    }

    void initView(Context context) {
        setContentView(R.layout.dialog_share);

        findViewById(R.id.shareTwitter_btn).setOnClickListener(this);
        findViewById(R.id.shareWhatsapp_btn).setOnClickListener(this);
        findViewById(R.id.shareMore_btn).setOnClickListener(this);
        // The background is wired to this listener too. A tap on it matches no branch in onClick
        // and so only reaches dismiss().
        findViewById(R.id.background_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.shareMore_btn) {
            showShareTipsDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareMore();
                }
            });
        } else if (v.getId() == R.id.shareWhatsapp_btn) {
            showShareTipsDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareToWhatsapp();
                }
            });
        } else if (v.getId() == R.id.shareTwitter_btn){
            shareToTwitter();
        }

        // This runs after every branch, so this dialog closes while a tip dialog may still be
        // waiting. The tip's listener later calls the share method, which uses getContext() of
        // this dismissed dialog.
        dismiss();
    }


    void shareMore() {
        // The path is TMP_DIR's absolute path, then "/", then OUTPUT_NAME. All three share methods
        // build this same path.
        String mediaPath = MyApplication.TMP_DIR.getAbsolutePath() + "/" + ShareActivity.OUTPUT_NAME;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");
        File media = new File(mediaPath);
        // Uri.fromFile produces a file URI, which hands the receiving app a direct path to the
        // video.
        Uri uri = Uri.fromFile(media);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, ShareActivity.generateShareText("shareCommon", videoTime, videoLocation));
        // The caption is read back from the intent and passed to copyText. Both shares behind the
        // tip dialog do this, and the direct share does not.
        MyApplication.copyText(share.getStringExtra(Intent.EXTRA_TEXT));
        getContext().startActivity(Intent.createChooser(share, "Share to"));
    }

    void shareToWhatsapp() {
        String mediaPath = MyApplication.TMP_DIR.getAbsolutePath() + "/" + ShareActivity.OUTPUT_NAME;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("video/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaPath)));
        sendIntent.putExtra(Intent.EXTRA_TEXT, ShareActivity.generateShareText("shareWhatsapp", videoTime, videoLocation));
        MyApplication.copyText(sendIntent.getStringExtra(Intent.EXTRA_TEXT));
        // Pinning the intent to one package makes startActivity throw when that app is missing.
        // The catch below turns that into a toast instead of a crash.
        sendIntent.setPackage("com.whatsapp");
        try {
            getContext().startActivity(sendIntent);
        } catch (Exception e) {
            CustomToast.showToast(R.string.whatsapp_not_installed, false, false);
        }
    }

    void shareToTwitter() {
        String mediaPath = MyApplication.TMP_DIR.getAbsolutePath() + "/" + ShareActivity.OUTPUT_NAME;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("video/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaPath)));
        sendIntent.putExtra(Intent.EXTRA_TEXT, ShareActivity.generateShareText("shareTwitter", videoTime, videoLocation));
        // Like the second-app share, this relies on the package pin plus the catch for a missing
        // app. Unlike it, this share passes no caption to copyText.
        sendIntent.setPackage("com.twitter.android");
        try {
            getContext().startActivity(sendIntent);
        } catch (Exception e) {
            CustomToast.showToast(R.string.twitter_not_installed, false, false);
        }
    }

    protected void showShareTipsDialog(DialogInterface.OnClickListener l) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);
        alert.setMessage(R.string.copy_caption_tips);
        alert.setPositiveButton(R.string.got_it, l);
        // With cancel turned off, the only way out is the single button, and pressing it runs l
        // and starts the share.
        alert.setCancelable(false);
        alert.show();
    }
}
