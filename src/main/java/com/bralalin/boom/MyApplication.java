/*
 * Application subclass that publishes itself as a static instance and, on creation, starts crash
 * reporting, reads package, display and device values into static fields, creates the shared
 * FileManager and the external "Boom" folder, and starts the Twitter and Flurry SDKs. Static
 * helpers then serve the app context, a device UUID, the Wi-Fi MAC address and clipboard copy, and
 * a registry lets activities add and remove themselves so they can all be finished at once. None
 * of the static fields is set until onCreate has run.
 */
package com.bralalin.boom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.bralalin.util.file.FileManager;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class MyApplication extends Application {
    public static MyApplication instance;
    public static File TMP_DIR =null;
    public static float screenDensity ;
    public static float scaledScreenDensity;
    public static int screenWidth;
    public static int screenHeight;
    public static String channel;
    public static String platform;
    public static String appVersion;
    public static String packageName;

    private static String uuid;
    ArrayList<Activity> activities = new ArrayList<Activity>();
    /**
     * Package-private field that MainActivity reads through instance to check for and write
     * share.json.
     */
    FileManager fileManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this,new Crashlytics());

        // instance is set before the remaining setup, because getAppContext, getMacAddress and
        // copyText all go through it.
        instance = this;

        loadRuntimeParams();
        fileManager = new FileManager();
        TMP_DIR = new File(Environment.getExternalStorageDirectory(), "Boom");
        // Created here, before any take can start: the audio recorder opens its file at the tap.
        TMP_DIR.mkdirs();
        TwitterAuthConfig authConfig =  new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        Fabric.with(this, new Twitter(authConfig), new TweetComposer(), new Crashlytics());
        FlurryAgent.init(this,"YOUR_FLURRY_API_KEY");

    }

    public static Context getAppContext(){
        return instance;
    }

    public static String getUUID(){
        return uuid;
    }
    private void loadRuntimeParams() {
        PackageInfo pInfo = null;
        ApplicationInfo appInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            appVersion = pInfo.versionName;
        }
        if (appInfo != null) {
            // The channel comes from the manifest meta-data entry named UMENG_CHANNEL.
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        }
        platform = android.os.Build.MANUFACTURER + ":" + android.os.Build.MODEL;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDensity = dm.density;
        scaledScreenDensity = dm.scaledDensity;

        packageName = getPackageName();

        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null, simSerial = null;
        try {
            // On a SecurityException these calls leave the values null, so setup continues and the
            // ids count as missing.
            deviceId = tm.getDeviceId();
            simSerial = tm.getSimSerialNumber();
        } catch (SecurityException e) {
            // An id that can't be read counts as null.
        }

        // Device id built from the Android id, device id and SIM serial
        final String tmDevice, tmSerial, androidId;
        // Concatenating with an empty string turns a null value into the text "null". An
        // unreadable id therefore always hashes to the same value instead of throwing.
        tmDevice = "" + deviceId;
        tmSerial = "" + simSerial;
        androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // The most significant 64 bits come from the Android id hash, and the least significant
        // bits hold the device-id hash in the high 32 and the SIM-serial hash in the low 32. The
        // mask stops sign extension: a serial hash of -1 adds 0x00000000FFFFFFFF instead of
        // filling all 64 bits and wiping the device half.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xFFFFFFFFL));
        uuid = deviceUuid.toString();

    }
    public static String getMacAddress(){
        WifiManager wifi = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 将所有的Activity销毁掉
     */
    public void finishAll() {
        // Each registered activity is finished, and the list is then cleared. It ends up empty
        // even for activities that never call removeActivity.
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }

    @SuppressLint("NewApi")
    public static void copyText(String text){
        try{
            // Honeycomb and later use the ClipData API with the label "label", and older releases
            // use the text clipboard. Any exception is printed, and the copy is skipped.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                ClipboardManager clipboard = (ClipboardManager)
                        instance.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", text);
                clipboard.setPrimaryClip(clip);
            }else{
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                        instance.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
