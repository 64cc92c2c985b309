/*
 * Runs CommonTasks.copyAudioFromSD with two string arguments on a background thread and passes its
 * returned string to a finish callback. A prepare callback runs first on the main thread.
 */
package com.valdaro.dubsmashd.Tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.valdaro.dubsmashd.AppUtils.CommonTasks;

public class CopySoundTask  extends AsyncTask<String, Void, Void> {
    public interface CopyTaskResponse {
        void processFinish(String output);
    }

    public CopyTaskResponse deligatePost = null;

    public interface CopyTaskPrepare {
        void processPrepare();
    }

    public CopyTaskPrepare deligatePrepare = null;

    /**
     * Carries the copy result from the background step to onPostExecute, since doInBackground
     * returns Void.
     */
    String mResult = "";

    /**
     * Both callbacks are invoked without null checks and must be set before execute.
     */
    public CopySoundTask(CopyTaskResponse deligate, CopyTaskPrepare deligatePrepare) {
        this.deligatePost = deligate;
        this.deligatePrepare = deligatePrepare;
    }

    @Override
    protected void onPreExecute() {
        deligatePrepare.processPrepare();
    }

    @Override
    protected Void doInBackground(String... params) {
        mResult = CommonTasks.copyAudioFromSD(params[0], params[1]);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.e("CopySoundTask",""+mResult);
        deligatePost.processFinish(mResult);
    }
}
