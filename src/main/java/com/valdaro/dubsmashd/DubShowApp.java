/*
 * Sets up process-wide state when the app starts: an event bus, a database adapter, a bitmap
 * cache, the ad library and a saved video counter. Static fields hold these objects so other code
 * can reach them without a context. The video count is read from the "DubsmashD" preferences with
 * a default of 1. If it is still 1, a copy kept in a file on external storage is read and the
 * larger value wins. makeFile builds the paths for those files and creates their directory on
 * first use.
 */
package com.valdaro.dubsmashd;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.danikula.videocache.HttpProxyCacheServer;
import com.valdaro.dubsmashd.Adapters.MyDatabaseAdapter;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import ir.adad.client.Adad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "https://collector.tracepot.com/YOUR_APP_ID")
public class DubShowApp extends Application {
    /**
     * Created in onCreate with ThreadEnforcer.ANY, so it accepts registration and posting from any
     * thread; it is null until onCreate runs.
     */
    public static Bus bus;
    public static MyDatabaseAdapter database;
    public static boolean seenVideos = false, seenOthers = false;
    public static boolean isBeforeFourteen = false;
    public static LruCache bitmapCache;
    public static String VERSION_APP = "30";
    public static String VERSION_PHONE = String.valueOf(Build.VERSION.SDK_INT);
    /**
     * Joins brand, model and device with underscores, then strips every space, so model "X 1"
     * becomes "X1" in the result.
     */
    public static String NAME_PHONE = (Build.BRAND + "_" + Build.MODEL + "_" + Build.DEVICE).replace(" ", "");
    /**
     * Filled in onCreate from preferences, and possibly raised from the file copy.
     */
    public static int VIDEO_COUNT;
    public static String VIDEO_COUNT_STRING = "videoCountDub";
    public static Intent videoIntent;
    /**
     * Holds the application context, set in onCreate; getAppContext returns null before that.
     */
    private static Context mContext;
    private HttpProxyCacheServer proxy;

    /**
     * Casts the application context, so this works only while DubShowApp is the registered
     * Application class. The proxy is built on the first call and reused after that.
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        DubShowApp app = (DubShowApp) context.getApplicationContext();
        return app.proxy == null ? (app.proxy = app.newProxy()) : app.proxy;
    }

    private HttpProxyCacheServer newProxy() {
        return new HttpProxyCacheServer(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // isBeforeFourteen ends up true only below API level 14.
        if (Build.VERSION.SDK_INT >= 14)
            isBeforeFourteen = false;
        else
            isBeforeFourteen = true;

        // Static flags can outlive an Application instance's state, so they are reset on every
        // process start.
        seenVideos = false;
        seenOthers = false;

        mContext = getApplicationContext();
        // Code that reads "firstPart" before CategoryFragment stores it follows a run's server too.
        if (!getSharedPreferences("DubsmashD", 0).contains("firstPart"))
            getSharedPreferences("DubsmashD", 0).edit().putString("firstPart", JSONParser.serverAddress("http://203.0.113.10:9090/DubShow/")).commit();
        bus = new Bus(ThreadEnforcer.ANY);
        database = new MyDatabaseAdapter(this);
        final int cacheSize = 20 * 1024 * 1024;
        bitmapCache = new LruCache<>(cacheSize);
        // Returns 1 when the key has never been stored, which is what triggers the file fallback
        // below.
        VIDEO_COUNT = getCountVideo(VIDEO_COUNT_STRING);

        Adad.initialize(mContext);

        // Banner ads are turned off only when CommonTasks reports the golden state.
        if (CommonTasks.isGolden(mContext))
            Adad.disableBannerAds();
        else
            Adad.enableBannerAds();

        // Fall back to the count stored on external storage
        if (VIDEO_COUNT == 1) {
            // Starting at 1 means a failed read leaves VIDEO_COUNT unchanged; for example,
            // preferences give 1 and the file holds "7", so the count becomes 7.
            int count = 1;
            try {
                count = getCountFromSDVideo();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (count > VIDEO_COUNT)
                VIDEO_COUNT = count;
        }
    }

    /**
     * Unlike getCountVideo, a missing key yields 0 here.
     */
    public int getCount(String st) {
        SharedPreferences pref = getSharedPreferences("DubsmashD", 0);
        int count = pref.getInt(st, 0);
        return count;
    }

