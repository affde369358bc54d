/*
 * Offers sharing of the recorded video to Weixin, QQ, Qzone or any app that takes a video, each
 * started from the base class tips dialog. Weixin and QQ go through shareTo, which sends the file
 * at shareFilePath and a generated caption in an ACTION_SEND intent aimed at one package.
 * shareMore sends the same intent with no package, and Qzone goes through the Tencent SDK instead.
 * Each of these copies the caption to the clipboard.
 */
package com.bralalin.boom;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.bralalin.view.CustomToast;

import java.io.File;

public class ZHShareActivity extends BaseShareActivity {

  @Override
  protected int getLayoutRes() {
    return R.layout.activity_share_zh;
  }

  /**
   * Static, so one Tencent instance is created by the first onInitView and reused by later
   * activities.
   */
  static Tencent tencent;

  @Override protected void onInitView() {
    super.onInitView();

    if (tencent==null) {
      tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
    }

    findViewById(R.id.shareWeixin_btn).setOnClickListener(this);
    findViewById(R.id.shareQQ_btn).setOnClickListener(this);
    findViewById(R.id.shareQzone_btn).setOnClickListener(this);
    findViewById(R.id.shareMore_btn).setOnClickListener(this);
  }



  /**
   * The more button here also waits for the tips dialog before sharing.
   */
  @Override public void onClick(View v) {
    super.onClick(v);
    if (v.getId() == R.id.shareWeixin_btn) {
      showShareTipsDialog(new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          shareToWeixin();
        }
      });
      return;
    }
    else if(v.getId() == R.id.shareQQ_btn) {
      showShareTipsDialog(new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          shareToQQ();
        }
      });
      return;
    }
    else if(v.getId() == R.id.shareQzone_btn) {
      showShareTipsDialog(new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          shareToQzone();
        }
      });
      return;
    }
    else if(v.getId() == R.id.shareMore_btn) {
      showShareTipsDialog(new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          shareMore();
        }
      });
      return;
    }
  }

  /**
   * name only fills the not-installed toast; the intent is started only when isIntentWillAccepted
   * finds an app in package pkg.
   */
  void shareTo(String name,String pkg) {
    Intent intent = new Intent();
    intent.setPackage(pkg);
    intent.setAction(Intent.ACTION_SEND);
    intent.setType("video/*");
    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shareFilePath)));
    intent.putExtra(Intent.EXTRA_TEXT, generateShareText("shareCommon", videoDate, videoLocation));
    MyApplication.copyText(intent.getStringExtra(Intent.EXTRA_TEXT));
    if (isIntentWillAccepted(intent)) startActivity(intent);
    else CustomToast.showToast("未安装" + name, false, false);
  }

  void shareToWeixin() {
    shareTo("微信", "com.tencent.mm");
  }

  void shareToQQ() {
    shareTo("QQ", "com.tencent.mobileqq");
  }

  /**
   * Typed text/plain while still carrying the video stream; a toast shown before launch asks for
   * the video to be added by hand, and no caption is copied here.
   */
  void shareToWeibo() {
    Intent intent = new Intent();
    intent.setPackage(
        "com.sina.weibo");
    intent.setAction(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shareFilePath)));
    intent.putExtra(Intent.EXTRA_TEXT, generateShareText("shareCommon", videoDate, videoLocation));
    if (isIntentWillAccepted(intent)) {
      CustomToast.showToast("请手动添加视频", true, true);
      startActivity(intent);
    }
    else CustomToast.showToast("未安装微博", false, false);
  }

  /**
   * No package is set, so the system picks among every app that takes the video.
   */
  void shareMore() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.setType("video/*");
    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shareFilePath)));
    intent.putExtra(Intent.EXTRA_TEXT, generateShareText("shareCommon", videoDate, videoLocation));
    MyApplication.copyText(intent.getStringExtra(Intent.EXTRA_TEXT));
    startActivity(intent);
  }

  void shareToQzone() {
    Bundle params = new Bundle();

    // These keys are read by the Tencent SDK; videoPath is the raw file path, not a Uri as in the
    // intents.
    params.putInt("req_type", 4);
    params.putString("videoPath", shareFilePath);
    params.putString("summary", generateShareText("shareCommon", videoDate, videoLocation));

    MyApplication.copyText(params.getString("summary"));

    // The outcome is only logged; the caption has already been copied.
    tencent.publishToQzone(this, params, new IUiListener() {
      @Override public void onComplete(Object o) {
        Log.d("camera", "qzone complete:" + o);
      }

      @Override public void onError(UiError uiError) {
        Log.d("camera",
            "qzone error:" + uiError.errorDetail + "," + uiError.errorMessage + "," + uiError.errorCode);
      }

      @Override public void onCancel() {
        Log.d("camera", "qzone cancel:");
      }
    });
  }
}
