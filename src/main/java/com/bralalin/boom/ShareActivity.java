/*
 * Shows share buttons for a recorded video and sends it to Instagram, Facebook, Messenger or a
 * general share dialog, each platform only after the base class tips dialog is confirmed. Facebook
 * and Messenger get the file at shareFilePath as it is. Instagram first gets a square copy made by
 * an ffmpeg run, whose progress callbacks feed a status notification and, through ProgressHandler,
 * a text view on screen. The static isSharingToIns flag blocks a second export until onFinish
 * clears it. Every path copies a generated caption to the clipboard, and Facebook results return
 * through onActivityResult into the callback manager.
 */
package com.bralalin.boom;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.bralalin.util.NotificationUtils;
import com.bralalin.view.CustomToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class ShareActivity extends BaseShareActivity {

  /**
   * Created in onInitView and fed from onActivityResult; the ShareDialog callback in
   * shareToFacebook is registered on it, so it must exist before any Facebook share.
   */
  CallbackManager facebookCallbackManager;

  @Override
  protected int getLayoutRes() {
    return R.layout.activity_share;
  }

  @Override protected void onInitView() {
    super.onInitView();
    // Runs before the callback manager and any ShareDialog are built, since both use the
    // initialised SDK.
    FacebookSdk.sdkInitialize(getApplicationContext());
    facebookCallbackManager = CallbackManager.Factory.create();

    findViewById(R.id.shareIns_btn).setOnClickListener(this);
    findViewById(R.id.shareFacebook_btn).setOnClickListener(this);
    findViewById(R.id.shareMessenger_btn).setOnClickListener(this);
    findViewById(R.id.shareMore_btn).setOnClickListener(this);

    // Built here on the main thread, so its messages are handled on that thread's looper; the
    // ffmpeg callbacks post to it to change views.
    progressHandler = new ProgressHandler(this);
  }

  void shareToMessenger() {
    ShareToMessengerParams shareToMessengerParams =
        ShareToMessengerParams.newBuilder(Uri.fromFile(new File(shareFilePath)), "video/mp4")
            .build();

    // The Messenger parameters carry only the video, so the caption goes to the clipboard for the
    // user to paste.
    MyApplication.copyText(generateShareText("shareMessenger", videoDate, videoLocation));
    MessengerUtils.shareToMessenger(ShareActivity.this, REQUEST_CODE_SHARE_TO_MESSENGER, shareToMessengerParams);
  }

  void shareToFacebook() {
    ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.fromFile(new File(shareFilePath)))
        .build();
    ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).build();

    MyApplication.copyText(generateShareText("shareFacebook", videoDate, videoLocation));

    ShareDialog shareDialog = new ShareDialog(this);
    // Results arrive only when onActivityResult forwards them to facebookCallbackManager, and they
    // are just logged.
    shareDialog.registerCallback(facebookCallbackManager, new FacebookCallback<Sharer.Result>() {
      @Override public void onSuccess(Sharer.Result result) {
        Log.d("camera", "facebook share success");
      }

      @Override public void onCancel() {
        Log.d("camera", "facebook share cancel");
      }

      @Override public void onError(FacebookException error) {
        Log.d("camera", "facebook share error:" + error.getMessage());
      }
    });

    // When video content cannot be shown, the caption has still been copied and a toast is shown
    // instead.
    if (ShareDialog.canShow(ShareVideoContent.class)) {
      shareDialog.show(content);
    } else {
      CustomToast.showToast(R.string.facebook_not_installed, false, false);
    }
  }

  public void updateInstagramProgress(String msg) {
    ((TextView) findViewById(R.id.instagramProcessing_tv)).setText(msg);
  }

  public void hideInstagramProgress() {
    findViewById(R.id.instagramProcessing_tv).setVisibility(View.GONE);
  }

  /**
   * Static so it holds across activity instances; it is set before the export starts and cleared
   * in onFinish.
   */
  static boolean isSharingToIns = false;

  /**
   * Pads the video to a square with ffmpeg, then shares the result to Instagram.
   */
  void shareToInstagram() {

    if (isSharingToIns) {
      CustomToast.showToast(R.string.preparing, false, false);
      return;
    }

    final String path = MyApplication.TMP_DIR.getAbsolutePath() + "/square.mp4";

    // The intent points at square.mp4 before that file exists; it is launched only after ffmpeg
    // has finished writing it.
    final Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("video/*");
    File f = new File(path);
    Uri videoUri = Uri.fromFile(f);

    share.putExtra(Intent.EXTRA_STREAM, videoUri);
    MyApplication.copyText(generateShareText("shareInstagram", videoDate, videoLocation));

    share.setPackage("com.instagram.android");

    // Checked before the export, so no ffmpeg run starts when no Instagram app takes the intent;
    // the caption is copied either way.
    if (!isIntentWillAccepted(share)) {
      CustomToast.showToast(R.string.instagram_not_installed, false, false);
      return;
    }

    isSharingToIns = true;
    String rootPath = MyApplication.TMP_DIR.getAbsolutePath() + "/";
    // The square's side is the larger preview dimension: a 1280x720 preview gives a 1280x1280
    // canvas.
    int length = Math.max(CameraCaptureActivity.mCameraPreviewWidth,
        CameraCaptureActivity.mCameraPreviewHeight);
    File destFile = new File(rootPath + "square.mp4");
    // The command has no -y, so an existing square.mp4 would stop ffmpeg from writing it; the old
    // file is removed first.
    if (destFile.exists()) {
      destFile.delete();
    }

    // Input 0 is a black square, input 1 the recorded clip, laid on top centred across and flush
    // with the top; shortest=1 ends output with the clip. For a 720-wide clip on a 1280 square, x
    // = 640 - 360 = 280. Video is re-encoded with x264 and audio copied. The string is split on
    // single spaces, so rootPath and OUTPUT_NAME must hold no spaces.
    String cmd =
        "-f lavfi -i color=c=black:s=" + length + "x" + length + " -i " + rootPath + OUTPUT_NAME + " -filter_complex [0:v][1:v]overlay=shortest=1:x=main_w/2-overlay_w/2:y=0,format=yuv420p[out] -map [out] -preset ultrafast -c:v libx264 -map 1:a -c:a copy "
            + rootPath
            + "square.mp4";
    FFmpeg ffmpeg = FFmpeg.getInstance(this);

    findViewById(R.id.instagramProcessing_tv).setVisibility(View.VISIBLE);
    ((TextView) findViewById(R.id.instagramProcessing_tv)).setText("Exporting……\n0%");

    try {

      // estimated number of progress callbacks, used as the 100% mark
      final float totalFrame = getIntent().getLongExtra(EXTRA_VIDEO_DURATION, 1) / 1000 * 20 + 50;
      // The estimate above divides the millisecond duration as a long: 10500 ms gives 10*20+50 =
      // 250, and the default of 1 gives 0*20+50 = 50. progressCount restarts so each export counts
      // from zero.
      progressCount = 0;

      // onFinish reads the failed flag, so it depends on onFailure having run before it.
      ffmpeg.execute(cmd.split(" "), new FFmpegExecuteResponseHandler() {
        // Set by onFailure: square.mp4 is then missing or partly written.
        boolean failed = false;

        @Override public void onSuccess(String s) {
          Log.d("camera", "onSuccess:" + s);
        }

        @Override public void onProgress(String s) {
          Log.d("camera", "onProgress:" + s);

          // The notification uses the count before the increment and the on-screen text the count
          // after it; with totalFrame 250, the 125th call shows 49.6% and 50.0%.
          String msg = String.format(Locale.getDefault(), "%s%.1f", "Exporting……",
              progressCount++ * 100 / totalFrame) + "%";
          // Id 101 is shared by this status notification, the cancel calls and the click-to-share
          // notification, so each replaces the last.
          NotificationUtils.showStatusNotification(MyApplication.instance, 101, msg);

          msg = String.format(Locale.getDefault(), "%s%.1f", "Exporting……\n",
              progressCount * 100 / totalFrame) + "%";
          Message message = Message.obtain();
          message.obj = msg;
          message.what = ProgressHandler.MSG_UPDATE_PROGRESS;
          // progressHandler is null once onDestroy has run, so after that only the notification is
          // updated.
          if (progressHandler != null) progressHandler.sendMessage(message);
        }

        @Override public void onFailure(String s) {
          Log.d("camera", "onFailure:" + s);
          failed = true;
        }

        @Override public void onStart() {
          Log.d("camera", "onStart");
        }

        @Override public void onFinish() {
          Log.d("camera", "onFinish");
          // Cleared first so a new export can start whether or not this one failed.
          isSharingToIns = false;

          // After a failed export the progress goes and nothing is offered for sharing.
          if (failed) {
            if (progressHandler != null) progressHandler.sendEmptyMessage(ProgressHandler.MSG_DONE);
            NotificationUtils.cancelNotification(MyApplication.instance, 101);
            return;
          }

          // A live handler means onDestroy has not run, so the chooser can be started from this
          // activity.
          if (progressHandler != null) {
            startActivity(Intent.createChooser(share, "Share to"));
            progressHandler.sendEmptyMessage(ProgressHandler.MSG_DONE);

            NotificationUtils.cancelNotification(MyApplication.instance, 101);
          } else {
            // activity is gone: let the user start the share from a notification
            NotificationManager notificationManager =
                (NotificationManager) MyApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification();
            String tickerText =
                MyApplication.instance.getResources().getString(R.string.click_to_share_to_instagram);
            notification.icon = R.drawable.ic_launcher;
            notification.tickerText = tickerText;
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.audioStreamType = -1;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The pending intent opens the Instagram-targeted send intent directly, not the
            // chooser; FLAG_UPDATE_CURRENT lets a later export refresh its extras under request
            // code 101.
            PendingIntent pendingIntent =
                PendingIntent.getActivity(MyApplication.instance, 101,
                    share, PendingIntent.FLAG_UPDATE_CURRENT);
            // setLatestEventInfo is gone from the SDK: a builder carries the same fields over.
            notification = new Notification.Builder(MyApplication.instance)
                .setSmallIcon(notification.icon).setTicker(tickerText)
                .setDefaults(notification.defaults).setAutoCancel(true)
                .setContentTitle(MyApplication.instance.getResources().getString(R.string.app_name))
                .setContentText(tickerText).setContentIntent(pendingIntent).build();
            // Posting under 101 replaces the progress notification shown by onProgress.
            notificationManager.notify(101, notification);
          }
        }
      });
    } catch (FFmpegCommandAlreadyRunningException e) {
      // Thrown when this ffmpeg instance is already running a command; it is only logged.
      Log.d("camera", "already run:" + e.getMessage());
      e.printStackTrace();
    }
  }

  ProgressHandler progressHandler;

  int progressCount = 0;

  /**
   * Holds the activity weakly so queued messages do not keep a destroyed activity alive; messages
   * arriving after it is collected are dropped.
   */
  static class ProgressHandler extends Handler {
    WeakReference<ShareActivity> weakReference;
    public static final int MSG_UPDATE_PROGRESS = 1;
    public static final int MSG_DONE = 2;

    public ProgressHandler(ShareActivity activity) {
      this.weakReference = new WeakReference<>(activity);
    }

    @Override public void handleMessage(Message msg) {
      ShareActivity activity = weakReference.get();
      if (activity != null) {
        switch (msg.what) {
          case MSG_UPDATE_PROGRESS:
            activity.updateInstagramProgress((String) msg.obj);
            break;
          case MSG_DONE:
            activity.hideInstagramProgress();
            break;
        }
      }
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Nulling the handler tells the running ffmpeg callbacks the screen is gone, which switches
    // onFinish to the notification path.
    progressHandler = null;
  }

  /**
   * Each platform button waits for the tips dialog to be confirmed; the more button opens the
   * general share dialog at once with the date and location.
   */
  @Override public void onClick(View v) {
    super.onClick(v);
    if (v.getId() == R.id.shareMore_btn) {
      new com.peltanix.dialog.ShareDialog(this, videoDate, videoLocation).show();
      return;
    } else if (v.getId() == R.id.shareIns_btn) {
      showShareTipsDialog(new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          shareToInstagram();
        }
      });
      return;
    } else if (v.getId() == R.id.shareFacebook_btn) {
      showShareTipsDialog(new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          shareToFacebook();
        }
      });
      return;
    } else if (v.getId() == R.id.shareMessenger_btn) {
      showShareTipsDialog(new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          shareToMessenger();
        }
      });
      return;
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwarding here is what makes the FacebookCallback registered in shareToFacebook fire.
    if (facebookCallbackManager != null) {
      facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }
}