    public int getCountVideo(String st) {
        SharedPreferences pref = getSharedPreferences("DubsmashD", 0);
        int count = pref.getInt(st, 1);
        return count;
    }

    public void setCount(String st, int count) {
        SharedPreferences pref = getSharedPreferences("DubsmashD", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(st, count);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public static Context getAppContext() {
        return DubShowApp.mContext;
    }

    /**
     * Reads the whole "strs" file in 100-character chunks and parses the text. It returns 0 if the
     * directory can't be made or the text isn't an integer. A missing file throws
     * FileNotFoundException from the stream constructor.
     */
    public int getCountFromSD() throws IOException {
        int i = 0;
        String fileName = makeFile("strs", "temp");
        if (fileName != null) {
            FileInputStream fis = new FileInputStream(fileName);
            InputStreamReader isr = new InputStreamReader(fis);
            int charRead;
            char[] inputBuffer = new char[100];
            String s = "";
            try {
                while ((charRead = isr.read(inputBuffer)) > 0) {
                    String readstring = String.copyValueOf(inputBuffer, 0, charRead);
                    s += readstring;
                    inputBuffer = new char[100];
                }
            } finally {
                isr.close();
            }
            try {
                i = Integer.valueOf(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return i;
    }

    /**
     * Same as getCountFromSD but for the "strv" file, with 1 as the fallback value.
     */
    public int getCountFromSDVideo() throws IOException {
        int i = 1;
        String fileName = makeFile("strv", "temp");
        if (fileName != null) {
            FileInputStream fis = new FileInputStream(fileName);
            InputStreamReader isr = new InputStreamReader(fis);
            int charRead;
            char[] inputBuffer = new char[100];
            String s = "";
            try {
                while ((charRead = isr.read(inputBuffer)) > 0) {
                    String readstring = String.copyValueOf(inputBuffer, 0, charRead);
                    s += readstring;
                    inputBuffer = new char[100];
                }
            } finally {
                isr.close();
            }
            try {
                i = Integer.valueOf(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return i;
    }

    /**
     * Overwrites the "strs" file with s, and does nothing when makeFile returns null.
     */
    public void setCountToSD(String s) throws IOException {
        String fileName = makeFile("strs", "temp");
        if (fileName != null) {
            FileOutputStream fos = new FileOutputStream(new File(fileName));
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(s);
            osw.flush();
            osw.close();
        }
    }

    public void setCountToSDVideo(String s) throws IOException {
        String fileName = makeFile("strv", "temp");
        if (fileName != null) {
            FileOutputStream fos = new FileOutputStream(new File(fileName));
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(s);
            osw.flush();
            osw.close();
        }
    }

    /**
     * Returns "<external storage>/DubShow/<sub>/<name>" without creating the file itself, so
     * makeFile("strv","temp") ends in "/DubShow/temp/strv". It returns null only when the
     * directory is missing and mkdirs fails.
     */
    public String makeFile(String name, String sub) {
        File SDCardRoot = Environment.getExternalStorageDirectory();
        String fileName = SDCardRoot + "/DubShow/" + sub + "/";
        // create a File object for the parent directory
        File wallpaperDirectory = new File(fileName);
        // have the object build the directory structure, if needed.
        boolean temp = wallpaperDirectory.exists();
        if (!temp) {
            if (!wallpaperDirectory.mkdirs()) {
                Log.d("temp", "failed to create directory");
                return null;
            }
            // A ".nomedia" file tells the media scanner to skip this directory.
            String NOMEDIA = ".nomedia";
            File nomediaFile = new File(Environment.getExternalStorageDirectory() + "/DubShow/" + sub + "/" + NOMEDIA);
            if (!nomediaFile.exists())
                try {
                    // A failure here is only printed, and the path is still returned.
                    nomediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return fileName + name;
    }
}
