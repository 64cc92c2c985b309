/*
 * Fetches ad HTML in the background and hands it to the banner's web view. doInBackground builds
 * the request URL from its first argument plus the banner's zone ID, token and auto-hide flag,
 * then reads the whole GET response body. Any failure gives null. onPostExecute runs on the main
 * thread: it loads the HTML into the banner's web view, or, on null, reports the failure for the
 * owner and ends the owner's loading. The banner supplies the request data and the display, while
 * the owner receives failure handling.
 */
package com.selnemex;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

final class AdLoadTask extends AsyncTask<String, Integer, String> {

    private String tag = BannerBase.tag + "." + getClass().getSimpleName();

    final BannerBase banner;
    private final BannerBase owner;

    /**
     * Holds the last built request URL; the local URL variable in loadAdContent shadows it.
     */
    private String url;

    public AdLoadTask(BannerBase banner, BannerBase owner) {
        this.banner = banner;
        this.owner = owner;
    }

    private String loadAdContent(String... strings) {
        String result;
        HttpURLConnection urlConnection = null;
        try {
            // strings[0] must exist; calling with no arguments throws here, and the catch turns
            // that into a null result.
            url = this.banner.urlBuilder.buildUrl(strings[0], this.banner.zoneId, this.banner.token, this.banner.autoHide);
            URL url = new URL(this.url);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "SELNEMEX");
            int statusCode = urlConnection.getResponseCode();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            // The "\\A" delimiter makes next() return the entire stream as one token, and an empty
            // body gives "".
            Scanner s = new Scanner(in).useDelimiter("\\A");
            result = s.hasNext() ? s.next() : "";

            // Status 200 through 300 inclusive is accepted; any other code, and an empty body,
            // throw so the catch maps them to null.
            if ((statusCode >= 200) && (statusCode <= 300)) {
                if ((result.equals("")) || (result == null)) {
                    throw new RuntimeException(new Throwable("Response was null or empty"));
                }
            } else {
                throw new RuntimeException(new Throwable("Response code: " + statusCode));
            }
        } catch (Exception e) {
            result = null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected final String doInBackground(String... strings) {
        return loadAdContent(strings);
    }

    @Override
    protected final void onPostExecute(String adContent) {
        if (adContent == null) {
            BannerBase.onLoadFailed(owner);
            this.owner.finishLoading();
        } else {
            // The fixed base URL gives the loaded HTML an origin for resolving its relative links
            // and scripts.
            this.banner.webView.loadDataWithBaseURL("http://a.selnemex.com/ads/inapp.php", adContent, "text/html", "UTF-8", null);
        }
    }
}
