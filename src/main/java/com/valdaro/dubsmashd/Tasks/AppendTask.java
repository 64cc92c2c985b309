/*
 * Runs VideoUtil.append on a background thread for two file paths and hands its string result back
 * through callbacks. The caller supplies audio and video times plus a prepare callback, which runs
 * on the main thread before the work, and a finish callback that receives the result.
 */
package com.valdaro.dubsmashd.Tasks;

import android.os.AsyncTask;

import com.valdaro.dubsmashd.AppUtils.VideoUtil;

public class AppendTask extends AsyncTask<String, Void, String> {

    public interface OrdinaryTaskResponse {
        void processFinish(String output);
    }

    public OrdinaryTaskResponse deligatePost = null;

    public interface OrdinaryTaskPrepare {
        void processPrepare();
    }

    public OrdinaryTaskPrepare deligatePrepare = null;

    Integer audioTime = 0;
    Integer videoTime = 0;

    /**
     * Both callbacks are invoked without null checks, so each must be non-null before execute.
     */
    public AppendTask(Integer aTime, Integer vTime, OrdinaryTaskResponse deligate, OrdinaryTaskPrepare deligatePrepare) {
        this.deligatePost = deligate;
        this.deligatePrepare = deligatePrepare;
        this.audioTime = aTime;
        this.videoTime = vTime;
    }

    @Override
    protected void onPreExecute() {
        deligatePrepare.processPrepare();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // params[0] and params[1] go to VideoUtil.append in that order, with the times from
            // the constructor; any exception yields an empty string for the finish callback.
            return VideoUtil.append(params[0], params[1], audioTime, videoTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String mResult) {
        deligatePost.processFinish(mResult);
    }
}
