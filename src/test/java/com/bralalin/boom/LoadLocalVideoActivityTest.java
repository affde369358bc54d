/*
 * Starts LoadLocalVideoActivity as the camera's gallery button does. On start it asks for any
 * video with GET_CONTENT under REQUEST_CODE_CHOOSE_VIDEO. A chosen content URI is set on the
 * VideoView and played, playback restarts when it completes, and the cancel button finishes the
 * screen. A cancelled pick finishes the screen at once.
 */
package com.bralalin.boom;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local video, started as the camera's gallery button starts it. */
@RunWith(RobolectricTestRunner.class)
public class LoadLocalVideoActivityTest {

    Activity start() {
        return Robolectric.buildActivity(LoadLocalVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoadLocalVideoActivity.class)).setup().get();
    }

    @Test
    public void playsTheChosenVideoInALoopAndClosesOnCancel() {
        Activity activity = start();
        // Setting up the activity is enough to start the chooser; no click is needed.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ask.intent.getAction());
        assertEquals("video/*", ask.intent.getType());
        assertEquals(CameraCaptureActivity.REQUEST_CODE_CHOOSE_VIDEO, ask.requestCode);

        Uri video = Uri.parse("content://media/external/video/media/7");
        // The chooser's answer is delivered as the result for the same request.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(video));
        ShadowVideoView player = shadowOf((android.widget.VideoView) activity.findViewById(R.id.video_view));
        assertEquals(video.toString(), player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertFalse(activity.isFinishing());

        // Pausing first means the START state afterwards can only come from the completion
        // listener restarting playback.
        activity.<android.widget.VideoView>findViewById(R.id.video_view).pause();
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        activity.findViewById(R.id.cancel_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noChoiceClosesIt() {
        Activity activity = start();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The cancelled result carries no intent at all, so there is no data to read.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
