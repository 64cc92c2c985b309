/*
 * Runs VideoUtil.separateAudioVideo on one path in the background and hands its string result to a
 * finish callback. The prepare callback runs first on the main thread.
 */
package com.valdaro.dubsmashd.Tasks;

import android.os.AsyncTask;

import com.valdaro.dubsmashd.AppUtils.VideoUtil;

import java.io.IOException;

public class SeparateVideoAudioTask extends AsyncTask<String, Void, String> {

    public interface SeparateTaskResponse {
        void processFinish(String output);
    }

    public SeparateTaskResponse deligatePost = null;

    public interface SeparateTaskPrepare {
        void processPrepare();
    }

    public SeparateTaskPrepare deligatePrepare = null;

    /**
     * The arguments come in the order prepare, then finish, the reverse of AppendTask's
     * constructor; both are invoked without null checks.
     */
    public SeparateVideoAudioTask(SeparateTaskPrepare deligatePrepare, SeparateTaskResponse deligatePost) {
        this.deligatePrepare = deligatePrepare;
        this.deligatePost = deligatePost;
    }

    @Override
    protected void onPreExecute() {
        deligatePrepare.processPrepare();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // An IOException is printed and replaced by "", so the finish callback sees an empty
            // string on failure.
            return VideoUtil.separateAudioVideo(params[0]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        deligatePost.processFinish(result);
    }
}
