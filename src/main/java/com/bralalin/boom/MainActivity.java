/*
 * Splash screen that starts the FFmpeg binary loading and, after a 2000 ms delay, either reuses
 * today's saved share.json or fetches /meta and stores it. It then opens the camera or the home
 * screen and finishes itself. The inner AsyncTasks are separate media jobs on files under the
 * external "jizha" folder, and their outputs chain by name. ProcessTask concatenates 0–2.mp4 with
 * FFmpeg, and CombineMp4Task appends video and audio tracks into combine-output.mp4.
 * RetrieveEachFrameTask re-encodes that file frame by frame with a counter drawn in, and
 * BuildMP4Task assembles yx.mp4 from 0.mp4 and audio0.mp4.
 */
package com.bralalin.boom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.coremedia.iso.boxes.Container;
import com.facebook.appevents.AppEventsLogger;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.bralalin.util.JsonUtils;
import com.bralalin.util.LocaleUtils;
import com.bralalin.util.TimeUtils;
import com.bralalin.util.network.ResponseCallback;
import com.peltanix.data.UserAccount;
import com.peltanix.dialog.LoadingDialog;
import com.yxcorp.gifshow.media.MediaDecoder;
import com.yxcorp.gifshow.media.builder.MP4Builder;

import gpuimage.utils.VideoFrameWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Locale;

public class MainActivity extends BaseHttpActivity {
    /**
     * Tag shared by every log call in this activity and its inner tasks, so one filter shows the
     * splash, FFmpeg and media-job output together.
     */
    public static  final String  TAG ="camera";

