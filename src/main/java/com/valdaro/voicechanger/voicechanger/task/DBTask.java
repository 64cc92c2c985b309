package com.valdaro.voicechanger.voicechanger.task;

import android.os.AsyncTask;

/**
 * Runs a listener's three stages: onPreExcute and onPostExcute on the main thread,
 * onDoInBackground on a worker thread.
 */
public class DBTask extends AsyncTask<Void, Void, Void> {

    private final IDBTaskListener listener;

    public DBTask(IDBTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onPreExcute();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (listener != null) {
            listener.onDoInBackground();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.onPostExcute();
        }
    }
}
