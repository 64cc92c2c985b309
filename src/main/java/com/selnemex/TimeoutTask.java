/*
 * Waits in the background until the banner's load time passes its timeout, then marks the owner as
 * timed out and ends its loading on the main thread. doInBackground polls System.nanoTime against
 * banner.startTime in a tight loop, so startTime must be set before execute.
 */
package com.selnemex;

import android.os.AsyncTask;

final class TimeoutTask extends AsyncTask<Void, Void, Boolean> {

    private String tag = BannerBase.tag + "." + getClass().getSimpleName();
    final BannerBase banner;
    private final BannerBase owner;

    public TimeoutTask(BannerBase banner, BannerBase owner) {
        this.banner = banner;
        this.owner = owner;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        long currentTime = 0;
        // If timedOut is already true on entry, the loop is skipped and true is returned at once.
        while (!banner.timedOut) {
            currentTime = System.nanoTime();
            long deltaTime = currentTime - this.banner.startTime;
            // Integer division truncates: with timeOutSeconds of 5 the strict greater-than needs 6
            // whole seconds, a delta of 6000000000 ns.
            long elapsedTime = deltaTime / 1000000000L;
            this.banner.timedOut = (elapsedTime > this.banner.timeOutSeconds) ? true : false;
        }
        return this.banner.timedOut;
    }

    @Override
    protected final void onPostExecute(Boolean isTimeOut) {
        this.owner.timedOut = isTimeOut;
        this.owner.finishLoading();
    }
}
