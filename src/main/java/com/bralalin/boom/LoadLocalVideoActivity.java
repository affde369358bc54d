/*
 * Opens a system picker for any video as soon as the view is set up, then plays the chosen clip in
 * the full-screen view. onInitView stores the view and launches the picker; onActivityResult
 * checks the answer, loads its URI into that same view and installs a listener that reloads and
 * restarts it at each end.
 */
package com.bralalin.boom;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.bralalin.view.FullScreenVideoView;

/**
 * Asks the system for a video and plays the chosen one in a loop. Cancel, or no choice, closes it.
 */
public class LoadLocalVideoActivity extends BaseActivity {
    FullScreenVideoView videoView;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_load_local_video;
    }

    @Override
    protected void onInitView() {
        videoView = (FullScreenVideoView) findViewById(R.id.video_view);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Sent with CameraCaptureActivity's request code, which onActivityResult checks to
        // recognise this picker's answer.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(intent, CameraCaptureActivity.REQUEST_CODE_CHOOSE_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes leave the activity open and untouched.
        if (requestCode != CameraCaptureActivity.REQUEST_CODE_CHOOSE_VIDEO) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        // Final so the completion listener can capture and reload the same URI.
        final Uri video = data.getData();
        videoView.setVideoURI(video);
        videoView.start();
        // Restarted on every completion so the clip loops.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.setVideoURI(video);
                videoView.start();
            }
        });
    }
}
