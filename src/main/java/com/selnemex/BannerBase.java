/*
 * A layout holding a WebView sized to the banner's dp size and a centred progress bar. Attaching
 * it to a window starts the first load. load() resets the shared flags, runs ViewVisibilityTask
 * with false, and starts an AdLoadTask on the ad server URL and a TimeoutTask on the thread pool.
 * finishLoading ends a cycle once: the first call posts the outcome to the main thread, and later
 * calls return early until the next load(). hasAds and finished are guarded by the synchronized
 * methods, and timedOut is volatile.
 */
package com.selnemex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The view every SelneMex banner extends: loads the ad page of its zone into a {@link WebView}
 * whose script reports back through a {@link JsBridge}. Layouts give the zone and token as
 * {@code app:zoneId} and {@code app:token}.
 */
public class BannerBase extends RelativeLayout {

    static String tag = "SelneMex";

    final UrlBuilder urlBuilder = new UrlBuilder();
    final String name;
    String zoneId;
    String token;
    boolean autoHide = true;
    WebView webView;
    ProgressBar progressBar;
    boolean hasProgressBar = true;
    /**
     * Written by finishLoading under the lock and read elsewhere without it; volatile makes the
     * write visible at once.
     */
    volatile boolean timedOut;
    long startTime;
    int timeOutSeconds = 10;

    /**
     * Bound to the main looper: UI changes and listener calls are posted here, so the
     * package-private methods can be called from any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SelneMexAdListener listener;
    private boolean hasAds;
    private boolean finished;
    private String impId;

    BannerBase(Context context, AttributeSet attrs, float width, float height, String name) {
        super(context, attrs);
        this.name = name;
        init(context, attrs, width, height);
    }

    BannerBase(Context context, AttributeSet attrs, int defStyle, float width, float height, String name) {
        super(context, attrs, defStyle);
        this.name = name;
        init(context, attrs, width, height);
    }

    /** The ad server; the system property selnemex.url points it elsewhere. */
    static String adServerUrl() {
        return System.getProperty("selnemex.url", "http://a.selnemex.com/ads/inapp.php");
    }

    /**
     * Only marks that no ad is present; the view changes wait for finishLoading.
     */
    static void onLoadFailed(BannerBase owner) {
        Log.w(tag, "No ad loaded for zone " + owner.zoneId);
        owner.setHasAds(false);
    }

    /**
     * Sizes are in dp scaled by density: 320 by 50 at density 2 gives 640 by 100 pixels, for both
     * the minimum size and the web view.
     */
    private void init(Context context, AttributeSet attrs, float width, float height) {
        this.zoneId = attribute(attrs, "zoneId");
        this.token = attribute(attrs, "token");
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(width * density));
        setMinimumHeight(Math.round(height * density));

        this.webView = new WebView(context);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Page script reaches the bridge as the global object SelneMex.
        this.webView.addJavascriptInterface(new JsBridge(this, context), "SelneMex");
        LayoutParams webParams = new LayoutParams(Math.round(width * density), Math.round(height * density));
        webParams.addRule(CENTER_IN_PARENT);
        addView(this.webView, webParams);

        this.progressBar = new ProgressBar(context);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(CENTER_IN_PARENT);
        addView(this.progressBar, progressParams);
    }

    /**
     * Matches only the attribute's name, not its namespace, and returns the first match. A null
     * attrs, as a banner built in code may pass, gives null.
     */
    private static String attribute(AttributeSet attrs, String name) {
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeValue(i);
            }
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // startTime stays 0 until the first load(), so detaching and reattaching does not load
        // again; later loads come from refresh() or refreshIfActive().
        if (this.startTime == 0L) {
            load();
        }
    }

    /**
     * Resets the flags before starting the tasks, so finished from an earlier cycle cannot swallow
     * this cycle's result.
     */
    private synchronized void load() {
        this.finished = false;
        this.hasAds = false;
        this.timedOut = false;
        this.startTime = System.nanoTime();
        new ViewVisibilityTask(this, false).run();
        new AdLoadTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adServerUrl());
        new TimeoutTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Ends loading once: shows the ad the page reported, or reports no ads. */
    synchronized void finishLoading() {
        this.timedOut = true; // ends the TimeoutTask's wait
        if (this.finished) {
            return;
        }
        this.finished = true;
        // Taken under the lock, so the posted runnable uses the result as it stood when loading
        // ended, even if setHasAds runs again.
        final boolean loaded = this.hasAds;
        this.handler.post(new Runnable() {
            public void run() {
                if (loaded) {
                    new ViewVisibilityTask(BannerBase.this, true).run();
                } else {
                    new ProgressVisibilityTask(BannerBase.this, false).run();
                    // autoHide and listener are read when the runnable runs, not when it is
                    // posted.
                    if (autoHide) {
                        new HideBannerTask(BannerBase.this).run();
                    }
                }
                if (listener != null) {
                    if (loaded) {
                        listener.onLoadFinished();
                    } else {
                        listener.onNoAds();
                    }
                }
            }
        });
    }

    synchronized void setHasAds(boolean hasAds) {
        this.hasAds = hasAds;
    }

    void setVisible(boolean visible) {
        this.handler.post(visible ? new ViewVisibilityTask(this, true) : new HideBannerRunnable(this));
    }

    void closeAd() {
        this.handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    void refresh() {
        this.handler.post(new Runnable() {
            public void run() {
                load();
            }
        });
    }

    void refreshIfActive() {
        this.handler.post(new Runnable() {
            public void run() {
                // isShown is true only when this view and all its ancestors are visible and it is
                // attached, so hidden banners are not reloaded.
                if (isShown()) {
                    load();
                }
            }
        });
    }

    void setImpId(String impId) {
        this.impId = impId;
    }

    String getToken() {
        return this.token;
    }

    public void setSelneMexAdListener(SelneMexAdListener listener) {
        this.listener = listener;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public void setHasProgressBar(boolean hasProgressBar) {
        this.hasProgressBar = hasProgressBar;
        // The bar is shown only if enabled and this cycle has not finished.
        this.handler.post(new ProgressVisibilityTask(this, hasProgressBar && !this.finished));
    }

    public void setProgressDrawable(Drawable drawable) {
        this.progressBar.setIndeterminateDrawable(drawable);
    }

    public void setTimeOutSeconds(int timeOutSeconds) {
        this.timeOutSeconds = timeOutSeconds;
    }

    /** Builds the ad request for this banner's zone. */
    final class UrlBuilder {

        /**
         * Parameters keep insertion order: zoneId, token, type (the banner's name), autoHide, then
         * impId once setImpId has stored one. A null zone or token is sent as an empty value. For
         * example, zone 7 with no token gives zoneId 7, an empty token, type fullBannerPortrait
         * and autoHide true, joined to the URL by UrlUtils.
         */
        String buildUrl(String url, String zoneId, String token, boolean autoHide) {
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("zoneId", zoneId == null ? "" : zoneId);
            params.put("token", token == null ? "" : token);
            params.put("type", name);
            params.put("autoHide", String.valueOf(autoHide));
            if (impId != null) {
                params.put("impId", impId);
            }
            return UrlUtils.appendParams(url, params);
        }
    }
}
