/*
 * Runnable that sets the given banner to GONE, so the change can be posted to the UI thread.
 */
package com.selnemex;

import android.view.View;

final class HideBannerRunnable implements Runnable {

    final BannerBase banner;

    HideBannerRunnable(BannerBase banner) {
        this.banner = banner;
    }

    public final void run() {
        this.banner.setVisibility(View.GONE);
    }
}
