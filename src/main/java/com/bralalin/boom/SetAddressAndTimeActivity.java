/*
 * Lets the user pick a place and a date (a year from a server-supplied list, plus a month and a
 * day) and hands them back to the camera screen. The year list comes either from a per-locale JSON
 * cache file or from a GET request. Either way it goes through handleTimes and then setupTimes,
 * which fill the three wheels. Turning any wheel calls onChanged, which rebuilds the day wheel
 * when needed and recomputes selectedTime and selectedTimeString. The completion button validates
 * the input, saves the choices to shared preferences, and either returns them as a result or
 * starts CameraCaptureActivity with them.
 */
package com.bralalin.boom;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.bralalin.util.DensityUtils;
import com.bralalin.util.JsonUtils;
import com.bralalin.util.LocaleUtils;
import com.bralalin.util.TimeUtils;
import com.bralalin.util.network.ResponseCallback;
import com.bralalin.view.CustomToast;
import com.bralalin.view.FullScreenVideoView;
import com.peltanix.data.UserAccount;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SetAddressAndTimeActivity extends BaseHttpActivity implements View.OnClickListener,OnWheelChangedListener{


    /**
     * Preference keys for the last wheel positions, saved in onClick and read back in handleTimes.
     * The day value is stored 1-based and the other two 0-based.
     */
    public static final String KEY_YEAR_INDEX = "yearIndex";
    public static final String KEY_MONTH_INDEX = "monthIndex";
    public static final String KEY_DAY_INDEX = "dayIndex";

    public static final String EXTRA_TYPE = MyApplication.packageName+".type";
    public static final String EXTRA_TIMESTRING = "timestring";
    public static final String EXTRA_LOCATION = "location";
    public static final String EXTRA_TIMESTAMP = "timestamp";
    /**
     * Marker value of EXTRA_TIMESTRING that makes setupTimes show the hint text instead of a
     * preset date.
     */
    public static final String EMPTY_DATE = "empty";

    /**
     * Cache file names for the raw "data" object of the time list, one per language. handleTimes
     * writes them and LoadLocalTimes reads them back.
     */
    public static final String EN_TIMES_CACHE = "en-times.json";
    public static final String CN_TIMES_CACHE = "cn-times.json";

    EditText locationEditText;
    TextView timeTextView;
    WheelView yearWheelView;
    WheelView monthWheelView;
    WheelView dayWheelView;

    public static final int TYPE_ADD = 1;
    public static final int TYPE_EDIT = 2;


    /**
     * One JSON entry per selectable year. "str" is its label, and "time" is used as the start of
     * that year in milliseconds. The wheel position of yearWheelView indexes straight into this
     * array.
     */
    Object[] allTimes;

    int initYearIndex = 0;
    int initMonthIndex = 0;
    /**
     * Day defaults to 1 because it is kept 1-based, unlike the year and month indices.
     */
    int initDayIndex = 1;
    /**
     * Start of the chosen day in milliseconds, set in updateTimeText or taken from
     * EXTRA_TIMESTAMP. onClick adds the current time of day to it.
     */
    long selectedTime;
    String selectedTimeString;
    String selectedDate;


    @Override
    protected int getLayoutRes() {
        return R.layout.activity_set_address_and_time;
    }

    @Override
    protected void onInitView() {
        final FullScreenVideoView videoView = (FullScreenVideoView) findViewById(R.id.videoView);
        // The map video loops by setting the same resource URI again and restarting it when
        // playback completes.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/"
                + R.raw.world_map_rotate));
        videoView.keepRatio(false);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("camera", "what:"+what+"extra:"+extra);
                // Returning true marks the error as handled, so MediaPlayer neither shows its
                // error dialog nor calls the completion listener, and the loop stops.
                return true;
            }
        });
        videoView.start();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/"
                        + R.raw.world_map_rotate));
                videoView.start();
            }
        });

        findViewById(R.id.complete_btn).setOnClickListener(this);
        timeTextView = (TextView) findViewById(R.id.time_tv);

        timeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.time_layout).setVisibility(View.VISIBLE);

                hideSoftInput();
            }
        });

        locationEditText = (EditText)findViewById(R.id.address_et);
        // The location from the intent wins. When it is absent or empty, the address saved by the
        // last onClick is used instead.
        locationEditText.setText(getIntent().getStringExtra(EXTRA_LOCATION));

        if(TextUtils.isEmpty(locationEditText.getText())){
            locationEditText.setText(UserAccount.getSharedPreferences().getString(CameraCaptureActivity.EXTRA_LOCATION, ""));
        }


        // English layouts place month, day and year in wheel slots 0, 1 and 2. Other locales use
        // year, month, day. The fields always refer to the logical wheel, whatever its position.
        if(LocaleUtils.getInstance().isEnglish()) {
            yearWheelView = (WheelView)findViewById(R.id.wheelView2);
            monthWheelView = (WheelView)findViewById(R.id.wheelView0);
            dayWheelView = (WheelView)findViewById(R.id.wheelView1);
        }else{
            yearWheelView = (WheelView)findViewById(R.id.wheelView0);
            monthWheelView = (WheelView)findViewById(R.id.wheelView1);
            dayWheelView = (WheelView)findViewById(R.id.wheelView2);
        }
        yearWheelView.addChangingListener(this);
        monthWheelView.addChangingListener(this);
        dayWheelView.addChangingListener(this);
        resizeWheelViews();


        boolean loadFromServer = true;

        // The local cache is used only when todayHasDoneThis returns true and a cache file exists
        // for the current locale. A locale that is neither English nor Chinese always goes to the
        // server.
        if(TimeUtils.todayHasDoneThis("get_times")) {
            if (LocaleUtils.getInstance().isEnglish() && MyApplication.instance.fileManager.getDataFileHelper().exists(EN_TIMES_CACHE)) {
                loadFromServer = false;
                new LoadLocalTimes().execute(EN_TIMES_CACHE);
            } else if (LocaleUtils.getInstance().isChinese() && MyApplication.instance.fileManager.getDataFileHelper().exists(CN_TIMES_CACHE)) {
                loadFromServer = false;
                new LoadLocalTimes().execute(CN_TIMES_CACHE);
            }
        }

        if(loadFromServer){
            showLoadingView();

            // Any non-English locale asks the server with language=cn. On an error the wheels stay
            // empty and allTimes stays null.
            addGetRequest("/time/list?language=" + (LocaleUtils.getInstance().isEnglish() ? "en" : "cn"), new ResponseCallback() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLoadingView();
                    CustomToast.showToast(R.string.network_error, false, false);
                }

                @Override
                public void onReceiveResponse(Object response) {
                    hideLoadingView();
                    // handleTimes must run before setupTimes, since setupTimes reads allTimes and
                    // the init indices it sets.
                    handleTimes(JsonUtils.getObject(response, "data"));

                    setupTimes();
                }
            }, null);
        }



    }

    void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // Hides the keyboard opened by the address field before the time wheels are shown.
        if(imm.isActive()){
            imm.hideSoftInputFromWindow(locationEditText.getWindowToken(), 0);
        }
    }


    void handleTimes(Object data) {
        // Rebuilds allTimes from data.list, then picks the initial wheel positions. Saved
        // preferences win over the server's "default" values.
        Object times = JsonUtils.getObject(data, "list");
        int originLength = JsonUtils.length(times);
        allTimes = new Object[originLength];
        Object defaults = JsonUtils.getObject(data, "default");

        // Only a month that was never saved falls back to the server default month.
        initMonthIndex = UserAccount.getSharedPreferences().getInt(KEY_MONTH_INDEX,0);
        if(!UserAccount.getSharedPreferences().contains(KEY_MONTH_INDEX)){
            initMonthIndex = JsonUtils.getInteger(defaults,"month",0);
        }
        // The day index is stored 1-based, which is why onClick saves getCurrentItem()+1. Only a
        // day that was never saved falls back to the server default.
        initDayIndex = UserAccount.getSharedPreferences().getInt(KEY_DAY_INDEX,1);
        if(!UserAccount.getSharedPreferences().contains(KEY_DAY_INDEX)) {
            initDayIndex = JsonUtils.getInteger(defaults, "dayOfMonth", 1);
        }

        // A year that was never saved falls back below to the first list entry marked
        // "default" == 1. If none is marked, it stays 0.
        initYearIndex = UserAccount.getSharedPreferences().getInt(KEY_YEAR_INDEX,0);

        for(int i = 0;i<originLength;i++){
            allTimes[i] = JsonUtils.getObject(times,i);

            // The initYearIndex == 0 test stops the search after the first match. An entry marked
            // at index 0 also keeps the index at 0.
            if(!UserAccount.getSharedPreferences().contains(KEY_YEAR_INDEX) && initYearIndex == 0 && JsonUtils.getInteger(allTimes[i],"default",0) == 1){
                initYearIndex = i;
            }

        }

        // The whole data object is written back to the locale's cache, so a load from the cache
        // rewrites the same file.
        MyApplication.instance.fileManager.writeStringToFile(LocaleUtils.getInstance().isChinese() ? CN_TIMES_CACHE : EN_TIMES_CACHE, data.toString());
    }




    void resizeWheelViews(){
        // The casts require each wheel's parent to be a LinearLayout. The year wheel gets twice
        // the width of the other two, because its labels are strings from the server.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)yearWheelView.getLayoutParams();

        layoutParams.width = DensityUtils.dp2px(200);
        yearWheelView.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)monthWheelView.getLayoutParams();
        layoutParams.width = DensityUtils.dp2px(100);
        monthWheelView.setLayoutParams(layoutParams);


        layoutParams = (LinearLayout.LayoutParams)dayWheelView.getLayoutParams();
        layoutParams.width = DensityUtils.dp2px(100);
        dayWheelView.setLayoutParams(layoutParams);
    }


    String[] retrieveYears() {
        String[] result = new String[allTimes.length];

        for(int i=0;i<result.length;i++){
            // An entry without "str" shows as an empty row, so it keeps its place and the indices
            // still match allTimes.
            result[i] = JsonUtils.getString(allTimes[i],"str","");
        }

        return result;
    }

    void setupTimes() {
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(this, retrieveYears());
        adapter.setTextSize(16);
        yearWheelView.setViewAdapter(adapter);
        // The year wheel is set before setupDay reads getCurrentItem, so the day count comes from
        // the initial year.
        yearWheelView.setCurrentItem(initYearIndex);

        setupMonth();
        // Here the month is 1-based, hence +1. Passing a positive month means the timestamp is not
        // used for the month, only for the leap year.
        setupDay(JsonUtils.getLong(allTimes[yearWheelView.getCurrentItem()], "time", 0),initMonthIndex+1);

        // The preset text from the caller is applied last, so it is what first shows in
        // timeTextView. If EXTRA_TIMESTRING is absent, selectedTimeString stays null and
        // paramsValid rejects it until a wheel is turned.
        if(!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_TIMESTRING))){
            if(EMPTY_DATE.equals(getIntent().getStringExtra(EXTRA_TIMESTRING))){
                timeTextView.setTextColor(getResources().getColor(R.color.common_hint));
                timeTextView.setText(R.string.input_time_to_time_travel_to);
                selectedTimeString = "";

            }else{
                timeTextView.setTextColor(getResources().getColor(R.color.common_dark_gray));
                timeTextView.setText(getIntent().getStringExtra(EXTRA_TIMESTRING));
                selectedTimeString = timeTextView.getText().toString();
            }
        }
        // -1 is the marker for "no timestamp passed". In that case selectedTime keeps its value
        // until updateTimeText sets it.
        if(getIntent().getLongExtra(EXTRA_TIMESTAMP,-1) != -1){
            selectedTime = getIntent().getLongExtra(EXTRA_TIMESTAMP,-1);
        }
    }


    void setupMonth() {
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(this, LocaleUtils.getInstance().getMonths());
        adapter.setTextSize(16);

        monthWheelView.setViewAdapter(adapter);
        monthWheelView.setCurrentItem(initMonthIndex);
        // Cyclic wheels wrap from December back to January, and from the last day back to day 1.
        monthWheelView.setCyclic(true);
    }

    void setupDay(long yearInMillis, int month) {
        int[] days;
        if (TimeUtils.isLeapYear(yearInMillis)) {
            days = TimeUtils.DAYS_OF_LEAP_YEAR_MONTH;
        } else {
            days = TimeUtils.DAYS_OF_MONTH;
        }
        // currentMonth is 1-based. When month is not positive, it is taken from the two-digit "MM"
        // of yearInMillis, so a timestamp in February gives 2 and indexes days[1].
        int currentMonth = month>0 ? month : Integer.valueOf(TimeUtils.timestampToDateString(yearInMillis,"MM"));

        // The day range is 1 to the month's length in the leap or common table, so February gets
        // one more day in a leap year.
        NumericWheelAdapter adapter = new NumericWheelAdapter(this,1,days[currentMonth-1]);
        adapter.setTextSize(16);

        dayWheelView.setViewAdapter(adapter);
        // Each rebuild moves the day wheel back to initDayIndex-1 instead of keeping the day shown
        // before the rebuild.
        dayWheelView.setCurrentItem(initDayIndex-1);
        dayWheelView.setCyclic(true);
    }

    boolean paramsValid() {
        // Checks run in order and stop at the first failure, so only one toast shows at a time:
        // time first, then location, then length.
        if (TextUtils.isEmpty(selectedTimeString)) {
            CustomToast.showToast( R.string.input_time_to_time_travel_to,false, false);
            return false;
        }
        if (TextUtils.isEmpty(locationEditText.getText())) {
            CustomToast.showToast( R.string.input_where_to_time_travel_to,false, false);
            return false;
        }
        // Compares the weighted count from countLocationCharacter, not text.length(), with the
        // limit from resources.
        if (countLocationCharacter() > getResources().getInteger(R.integer.location_character_limit)) {
            CustomToast.showToast( R.string.word_limit_tips,  false, false);
            return false;
        }

        return true;
    }

    // Characters below 0xFF count as one, all others as two.
    int countLocationCharacter() {
        if(TextUtils.isEmpty(locationEditText.getText())){
            return 0;
        }

        String text = locationEditText.getText().toString();
        int count = 0;
        // For example "Rome" counts 4, while four CJK characters count 8.
        for(int i=0;i< text.length();i++){
            if(text.charAt(i) < 255){
                count++;
            }else{
                count = count + 2;
            }
        }

        return count;
    }


    @Override
    public void onClick(View v) {
        // Invalid input leaves the screen open. The toast from paramsValid explains what is
        // missing.
        if (!paramsValid()) {
            return;
        }

        Intent data = new Intent();
        data.putExtra(CameraCaptureActivity.EXTRA_LOCATION, locationEditText.getText().toString());
        // The stored day start plus the time of day now gives a full timestamp on the chosen date.
        data.putExtra(CameraCaptureActivity.EXTRA_TIME, selectedTime+ millisSinceDayBegin());
        data.putExtra(CameraCaptureActivity.EXTRA_DATE, selectedTimeString);

        // commit writes synchronously, so the saved position and address are stored before finish.
        // The day is stored +1 to match the 1-based reading in handleTimes.
        UserAccount.getSharedPreferences().edit()
                .putString(CameraCaptureActivity.EXTRA_LOCATION,locationEditText.getText().toString())
                .putInt(KEY_YEAR_INDEX,yearWheelView.getCurrentItem())
                .putInt(KEY_MONTH_INDEX,monthWheelView.getCurrentItem())
                .putInt(KEY_DAY_INDEX,dayWheelView.getCurrentItem()+1)
                .putLong(CameraCaptureActivity.EXTRA_TIME,data.getLongExtra(CameraCaptureActivity.EXTRA_TIME,0))
                .putString(CameraCaptureActivity.EXTRA_DATE,data.getStringExtra(CameraCaptureActivity.EXTRA_DATE))
                .commit();

        // A missing EXTRA_TYPE counts as TYPE_ADD, which returns the data to the caller. TYPE_EDIT
        // instead opens CameraCaptureActivity with the same extras.
        if(getIntent().getIntExtra(EXTRA_TYPE,TYPE_ADD) == TYPE_ADD) {
            setResult(RESULT_OK,data);
        }else{
            data.setClass(this,CameraCaptureActivity.class);
            startActivity(data);
        }

        finish();
    }

    long millisSinceDayBegin(){
        Calendar calendar = Calendar.getInstance();
        // Uses the device's default time zone. For example, 14:30:05 gives (14*3600 + 30*60 +
        // 5)*1000 = 52,205,000.
        return  (calendar.get(Calendar.HOUR_OF_DAY)*3600L + calendar.get(Calendar.MINUTE)*60L+calendar.get(Calendar.SECOND)) * 1000L;
    }

    long millisSinceYearBegin(long yearInMillis,int month,int day) {
        // Leap status comes from the year's start timestamp and picks between the two day-offset
        // paths.
        if(TimeUtils.isLeapYear(yearInMillis)){
            return millisSinceLeapYearBegin(month,day);
        }
        return millisSinceYearBegin(month,day);
    }

    long millisSinceYearBegin(int month,int day) {
        // month and day are both 1-based. The offset is the days before the month plus day-1,
        // times 86,400,000 ms, so January 1 gives 0.
        return (TimeUtils.DAYS_SINCE_YEAR_BEGIN[month-1]+day-1) * 3600L * 24L * 1000L;
    }


    long millisSinceLeapYearBegin(int month,int day) {

        // From March on, a leap year adds February 29 by shifting the day by one. For example,
        // March 1 becomes (DAYS_SINCE_YEAR_BEGIN[2] + 1) days, while January and February use the
        // common-year offsets unchanged.
        if(month>=3){
            return millisSinceYearBegin(month,day+1);
        }else{
            return millisSinceYearBegin(month,day);
        }
    }

    void updateTimeText() {

        // Starts from the chosen year's "time" and adds the offset of the month and day, both
        // converted to 1-based. The year value also decides the leap-year path.
        selectedTime = JsonUtils.getLong(allTimes[yearWheelView.getCurrentItem()],"time",0);
        selectedTime += millisSinceYearBegin(selectedTime,monthWheelView.getCurrentItem()+1,dayWheelView.getCurrentItem()+1);
        selectedTimeString = JsonUtils.getString(allTimes[yearWheelView.getCurrentItem()],"str","");

        if(LocaleUtils.getInstance().isEnglish()){
            // English puts the date first, for example month index 2 and day index 4 give
            // MONTHS_EN[2] + " 5 " + year label. Chinese appends MONTHS_ZH[2] + "5日" after the
            // year label.
            selectedDate = LocaleUtils.MONTHS_EN[monthWheelView.getCurrentItem()] + " " + (dayWheelView.getCurrentItem() + 1);
            selectedTimeString = selectedDate + " " + selectedTimeString;
        }else{
            selectedDate =LocaleUtils.MONTHS_ZH[monthWheelView.getCurrentItem()]+(dayWheelView.getCurrentItem() + 1)+"日";
            selectedTimeString += selectedDate;
        }

        // Changes the text from hint gray to dark gray once a real date is chosen.
        timeTextView.setTextColor(getResources().getColor(R.color.common_dark_gray));
        timeTextView.setText(selectedTimeString);
    }


    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // A change of month or year can change the number of days, so the day adapter is rebuilt
        // first and the text is built from the new day position.
        if(wheel == monthWheelView || wheel == yearWheelView){
            setupDay(JsonUtils.getLong(allTimes[yearWheelView.getCurrentItem()], "time", 0),monthWheelView.getCurrentItem()+1);
        }

        updateTimeText();
    }



    /**
     * Reads and parses the cache file off the main thread. onPostExecute then runs the same
     * handleTimes and setupTimes path as a server response.
     */
    class LoadLocalTimes extends AsyncTask<String,Void,Object>{

        @Override
        protected Object doInBackground(String... params) {
            Log.d("camera","load local times:"+params[0]);
            // params[0] is one of the two cache file names passed in onInitView.
            return JsonUtils.parse(MyApplication.instance.fileManager.readStringFromFile(params[0]));
        }

        @Override
        protected void onPostExecute(Object o) {
            handleTimes(o);
            setupTimes();
        }
    }


    /**
     * Runs FFmpeg to overlay combine-output.mp4 on a white 1024x1024 color source in the temp
     * directory and writes crop.mp4. The output stops with the video because of shortest=1.
     */
    class CropTask extends AsyncTask<Void,Integer,Void>{

        @Override
        protected Void doInBackground(Void... params) {
            FFmpeg ffmpeg = FFmpeg.getInstance(SetAddressAndTimeActivity.this);

            final long startTime = System.currentTimeMillis();
            final String rootPath = MyApplication.TMP_DIR.getAbsolutePath()+"/";

            try {
                // The command is split on single spaces into arguments, so rootPath must contain
                // no spaces.
                String[] cmds = ("-f lavfi -i color=c=white:s=1024x1024 -i "+rootPath+"combine-output.mp4 -filter_complex [0:v][1:v]overlay=shortest=1:x=0:y=0,format=yuv420p[out] -map [out] "+rootPath+"crop.mp4").split(" ");
                // execute returns straight away, and the handler callbacks only log progress and
                // elapsed time. So doInBackground finishes before the encoding does.
                ffmpeg.execute(cmds, new FFmpegExecuteResponseHandler() {
                    @Override
                    public void onStart() {
                        Log.d("camera","onStart");
                    }

                    @Override
                    public void onFinish() {
                        Log.d("camera","onFinish:"+(System.currentTimeMillis()-startTime));
                    }

                    @Override
                    public void onSuccess(String message) {

                        Log.d("camera","onSuccess:"+message);
                    }

                    @Override
                    public void onProgress(String message) {
                        Log.d("camera","onProgress:"+message);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d("camera","onFailure:"+message);
                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                // Handle if FFmpeg is already running
                e.printStackTrace();
            }

            // Nothing is returned or reported back to the activity. Results show up only in the
            // log.
            return null;
        }
    }
}
