/*
 * Runs CommonTasks.saveAs on one path in the background and passes the returned string to a finish
 * callback. A prepare callback runs first on the main thread.
 */
package com.valdaro.dubsmashd.Tasks;

import android.os.AsyncTask;

import com.valdaro.dubsmashd.AppUtils.CommonTasks;

import java.io.FileNotFoundException;

public class SaveAsM4ATask  extends AsyncTask<String, Void, Void> {
    public interface SaveAsTaskResponse {
        void processFinish(String output);
    }

    public SaveAsTaskResponse deligatePost = null;

    public interface SaveAsTaskPrepare {
        void processPrepare();
    }

    public SaveAsTaskPrepare deligatePrepare = null;

    /**
     * The result travels through this field because doInBackground returns Void. It stays "" when
     * saveAs throws FileNotFoundException, so the callback then receives an empty string.
     */
    String mResult = "";

    public SaveAsM4ATask(SaveAsTaskResponse deligate, SaveAsTaskPrepare deligatePrepare) {
        this.deligatePost = deligate;
        this.deligatePrepare = deligatePrepare;
    }

    @Override
    protected void onPreExecute() {
        deligatePrepare.processPrepare();
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            mResult= CommonTasks.saveAs(params[0]);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deligatePost.processFinish(mResult);
    }
}
