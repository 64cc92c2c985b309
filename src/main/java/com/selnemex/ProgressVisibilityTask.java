/*
 * Runnable that applies visible or gone to the banner's progress bar, doing nothing when the bar
 * is null.
 */
package com.selnemex;

import android.view.View;

/**
 * Shows or hides the banner's progress bar
 */
final class ProgressVisibilityTask implements Runnable {

    final BannerBase banner;
    final boolean visible;

    ProgressVisibilityTask(BannerBase banner, boolean visible) {
        this.banner = banner;
        this.visible = visible;
    }

    public final void run() {
        if (this.banner.progressBar != null) {
            // false maps to GONE, not INVISIBLE, so the hidden bar also gives up its layout space.
            this.banner.progressBar.setVisibility(this.visible ? View.VISIBLE : View.GONE);
        }
    }
}
