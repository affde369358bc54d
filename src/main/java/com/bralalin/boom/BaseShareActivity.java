/*
 * Turns the recorded takes in the temp directory (i.mp4 for video, audioi.mp4 for audio) into one
 * MP4 on a background task. It copies that clip to DCIM, has the gallery pick it up, then plays it
 * in a loop and uploads it. onInitView starts a progress bar and an animated caption, then starts
 * CombineMP4Task after one second. onPostExecute either closes the screen on failure or shows the
 * result, and finish deletes the joined clip. Static helpers build share captions from templates
 * loaded by the task and check whether an intent can be handled.
 */
package com.bralalin.boom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.grafika.gles.Texture2dProgram;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.bralalin.util.JsonUtils;
import com.bralalin.util.LocaleUtils;
import com.bralalin.util.TimeUtils;
import com.bralalin.util.file.FileManager;
import com.bralalin.view.FullScreenVideoView;
import com.peltanix.data.UserAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class BaseShareActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Name of the joined clip in TMP_DIR; the task writes it, the player and upload read it, and
     * finish deletes it.
     */
    public static final String OUTPUT_NAME = "TimeTravel.mp4";
    public static final int REQUEST_CODE_SHARE_TO_MESSENGER = 101;
    public static final String EXTRA_VIDEO_COUNT = "video-count";
    public static final String EXTRA_VIDEO_DURATION = "video-duration";
    /**
     * Parsed share templates, filled by the background task and read by generateShareText; being
     * static, they are shared by all instances until finish clears them.
     */
    public static Object shareTemplates;
    /**
     * Set only in setupVideoView, so onResume and onPause leave the video view alone until a clip
     * exists.
     */
    boolean isInitialized = false;
    String shareFilePath = "";
    long videoTime = 0;
    String videoDate = null;
    String videoLocation = null;
    int dotCount = 0;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_share;
    }


    FullScreenVideoView contentVideoView;
    ProgressBar saveProgressBar;

    @Override
    protected void onInitView() {
        videoTime = getIntent().getLongExtra(CameraCaptureActivity.EXTRA_TIME, 0);
        videoDate = getIntent().getStringExtra(CameraCaptureActivity.EXTRA_DATE);
        videoLocation = getIntent().getStringExtra(CameraCaptureActivity.EXTRA_LOCATION);
        contentVideoView = (FullScreenVideoView) findViewById(R.id.content_vv);
        saveProgressBar = (ProgressBar) findViewById(R.id.save_pb);
        // The bar starts at 10 before the task runs; the task's first report is at least
        // BASE_PROGRESS.
        saveProgressBar.setProgress(10);
        // After one second the task runs with the take count from the intent, which defaults to 0.
        saveProgressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                new CombineMP4Task().execute(getIntent().getIntExtra(EXTRA_VIDEO_COUNT, 0));
            }
        }, 1000);
        findViewById(R.id.done_tv).setOnClickListener(this);
        throughWormholeTextView = (TextView) findViewById(R.id.progress_tv);
        // Starts the caption animation; it reposts itself every 500 ms until onPostExecute removes
        // it.
        throughWormholeTextView.post(throughWormholeRunnable);
    }

    /**
     * Progress scale: the take loop reports from 20 up to below 80, and a finished write reports
     * 100.
     */
    static final int BASE_PROGRESS = 20;
    TextView throughWormholeTextView;
    Runnable throughWormholeRunnable = new Runnable() {
        @Override
        public void run() {
            throughWormholeTextView.setText(getResources().getString(R.string.passing_through_wormhole) + generateDots(dotCount));
            dotCount++;
            // dotCount cycles 0..5, so the caption shows from zero to five trailing dots before
            // starting over.
            if (dotCount > 5) dotCount = 0;
            throughWormholeTextView.postDelayed(this, 500);
        }
    };

    /**
     * A count of zero or less returns an empty string.
     */
    String generateDots(int count) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++) sb.append('.');
        return sb.toString();
    }

    class CombineMP4Task extends AsyncTask<Integer, Integer, Long> {

        @Override
        protected Long doInBackground(Integer... params) {
            String rootPath = MyApplication.TMP_DIR.getAbsolutePath() + "/";
            long start = System.currentTimeMillis();

            Movie result = null;
            try {
                Log.i("camera", "root:" + rootPath + "0.mp4");
                // 0.mp4 serves only as a template movie: its tracks are replaced with an empty
                // list, so the result holds just the appended tracks added later.
                result = MovieCreator.build(rootPath + "0.mp4");
                result.setTracks(new LinkedList<Track>());
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                Log.d("camera", "e:" + e.getMessage());
                // Missing or unparsable: no clip can be made, and the takes stay.
                return null;
            }

            int videoCount = params[0];
            Track[] videoTracks = new Track[videoCount];
            Track[] audioTracks = new Track[videoCount];

            float videoLength = 0;
            float audioLength = 0;
            for (int i = 0; i < videoCount; i++) {
                try {
                    Movie movie = MovieCreator.build(rootPath + i + ".mp4");
                    Movie audio = MovieCreator.build(rootPath + "audio" + i + ".mp4");
                    videoTracks[i] = movie.getTracks().get(0);
                    audioTracks[i] = audio.getTracks().get(0);

                    // With the pull effect, each audio track keeps only the samples from index 11
                    // onward.
                    if (CameraCaptureActivity.sProgramType == Texture2dProgram.ProgramType.TEXTURE_PULL_EFFECT) {
                        audioTracks[i] = new CroppedTrack(audioTracks[i], 11, audioTracks[i].getSamples().size());
                    }
                    // Lengths are summed in seconds as duration divided by timescale; for example,
                    // 90000 units at a timescale of 30000 gives 3.0.
                    videoLength += (float) videoTracks[i].getDuration() / movie.getTimescale();
                    audioLength += (float) audioTracks[i].getDuration() / audio.getTimescale();

                    // Integer math: with 3 takes this reports 20, 40 and 60.
                    publishProgress(BASE_PROGRESS + 60 * i / videoCount);
                } catch (IOException | RuntimeException e) {
                    // AppendTrack can't join a take that is missing or unparsable.
                    e.printStackTrace();
                    return null;
                }
            }

            // Append all video and audio segments into one output file
            try {
                // AppendTrack joins the segments in index order, so take 0 plays first.
                result.addTrack(new AppendTrack(videoTracks));
                AppendTrack audioTrack = new AppendTrack(audioTracks);
                result.addTrack(audioTrack);

                Container out = new DefaultMp4Builder().build(result);
                // Try-with-resources closes the stream even if writing the container throws.
                try (FileOutputStream fos = new FileOutputStream(new File(rootPath + OUTPUT_NAME))) {
                    out.writeContainer(fos.getChannel());
                }
                publishProgress(100);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // Only a written clip gets here, so the segment files are no longer needed.
            deleteFiles(videoCount);

            // The templates are read here, off the main thread, so they are ready once the clip is
            // shown.
            shareTemplates = JsonUtils.parse(MyApplication.instance.fileManager.readStringFromFile("share.json"));

            String albumPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/";
            // The timestamp is to the second, so each save gets its own album file name.
            String dstFile = String.format(Locale.getDefault(), "0BOOM_%s.mp4", TimeUtils.timestampToDateString(System.currentTimeMillis(), "yyyyMMdd_HHmmss"));
            FileManager.copyFile(rootPath + "/" + OUTPUT_NAME, albumPath + dstFile);

            // Registers the copy so gallery apps can list it.
            updateGallery(albumPath + dstFile);
            long time = System.currentTimeMillis() - start;
            Log.d("camera", "cost:" + time);
            return time;
        }


        /**
         * File.delete returns false instead of throwing for a missing file, and those results are
         * ignored.
         */
        void deleteFiles(int videoCount) {
            String rootPath = MyApplication.TMP_DIR.getAbsolutePath() + "/";
            try {
                for (int i = 0; i < videoCount; i++) {
                    File f = new File(rootPath + i + ".mp4");
                    File fa = new File(rootPath + "audio" + i + ".mp4");
                    f.delete();
                    fa.delete();
                }
            } catch (Exception ex) {

            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread with the values passed to publishProgress.
            saveProgressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Long aLong) {
            // null: no clip was made, so nothing is saved, played or sent, and the screen closes.
            if (aLong == null) {
                finish();
                return;
            }
            // Must be set before upload, which reads shareFilePath.
            shareFilePath = MyApplication.TMP_DIR.getAbsolutePath() + "/" + OUTPUT_NAME;
            findViewById(R.id.done_tv).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.save_tv)).setText(R.string.saved);

            saveProgressBar.setVisibility(View.INVISIBLE);
            // Stops the reposting dot animation before its view is hidden.
            throughWormholeTextView.removeCallbacks(throughWormholeRunnable);
            throughWormholeTextView.setVisibility(View.GONE);

            setupVideoView();
            upload();
        }
    }

    void setupVideoView() {
        isInitialized = true;
        contentVideoView.setVideoPath(MyApplication.TMP_DIR.getAbsolutePath() + "/" + OUTPUT_NAME);
        contentVideoView.start();
        // Looping is done by reloading the path and starting again whenever playback completes.
        contentVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                contentVideoView.setVideoPath(MyApplication.TMP_DIR.getAbsolutePath() + "/" + OUTPUT_NAME);
                contentVideoView.start();
            }
        });
        contentVideoView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the view has been laid out and has a height. The width follows the
                // preview ratio: a height of 1280 with preview width 1280 and height 720 gives
                // 1280*720/1280 = 720. Multiplying first keeps the integer result from truncating
                // to zero.
                contentVideoView.setSize(contentVideoView.getHeight() * CameraCaptureActivity.mCameraPreviewHeight / CameraCaptureActivity.mCameraPreviewWidth, contentVideoView.getHeight());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isInitialized) {
            // Playback stopped in onPause cannot resume, so the clip is loaded again from its
            // path.
            contentVideoView.setVideoPath(MyApplication.TMP_DIR.getAbsolutePath() + "/" + OUTPUT_NAME);
            contentVideoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isInitialized) {
            contentVideoView.stopPlayback();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done_tv) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Every close reports RESULT_OK, including when no clip was made, and removes the joined
        // clip from the temp directory.
        setResult(RESULT_OK);
        shareTemplates = null;
        new File(MyApplication.TMP_DIR, OUTPUT_NAME).delete();
        super.finish();
    }

    void upload() {
        HashMap<String, Object> body = new HashMap<>();
        // Besides the clip, the form carries the recording time, date text, location and preview
        // size taken from the intent and CameraCaptureActivity.
        body.put("video", new File(shareFilePath));
        body.put("videoTimeMillis", getIntent().getLongExtra(CameraCaptureActivity.EXTRA_TIME, 0));
        body.put("videoTimeStr", getIntent().getStringExtra(CameraCaptureActivity.EXTRA_DATE));
        body.put("videoLocation", getIntent().getStringExtra(CameraCaptureActivity.EXTRA_LOCATION));
        body.put("width", CameraCaptureActivity.mCameraPreviewWidth);
        body.put("height", CameraCaptureActivity.mCameraPreviewHeight);
        MyApplication.instance.fileManager.upload(UserAccount.MAIN_HOST + "/upload", body, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });
    }

    void updateGallery(String path) {
        // Before API 19 a media-mounted broadcast is sent for the file; from 19 on
        // MediaScannerConnection scans just that path and logs the resulting URI.
        if (Build.VERSION.SDK_INT < 19) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(path))));
        } else {
            MediaScannerConnection.scanFile(this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("camera", "Scanned " + path + ":");
                    Log.i("camera", "-> uri=" + uri);
                }
            });
        }
    }


    public static String generateShareText(String tag, String date, String location) {
        // The template key is the tag, with "Cn" appended for a Chinese locale. A missing key
        // yields "".
        String language = LocaleUtils.getInstance().isChinese() ? "Cn" : "";
        // For example, the template "{time} at {location}" with date "noon" and location "Paris"
        // gives "noon at Paris".
        return JsonUtils.getString(shareTemplates, tag + language, "")
                .replace("{time}", date).replace("{location}", location);
    }

    public static boolean isIntentWillAccepted(Intent intent) {
        PackageManager manager = MyApplication.instance.getPackageManager();
        List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
        // True when at least one activity can handle the intent, which lets callers avoid starting
        // one that has no handler.
        return apps != null && apps.size() > 0;
    }

    protected void showShareTipsDialog(DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(R.string.copy_caption_tips);
        builder.setPositiveButton(R.string.got_it, onClickListener);
        // The dialog cannot be dismissed by back or an outside tap, so the positive button is the
        // only way out and the listener always runs.
        builder.setCancelable(false);
        builder.show();
    }
}
