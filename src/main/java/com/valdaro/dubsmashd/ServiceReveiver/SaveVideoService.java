/*
 * Downloads one video from the server in the background and records in shared preferences whether
 * it arrived. onStartCommand sets MainActivity.downloadInProgress, builds the request from the
 * stored server prefix and the stored video name, and starts a NetWorking task only when a network
 * is connected; otherwise it stops at once. NetWorking fetches the file through
 * JSONParser.DownloadVideo off the main thread. Its onPostExecute then uses downloadAgain to
 * decide whether the saved file is big enough before writing the video path and the downloaded
 * flag. Both the no-network path and the finished task call stopSelf, and onDestroy clears the
 * in-progress flag.
 */
package com.valdaro.dubsmashd.ServiceReveiver;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.valdaro.dubsmashd.Activities.MainActivity;
import com.valdaro.dubsmashd.AppUtils.JSONParser;

import java.io.File;

public class SaveVideoService extends Service {


    final String HAS_VIDEO = "hasVideo";
    final String VIDEO_ID_IFANY = "videoID";
    final String VIDEO_LINK = "videoLink";
    final String VIDEO_DOWNLOADED = "videoDownloaded";
    final String VIDEO_URI = "videoURI";
    final String VIDEO_NAME = "videoName";


    public SaveVideoService() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null means no client can bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("SaveVideoService", "onStartCommand");

        // Set before any work starts and reset in onDestroy, which also runs when no network is
        // found and the service stops at once.
        MainActivity.downloadInProgress = true;

        SharedPreferences pref = getSharedPreferences("DubsmashD", MODE_PRIVATE);

        // A stored prefix of five characters or fewer, or null, is replaced with the default, so
        // the request URL always has a base.
        String firstPart = pref.getString("firstPart", "http://203.0.113.10:9090/DubShow/");
        if(firstPart == null || firstPart.length() <= 5)
            firstPart = "http://203.0.113.10:9090/DubShow/";

        // The task gets two arguments: the endpoint URL and the stored video name with every dot
        // removed, e.g. "clip.mp4" becomes "clipmp4" and the default gives "nonamemp4". On API 11
        // and later executeOnExecutor puts it on the thread pool so it does not wait behind other
        // AsyncTasks on the default serial executor.
        if(isNetworkConnected())
            if(Build.VERSION.SDK_INT >= 11)
                new NetWorking().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstPart+"GetVideo",pref.getString(VIDEO_NAME, "noname.mp4").replace(".", ""));
            else
                new NetWorking().execute(firstPart+"GetVideo",pref.getString(VIDEO_NAME, "noname.mp4").replace(".", ""));
        else
            stopSelf();

        // START_STICKY asks the system to recreate the service if its process is killed while it
        // is started.
        return START_STICKY;
    }

    /**
     * The downloaded path is kept in a field because doInBackground returns Void; AsyncTask makes
     * the value written there visible to onPostExecute on the main thread.
     */
    private class NetWorking extends AsyncTask<String, Void, Void> {

        String videoUri = "";

        @Override
        protected Void doInBackground(String... urls) {
            JSONParser parser = new JSONParser();
            videoUri = parser.DownloadVideo(urls[0], urls[1]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null or one-character path counts as a failed download, so the stored path is
            // blanked and the flag cleared.
            if (videoUri == null || videoUri.length() <= 1) {
                SharedPreferences pref = getSharedPreferences("DubsmashD", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(VIDEO_URI, "");
                editor.putBoolean(VIDEO_DOWNLOADED, false);
                editor.commit();
                Log.e("SaveVideoService", "not Downloaded");
            }
            else
            if (!downloadAgain(videoUri, 10000, VIDEO_DOWNLOADED)) {
                    // Reached only when downloadAgain returns false, i.e. the file holds at least
                    // 10000 bytes; a smaller file has already had its flag cleared inside
                    // downloadAgain and its path is not stored.
                    SharedPreferences pref = getSharedPreferences("DubsmashD", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(VIDEO_URI, videoUri);
                    editor.putBoolean(VIDEO_DOWNLOADED, true);
                    editor.commit();
                    Log.e("SaveVideoService", "Downloaded");
                }

            // Runs whether or not the download succeeded, which leads to onDestroy.
            SaveVideoService.this.stopSelf();


        }
    }

    /**
     * Only checks that the active network is connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else {
            return ni.isConnected();
        }
    }

    /**
     * Returns true when the file should be fetched again: an empty path, a file shorter than size
     * bytes (a missing file reads as length 0), or any exception. In the first two cases it also
     * writes false to fieldToUpdate. Example with size 10000: 9999 bytes gives true, 10000 gives
     * false.
     */
    private boolean downloadAgain(String bUri, int size, String fieldToUpdate) {
        boolean result = true;
        SharedPreferences pref = getSharedPreferences("DubsmashD", MODE_PRIVATE);
        try {
            if (bUri != null && bUri.length() > 1) {
                File resultFile = new File(bUri);
                // Going through a String makes a length above Integer.MAX_VALUE throw
                // NumberFormatException, which the catch turns into a true result without touching
                // preferences.
                int resultSize = Integer.parseInt(String.valueOf(resultFile.length()));
                if (resultSize < size) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(fieldToUpdate, false);
                    editor.commit();
                } else
                    result = false;
            } else {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(fieldToUpdate, false);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    public void onDestroy() {
        Log.e("SaveVideoService", "onDestroy");

        MainActivity.downloadInProgress = false;
        super.onDestroy();
    }


}
