/*
 * Runnable that sets the web view and progress bar to opposite states: true shows the web view and
 * hides the bar, false does the reverse.
 */
package com.selnemex;

import android.view.View;

final class ViewVisibilityTask implements Runnable {

    final BannerBase banner;
    final boolean visible;

    ViewVisibilityTask(BannerBase banner, boolean visible) {
        this.banner = banner;
        this.visible = visible;
    }

    public final void run() {

        // webView must be non-null; it is used without a check.
        this.banner.webView.setVisibility(this.visible ? View.VISIBLE : View.GONE);
        // The bar changes only when it exists and progress display is enabled.
        if ((this.banner.progressBar != null) && (this.banner.hasProgressBar)) {
            this.banner.progressBar.setVisibility(this.visible ? View.GONE : View.VISIBLE);
        }
    }
}
