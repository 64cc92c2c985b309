package com.selnemex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Inject a {@link JsBridge} into a {@link Banner} to callBack events back to Java,
 * possibly initiated by Javascript in HTML loaded into the {@link Banner}
 */
public class JsBridge {

    private static final String tag = JsBridge.class.getSimpleName();

    private BannerBase banner;

    private TrackingClient tracker;
    private Context context;

    protected JsBridge(BannerBase banner, Context context) {
        this.tracker = new TrackingClient();
        this.banner = banner;
        this.context = context;
    }

    @JavascriptInterface
    public void setHasAds(boolean hasAds) {
        this.banner.setHasAds(hasAds);
        this.banner.finishLoading();
    }

    /**
     * Set the {@link Banner} to visible
     */
    @JavascriptInterface
    public void show() {
        try {
            this.banner.setVisible(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Hide the {@link Banner} and close the ad
     */
    @JavascriptInterface
    public void hide() {
        try {
            this.banner.setVisible(false);
            this.banner.closeAd();
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void refresh() {
        try {
            this.banner.refresh();
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void refreshIfActive() {
        try {
            this.banner.refreshIfActive();
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void closeFullAd() {
        this.banner.closeAd();
    }


    /**
     * Call back to the Java-side onClick
     */
    @JavascriptInterface
    public void onClicked() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            this.banner.callOnClick();
        } else {
            this.banner.performClick();
        }
    }

    /**
     * Causes this device to open the specified intent.
     *
     * @param uri The URI specifying this intent.
     */
    @JavascriptInterface
    public void openIntent(final String uri) {
        this.openIntentWithin(uri, null);
    }

    /**
     * Causes this device to open the specified intent.
     *
     * @param uri     The URI specifying this intent.
     * @param appName The package that should handle this intent.
     */
    @JavascriptInterface
    public void openIntentWithin(final String uri, final String appName) {
        try {
            if (!UrlUtils.isBlank(uri)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (!UrlUtils.isBlank(appName)) {
                    intent.setPackage(appName);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(uri));
                try {
                    this.context.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void setImpId(String impId) {
        try {
            this.banner.setImpId(impId);
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void hit(String action, String name) {
        URL url;
        HttpURLConnection urlConnection = null;
        try {
            this.tracker.init(this.context);

            String token = this.banner.getToken();

            String endpoint = this.tracker.buildUrl(
                    action,
                    token,
                    name,
                    null);
            url = new URL(endpoint);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            urlConnection.getResponseCode();
        } catch (FileNotFoundException ignored) {
        } catch (Exception ignored) {
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


}