    /**
     * The layout given here must contain startPage_img, because onInitView looks it up and posts
     * the delayed check on it.
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.activity_main;
    }

    @Override
    protected void onInitView() {

        LocaleUtils.release();
        LocaleUtils.getInstance();
        // Loading is started once per splash so that a later FFmpeg execute call, as in
        // ProcessTask, finds the binary in place. A failed load or an unsupported device only
        // leaves a log or a stack trace, and the splash goes on as normal.
        FFmpeg ffmpeg = FFmpeg.getInstance(this);
        try {
            ffmpeg.loadBinary(new FFmpegLoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "load success");
                }

                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                    // onFinish logs the same text as onSuccess, so a single "load success" line
                    // does not by itself tell a success from a failure.
                    Log.d(TAG, "load success");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            e.printStackTrace();
        }


        // The image view serves only as the view the delayed check is posted on.
        ImageView imageView = (ImageView) findViewById(R.id.startPage_img);

        // The 2000 ms splash delay is posted on the view, so checkMeta runs on the UI thread and
        // can show the dialog. A splash that the user has left by then does nothing.
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) checkMeta();
            }
        }, 2000);

    }

    /**
     * Both conditions must hold to skip the network. If the "request-meta" marker is set for today
     * but share.json has been deleted, the request still goes out.
     */
    void checkMeta(){

        if(TimeUtils.todayHasDoneThis("request-meta")
                &&MyApplication.instance.fileManager.getDataFileHelper().exists("share.json")){
            openNext();
        }else{
           // The dialog is final so both callbacks can dismiss it. It is dismissed before
           // openNext, because openNext finishes this activity.
           final LoadingDialog dialog = LoadingDialog.createLoadingDialog(this);
            dialog.show();
            addGetRequest("/meta", new ResponseCallback() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request still moves on, so having no network never keeps the user
                    // on the splash. Any share.json already on disk stays as it was.
                    dialog.dismiss();
                    openNext();
                }

                @Override
                public void onReceiveResponse(Object response) {
                    dialog.dismiss();
                    try{
                        // Only the "data" object is stored, in its JSON text form. If that lookup
                        // gives null, the toString call throws, the catch swallows it, and the app
                        // moves on without rewriting the file.
                        MyApplication.instance.fileManager.writeStringToFile("share.json", JsonUtils.getObject(response,"data").toString());
                    } catch (NullPointerException e){

                    }

                    openNext();
                }
            },null);

        }
    }

    void openNext(){
        // Once "home_page" is marked as done for the running version, later starts go straight to
        // the camera; until then the home screen is shown.
        if(TimeUtils.thisVersionHasDoneThis("home_page")){
            startCameraActivity();
        }
        else {
            startHomeActivity();
        }

        // finish runs after the next activity is started, so pressing Back from that screen does
        // not return to the splash.
        finish();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The deactivateApp call here is paired with activateApp in onResume, so app-event
        // sessions follow the time this screen is in front.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    public void startHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * The time, date and location saved under the CameraCaptureActivity extra keys are passed on
     * under the same keys. If nothing was saved yet, the defaults are -1 and an empty string.
     */
    public void startCameraActivity() {
        Intent intent = new Intent(this, CameraCaptureActivity.class);
        SharedPreferences sp = UserAccount.getSharedPreferences();
        intent.putExtra(CameraCaptureActivity.EXTRA_TIME,sp.getLong(CameraCaptureActivity.EXTRA_TIME,-1));
        intent.putExtra(CameraCaptureActivity.EXTRA_DATE,sp.getString(CameraCaptureActivity.EXTRA_DATE,""));
        intent.putExtra(CameraCaptureActivity.EXTRA_LOCATION,sp.getString(CameraCaptureActivity.EXTRA_LOCATION,""));
        startActivity(intent);
    }
    /**
     * Item 0 sets the configuration locale to English and item 1 to China; any other index leaves
     * the locale unchanged. HomeActivity is then started and this screen finished, so the new
     * screen picks up the updated resources.
     */
    void showLanguageDialog(){
        AlertDialog.Builder alert  = new AlertDialog.Builder(this);
        alert.setTitle("请选择语言");
        alert.setItems(new String[]{"English", "中文"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Resources resources = MainActivity.this.getResources();
                Configuration config = resources.getConfiguration();
                DisplayMetrics dm = resources.getDisplayMetrics();
                switch (which){
                    case 0:
                        config.locale = Locale.ENGLISH;
                        break;
                    case 1:
                        config.locale = Locale.CHINA;
                        break;
                }
                resources.updateConfiguration(config, dm);
                Intent intent = new Intent(MainActivity.this,HomeActivity.class);
                startActivity(intent);
                finish();
            }
        }).show();
    }

    void process(){

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A timing callback is only installed for an OK result. It logs the milliseconds from this
        // moment until the writer reports completion.
        if(resultCode== Activity.RESULT_OK){
            final long startTime = System.currentTimeMillis();
            VideoFrameWriter.getInstance().setCallback(new VideoFrameWriter.Callback() {
                @Override
                public void onComplete(int count) {
                    Log.d(TAG,"total cost:"+(System.currentTimeMillis()-startTime));
                }
            });

        }

    }

    class ProcessTask extends AsyncTask<Void,Integer,Long>{
        @Override
        protected Long doInBackground(Void... params) {
            // Inputs are 0.mp4, 1.mp4 and 2.mp4 in this folder, and the joined stream is copied
            // without re-encoding into black.mp4.
            String rootPath = Environment.getExternalStorageDirectory()+"/jizha/";
            String[] paths = new String[3];
            for(int i=0;i<paths.length;i++){
                paths[i] = rootPath+ String.format(Locale.getDefault(),"%d.mp4",i);
            }
            long  startTime = System.currentTimeMillis();
            try {
                FFmpeg ffmpeg  = FFmpeg.getInstance(MainActivity.this);
                // The command is split on single spaces. The folder path must therefore contain no
                // spaces, or one path would become several arguments.
                ffmpeg.execute(("-i concat:" + paths[0] + "|" + paths[1] + "|" + paths[2] + " -acodec copy -vcodec copy -f mp4 " + rootPath + "black.mp4").split(" ") ,new FFmpegExecuteResponseHandler(){
                    @Override
                    public void onStart() {
                        Log.d(TAG,"onStart");
                    }

                    @Override
                    public void onFinish() {
                        // This handler line logs the full run time measured from startTime. The
                        // value returned below only covers the time until execute returned.
                        Log.d(TAG,"onFinish:"+(System.currentTimeMillis()-startTime));
                    }

                    @Override
                    public void onSuccess(String message) {
                        Log.d(TAG,"onSuccess:"+message);
                    }

                    @Override
                    public void onProgress(String message) {
                        Log.d(TAG,"onProgress:"+message);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d(TAG,"onFailure:"+message);
                    }
                });

            } catch (FFmpegCommandAlreadyRunningException e) {
                // Handle if FFmpeg is already running
                Log.d(TAG,"e:"+e.getMessage());
                e.printStackTrace();
            }
            return System.currentTimeMillis() - startTime;
        }

        @Override
        protected void onPostExecute(Long result) {
            Toast.makeText(MainActivity.this,"total cost:"+result,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads combine-output.mp4, the file CombineMp4Task writes, so that task has to run first.
     * Each frame is drawn with a red "Frame:n" label at (100,100) and re-encoded into handled.mp4.
     */
    class RetrieveEachFrameTask extends AsyncTask<Integer,Integer,Long>{
        @Override
        protected Long doInBackground(Integer... params) {
            String rootPath = Environment.getExternalStorageDirectory()+"/jizha/";
            try {
                long startTime = System.currentTimeMillis();
                MediaDecoder decoder = new MediaDecoder(new File(rootPath+"combine-output.mp4"), 1024,50);
                // One 576×1024 RGB_565 bitmap is reused for every frame: nextBitmap overwrites it
                // and returns false after the last one.
                Bitmap bmp = Bitmap.createBitmap(576,1024,Bitmap.Config.RGB_565);
                int count = 0;
                MP4Builder builder = new MP4Builder(new File(rootPath + "handled.mp4"), "comment", 576, 1024, 50);
                Log.d(TAG,"start decode, duration:"+decoder.getDuration());
                Paint paint = new Paint();
                paint.setTextSize(50);
                paint.setColor(Color.RED);
                while(decoder.nextBitmap(bmp,true)){
                    Canvas canvas = new Canvas(bmp);
                    canvas.drawText("Frame:"+count, 100, 100, paint);
                    // RGB_565 takes 2 bytes per pixel, so each frame copies 576 × 1024 × 2 =
                    // 1,179,648 bytes into a freshly allocated buffer before it goes to the
                    // builder.
                    ByteBuffer bb = ByteBuffer.allocate(bmp.getByteCount());
                    bmp.copyPixelsToBuffer(bb);
                    builder.addVideo(bb.array(),bmp.getByteCount(),44,576,1024,0,false);
                    count++;
                }
                builder.finish();
                Log.d(TAG,count+":"+(System.currentTimeMillis()-startTime));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result is always 0; the frame count and elapsed time appear only in the log.
            return 0L;
        }
    }

    /**
     * params[0] is the number of leading audio samples to drop from each audio file. Without it,
     * the access throws, the catch below runs, and null is returned.
     */
    class CombineMp4Task extends AsyncTask<Integer,Integer,Long>{
        @Override
        protected Long doInBackground(Integer... params) {
            String rootPath = Environment.getExternalStorageDirectory()+"/jizha/";
            long startTime = System.currentTimeMillis();
            Movie output = null;
            try {
                // 0.mp4 supplies the Movie object, but its track list is emptied, so only the
                // appended tracks end up in the output.
                output = MovieCreator.build(rootPath+"0.mp4");
                output.setTracks(new LinkedList<Track>());

            } catch (IOException | RuntimeException e) {
                // Missing or unparsable: there is nothing to combine into.
                e.printStackTrace();
                return null;
            }

            // With count 2, the inputs are 0.mp4, 1.mp4, audio0.mp4 and audio1.mp4.
            int count = 2;
            Track[] movieTracks = new Track[count];
            Track[] audioTracks = new Track[count];
            for(int i=0;i<count;i++){
                try {
                    Movie movie = MovieCreator.build(rootPath+i+".mp4");
                    Movie audio = MovieCreator.build(rootPath+"audio"+i+".mp4");
                    // Only the first track of each file is used. A file with no tracks throws an
                    // IndexOutOfBoundsException, which the RuntimeException branch turns into a
                    // null result.
                    movieTracks[i] = movie.getTracks().get(0);
                    audioTracks[i] = audio.getTracks().get(0);
                    // The audio is cropped from params[0] up to its sample count. For example,
                    // with params[0] = 11 and 400 samples, samples 11–399 are kept, which is 389
                    // samples.
                    audioTracks[i] = new CroppedTrack(audioTracks[i],params[0],audioTracks[i].getSamples().size());
                    Log.d(TAG,i+"samples:"+movieTracks[i].getSamples().size()+":"+audioTracks[i].getSamples().size());
                } catch (IOException | RuntimeException e) {
                    // AppendTrack can't join a file that is missing or unparsable.
                    e.printStackTrace();
                    return null;
                }
            }
            try {
                // AppendTrack joins the tracks in array order, so the clip from file 0 plays
                // before the clip from file 1.
                AppendTrack movieAppendTrack = new AppendTrack(movieTracks);
                output.addTrack(movieAppendTrack);

                AppendTrack audioAppendTrack = new AppendTrack(audioTracks);
                output.addTrack(audioAppendTrack);

                Container out = new DefaultMp4Builder().build(output);
                try (FileOutputStream fos = new FileOutputStream(new File(rootPath+"combine-output.mp4"))) {
                    out.writeContainer(fos.getChannel());
                }
            } catch (IOException e) {
                // A failure while building or writing is only printed. The elapsed time is still
                // returned as if the task had finished.
                e.printStackTrace();
            }

            long cost  = System.currentTimeMillis()-startTime;

            Log.d(TAG,"cost:"+cost);

            return cost;
        }

        /**
         * Replaces <index>.mp4 with its own first track plus the first track of audio<index>.mp4,
         * with the first 11 audio samples dropped.
         */
        public void muxVideoAndAudio(int index){
            String rootPath = Environment.getExternalStorageDirectory()+"/jizha/";

            try {
                Movie output = MovieCreator.build(rootPath+index+".mp4");
                output.setTracks(new LinkedList<Track>());
                // The same file is opened a second time: the first Movie only supplies the output
                // container, and this one supplies the video samples.
                Movie movie = MovieCreator.build(rootPath+index+".mp4");
                Movie audio = MovieCreator.build(rootPath+"audio"+index+".mp4");
                output.addTrack(movie.getTracks().get(0));
                output.addTrack(new CroppedTrack(audio.getTracks().get(0),11,audio.getTracks().get(0).getSamples().size()));
                Container out = new DefaultMp4Builder().build(output);
                // The samples are read from <index>.mp4 while they are written, so the result goes
                // beside it and then takes its place.
                File muxed = new File(rootPath + index + "-muxed.mp4");
                try (FileOutputStream fos = new FileOutputStream(muxed)) {
                    out.writeContainer(fos.getChannel());
                }
                muxed.renameTo(new File(rootPath + index + ".mp4"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

   }

    class ClipVideoTask extends AsyncTask<String,Integer,Integer>{
        @Override
        protected Integer doInBackground(String... params) {
            return null;
        }

    }

    /**
     * Both files are added over the same 0 to 7000 range, with the first two boolean flags swapped
     * between them.
     */
    class BuildMP4Task extends AsyncTask<Integer,Integer,Long>{

        @Override
        protected Long doInBackground(Integer... params) {
            String rootPath = Environment.getExternalStorageDirectory()+"/jizha/";
            try {
                MP4Builder builder = new MP4Builder(new File(rootPath + "yx.mp4"), "comment", 576, 1024, 50);
                builder.addFile(new File(rootPath + "0.mp4"),true,false,false,0L,7000L);
                builder.addFile(new File(rootPath + "audio0.mp4"),false,true,false,0L,7000L);
                builder.finish();
            } catch (IOException e) {
                Log.d(TAG,"build failed:"+e.getMessage());
                e.printStackTrace();
            }
            return 0L;
        }
    }

}
