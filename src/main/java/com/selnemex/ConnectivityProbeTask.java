/*
 * Checks real internet reachability, beyond a network merely reporting itself connected.
 * doInBackground requests a fixed endpoint that answers 204 with an empty body and counts only
 * that as success. onPostExecute then passes the verdict to the listener on the main thread.
 */
package com.selnemex;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ConnectivityProbeTask extends AsyncTask<Void, Void, Boolean> {

    private ConnectivityListener listener;
    final NetworkChecker checker;

    public ConnectivityProbeTask(NetworkChecker checker, ConnectivityListener listener) {
        this.checker = checker;
        this.listener = listener;
    }

    private static Boolean probeInternet() {
        boolean connected = false;
        HttpURLConnection urlc = null;
        try {
            urlc = (HttpURLConnection) (
                    new URL("http://clients3.google.com/generate_204")
                            .openConnection());
            urlc.setRequestProperty("User-Agent", "Android");
            urlc.setRequestProperty("Connection", "close");
            // Only connecting is limited to 500 ms; reading the response uses the default read
            // timeout.
            urlc.setConnectTimeout(500);
            urlc.connect();
            // Both checks are needed: a redirect or substituted page returns another code or a
            // non-empty body, which counts as offline.
            connected = ((urlc.getResponseCode() == 204) && (urlc.getContentLength() == 0));
        } catch (IOException ignored) {
        } finally {
            if (urlc != null)
                urlc.disconnect();
        }
        // Any IOException leaves connected at false.
        return connected;
    }

    @Override
    protected final Boolean doInBackground(Void... voids) {
        return probeInternet();
    }

    @Override
    protected final void onPostExecute(Boolean connected) {
        // With a null listener the result is discarded.
        if (this.listener != null)
            this.listener.onResult(connected);
    }
}
