/*
 * Downloads a banner image on a background thread and passes the string returned by
 * JSONParser.DownloadBannerImage to a finish callback. A prepare callback runs first on the main
 * thread, and the banner id comes in as params[0].
 */
package com.valdaro.dubsmashd.Tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.valdaro.dubsmashd.AppUtils.JSONParser;

/**
 * Downloads a banner image for id params[0] from the address given here (JSONParser.serverAddress),
 * not the prefix stored in preferences.
 */
public class ShowInnerAdTask extends AsyncTask<String, Void, String> {

    public interface Response {
        void processFinish(String output);
    }

    public Response deligatePost = null;

    public interface Prepare {
        void processPrepare();
    }

    public Prepare deligatePrepare = null;

    /**
     * Joined to the server address; the id is not appended here but goes to DownloadBannerImage as
     * its second argument.
     */
    public static final String GET_BANNER_IMAGE = "GetBannerImage?banner_id=";

    public ShowInnerAdTask(Prepare deligatePrepare, Response deligatePost) {
        this.deligatePost = deligatePost;
        this.deligatePrepare = deligatePrepare;
    }

    @Override
    protected void onPreExecute() {
        deligatePrepare.processPrepare();
    }

    @Override
    protected String doInBackground(String... params) {
        Log.e("ShowInnerAdTask", "id:" + params[0]);
        JSONParser jsonParser = new JSONParser();
        return jsonParser.DownloadBannerImage(JSONParser.serverAddress("http://203.0.113.10:9090/DubShow/") + GET_BANNER_IMAGE, params[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        Log.e("ShowInnerAdTask", "" + result);
        // The result is passed on unchecked, so a null or empty value from the download reaches
        // the callback as it is.
        deligatePost.processFinish(result);
    }
}
