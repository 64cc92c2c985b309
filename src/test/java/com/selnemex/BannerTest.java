/*
 * Robolectric tests of the Banner view and SelneMexFullAd against an AdPageStandIn server holding
 * one ad, "Buy tea", for zone 7. The server's URL is published as the selnemex.url system
 * property, set once before all tests and cleared after. A shared listener records callbacks by
 * name in order, and waitFor idles the main looper until the expected state appears.
 */
package com.selnemex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.valdaro.dubsmashd.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BannerTest {

    private static AdPageStandIn adServer;
    private final List<String> events = new ArrayList<>();
    /**
     * Tests compare the whole list, so an extra or repeated callback fails them.
     */
    private final SelneMexAdListener listener = new SelneMexAdListener() {
        public void onLoadFinished() { events.add("loaded"); }
        public void onClose() { events.add("closed"); }
        public void onNoAds() { events.add("noAds"); }
    };
    private Activity activity;

    @BeforeClass
    public static void startAdServer() throws Exception {
        adServer = new AdPageStandIn();
        adServer.putAd("7", "Buy tea");
        System.setProperty("selnemex.url", adServer.url());
    }

    @AfterClass
    public static void stopAdServer() {
        System.clearProperty("selnemex.url");
        adServer.stop();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Banner placeBanner(String zoneId) {
        // zoneId is passed as a layout attribute, as inflation from XML would.
        Banner banner = new Banner(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.zoneId, zoneId).build());
        banner.setSelneMexAdListener(listener);
        activity.setContentView(banner);
        return banner;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 s, idling the main looper every 20 ms so posted callbacks run; on
        // timeout it returns quietly and the following assertion fails.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void bannerShowsTheAdPageOfItsZone() throws Exception {
        Banner banner = placeBanner("7");
        ShadowWebView web = shadowOf(banner.webView);
        // Waits until the WebView has been given page data.
        waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Buy tea"));

        // Robolectric runs no JavaScript: do what the page's script does through the bridge
        ((JsBridge) web.getJavascriptInterface("SelneMex")).setHasAds(true);
        waitFor(() -> !events.isEmpty());
        assertEquals(asList("loaded"), events);
        assertEquals(View.VISIBLE, banner.webView.getVisibility());
        assertEquals(View.GONE, banner.progressBar.getVisibility());
    }

    @Test
    public void zoneWithoutAdReportsNoAdsAndHidesTheBanner() throws Exception {
        // The server has no ad for zone 8.
        Banner banner = placeBanner("8");
        waitFor(() -> !events.isEmpty());
        assertEquals(asList("noAds"), events);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void fullAdWhosePageNeverReportsTimesOutAndCloses() throws Exception {
        SelneMexFullAd ad = new SelneMexFullAd(activity, "7", listener);
        // With no JavaScript run, the page never reports, so a zero timeout drives the close path.
        ad.setTimeOutSeconds(0);
        ad.show();
        // Checked before waitFor idles the looper, so the dialog must be showing straight after
        // show().
        assertTrue(ad.dialog.isShowing());
        waitFor(() -> !events.isEmpty());
        assertEquals(asList("noAds"), events);
        assertFalse(ad.dialog.isShowing());
    }
}
