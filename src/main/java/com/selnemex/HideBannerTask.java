/*
 * Runnable that sets the banner's visibility to GONE when posted to the UI thread.
 */
package com.selnemex;

import android.view.View;

final class HideBannerTask implements Runnable {

    final BannerBase banner;

    HideBannerTask(BannerBase banner) {
        this.banner = banner;
    }

    public final void run() {
        this.banner.setVisibility(View.GONE);
    }
}
