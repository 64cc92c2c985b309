/*
 * Checks the static helpers of CommonTasks against the app's "DubsmashD" preferences and the
 * emulated external storage. Each test writes preference keys directly to put the code in a chosen
 * state, calls a helper and reads back the effect: preference values, activities started on the
 * application, files under DubShow, or returned intents. It covers the paid flag and the ad gates,
 * house interstitial counting, file copies and backups on the card, the once-a-day usage report
 * and the share intents.
 */
package com.valdaro.dubsmashd.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.valdaro.dubsmashd.Activities.Help;
import com.valdaro.dubsmashd.Activities.Interstitial;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoClipsObject;
import com.valdaro.dubsmashd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules CommonTasks carries: the paid flag and the ad gates, the house interstitial, the
 * files under /DubShow/ and the share intents.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonTasksTest {

    private DubShowApp app;
    /**
     * Same preferences file that CommonTasks reads, so values written here steer the code under
     * test.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (DubShowApp) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DubsmashD", Context.MODE_PRIVATE);
    }

    private void setGolden() {
        // only a confirmed purchase sets this in the app; here the test stands in for it
        prefs.edit().putBoolean("golden", true).commit();
    }

    /**
     * Not paid: both gates are open until an ad time is registered. The ad time is then removed so
     * that the gap no longer blocks ads, which leaves the paid flag as the only reason all three
     * answers turn false.
     */
    @Test
    public void goldenUsersSeeNoAds() {
        assertFalse(CommonTasks.isGolden(app));
        assertTrue(CommonTasks.showAdad(app));
        assertTrue(AdManager.shouldDisplayAd());
        AdManager.registerAdTime();
        assertFalse("ten minutes between ads", AdManager.shouldDisplayAd());

        prefs.edit().remove(AdManager.KEY_AD_TIME).commit();
        setGolden();
        assertTrue(CommonTasks.isGolden(app));
        assertFalse(CommonTasks.showAdad(app));
        assertFalse(AdManager.shouldDisplayAd());
    }

    @Test
    public void adAvailableAnswersOnceOnTheMainThread() {
        final List<Boolean> answers = new ArrayList<>();
        // The answer arrives through a post to the main looper, so nothing is recorded until the
        // idle below runs it.
        CommonTasks.adAvailable(app, CommonTasks.KEY_TAPSELL_MIN_VALUE, true, new IAdAvailable() {
            @Override
            public void isAvailable(boolean available) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                answers.add(available);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // the Tapsell stand-in has no ad to offer
        assertEquals(1, answers.size());
        assertFalse(answers.get(0));
    }

    /**
     * Marks an interstitial image as present and downloaded, with count -1 and display 0. Its 6000
     * zero bytes are enough for the image to be shown, unlike the 100-byte banner further down.
     */
    private File downloadedInterstitial() throws Exception {
        File image = new File(app.getCacheDir(), "interstitial.gif");
        Files.write(image.toPath(), new byte[6000]);
        prefs.edit().putBoolean("hasInterestitial", true).putBoolean("interestitialDownloaded", true)
                .putString("interestitialURI", image.getPath()).putInt("count", -1).putInt("display", 0).commit();
        return image;
    }

    /**
     * Takes the started intent off the shadow's queue, so each call sees only what was started
     * since the last one.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Trace from count -1: starts happen at i = 1, 3 and 5, the second, fourth and sixth calls,
     * and none after the third showing across ten calls.
     */
    @Test
    public void houseInterstitialEverySecondResultUpToThreeTimes() throws Exception {
        downloadedInterstitial();
        int shown = 0;
        for (int i = 0; i < 10; i++) {
            CommonTasks.bannerOffline(app);
            Intent started = nextStarted();
            if (started != null) {
                assertEquals(Interstitial.class.getName(), started.getComponent().getClassName());
                assertEquals(1, i % 2);
                shown++;
            }
        }
        assertEquals(3, shown);
    }

    /**
     * Two calls are enough to reach an every-second start, yet none comes with display at 3, nor
     * with display back at 0 while the paid flag is set.
     */
    @Test
    public void houseInterstitialNotForGoldenUsersNorAfterATap() throws Exception {
        downloadedInterstitial();
        prefs.edit().putInt("display", 3).commit();
        CommonTasks.bannerOffline(app);
        CommonTasks.bannerOffline(app);
        assertNull(nextStarted());

        prefs.edit().putInt("display", 0).commit();
        setGolden();
        CommonTasks.bannerOffline(app);
        CommonTasks.bannerOffline(app);
        assertNull(nextStarted());
    }

    /**
     * A 100-byte image flagged as downloaded gets its flag cleared; the default true in the read
     * means a missing key would also fail.
     */
    @Test
    public void brokenBannerImageIsMarkedForDownload() throws Exception {
        File image = new File(app.getCacheDir(), "banner.gif");
        Files.write(image.toPath(), new byte[100]);
        prefs.edit().putBoolean("hasBanner", true).putBoolean("bannerDownloaded", true)
                .putString("bannerURI", image.getPath()).commit();
        CommonTasks.bannerOffline(app);
        assertFalse(prefs.getBoolean("bannerDownloaded", true));
    }

    /**
     * saveAs copies into DubShow/temp and puts "t" before the file name (s.m4a becomes ts.m4a).
     * Saving that copy again returns the same path and leaves the content as it was.
     */
    @Test
    public void soundFilesUnderDubShow() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "DubShow");
        File sound = new File(app.getCacheDir(), "s.m4a");
        Files.write(sound.toPath(), "sound".getBytes());

        String copy = CommonTasks.saveAs(sound.getPath());
        assertEquals(new File(root, "temp/ts.m4a").getPath(), copy);
        assertEquals("sound", new String(Files.readAllBytes(new File(copy).toPath())));
        assertEquals(copy, CommonTasks.saveAs(copy));
        assertEquals("sound", new String(Files.readAllBytes(new File(copy).toPath())));
        // Reaching the false assertion means no FileNotFoundException was thrown.
        try {
            CommonTasks.saveAs(new File(app.getCacheDir(), "none.m4a").getPath());
            assertTrue("missing source must throw", false);
        } catch (FileNotFoundException expected) {
        }

        // copyAudioFromSD stores under DownloadedSounds/<id>.m4a; getSharePath and downloaded then
        // find the same file by id alone.
        assertFalse(CommonTasks.downloaded("42"));
        String shared = CommonTasks.copyAudioFromSD(sound.getPath(), "42");
        assertEquals(new File(root, "DownloadedSounds/42.m4a").getPath(), shared);
        assertEquals(shared, CommonTasks.getSharePath("42"));
        assertTrue(CommonTasks.downloaded("42"));
    }

    @Test
    public void backupsOnTheCardReadBack() throws Exception {
        // The count goes both to preferences and to a copy that app.getCountFromSDVideo reads
        // back.
        CommonTasks.setCountVideo(app, DubShowApp.VIDEO_COUNT_STRING, 5);
        assertEquals(5, prefs.getInt(DubShowApp.VIDEO_COUNT_STRING, 0));
        assertEquals(5, app.getCountFromSDVideo());

        CommonTasks.setGCMToSD("token-1");
        assertEquals("token-1", CommonTasks.getGCMFromSD());

        assertEquals(0, CommonTasks.getVideoClipsHistory().size());
        // The history is stored as a JSON array and read back in array order, with like_count as
        // the star number and image as the image address.
        CommonTasks.setVideoHistoryToSD("[" + video("7") + "," + video("3") + "]");
        ArrayList<VideoClipsObject> videos = CommonTasks.getVideoClipsHistory();
        assertEquals(2, videos.size());
        assertEquals("7", videos.get(0).getId());
        assertEquals("3", videos.get(1).getId());
        assertEquals(12, videos.get(1).getStarNumber());
        assertEquals("http://h/3.jpg", videos.get(1).getImageAddress());
    }

    /**
     * One history entry with the fields the parser reads; the image and video addresses are built
     * from the id.
     */
    private static String video(String id) {
        return "{\"id\":\"" + id + "\",\"image\":\"http://h/" + id + ".jpg\",\"video\":\"http://h/" + id
                + ".mp4\",\"like_count\":12,\"date\":\"2017-03-21\",\"link\":\"\",\"text\":\"t\",\"type\":1}";
    }

    /**
     * After setAppUsed no report is due; writing an earlier day into KEY_APP_USED makes it due
     * again.
     */
    @Test
    public void appUsedIsReportedOncePerDay() {
        assertTrue(CommonTasks.shouldSendAppUsed());
        CommonTasks.setAppUsed();
        assertFalse(CommonTasks.shouldSendAppUsed());
        prefs.edit().putString(CommonTasks.KEY_APP_USED, "2017-03-21").commit();
        assertTrue(CommonTasks.shouldSendAppUsed());
    }

    /**
     * Registers a package with the shadow package manager, so that installed-package checks find
     * it.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Share helpers return a chooser; this checks that and unwraps the intent inside it.
     */
    private static Intent target(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareIntents() throws Exception {
        String path = "/sdcard/Movies/DubShow/v.mp4";
        // The plain share has no package, so any app may take it; the file goes as a file URI
        // stream of type video/mp4.
        Intent more = target(CommonTasks.getShareIntent(R.id.more, path));
        assertEquals(Intent.ACTION_SEND, more.getAction());
        assertEquals("video/mp4", more.getType());
        assertNull(more.getPackage());
        assertEquals(Uri.fromFile(new File(path)), more.getParcelableExtra(Intent.EXTRA_STREAM));

        // WhatsApp missing: a plain chooser; installed: sent to it
        assertNull(target(CommonTasks.getShareIntent(R.id.whatsapp, path)).getPackage());
        install("com.whatsapp");
        Intent whatsapp = target(CommonTasks.getShareIntent(R.id.whatsapp, path));
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(Uri.fromFile(new File(path)), whatsapp.getParcelableExtra(Intent.EXTRA_STREAM));
        // an app that takes MP4 videos is offered the share
        ComponentName receiver = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(receiver);
        IntentFilter mp4 = new IntentFilter(Intent.ACTION_SEND, "video/mp4");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(receiver, mp4);
        // With an activity that filters SEND of video/mp4 in the targeted package, the targeted
        // intent resolves to exactly that one activity.
        assertEquals(1, app.getPackageManager().queryIntentActivities(whatsapp, 0).size());

        install("org.telegram.messenger");
        // The first call returns a confirm screen and the second opens the channel in the
        // installed package, so the first call must record that it was made.
        Intent first = CommonTasks.getShareIntent(R.id.dubshow, path);
        assertEquals(Help.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getBooleanExtra("confirm", false));
        Intent later = CommonTasks.getShareIntent(R.id.dubshow, path);
        assertEquals(Intent.ACTION_VIEW, later.getAction());
        assertEquals("org.telegram.messenger", later.getPackage());
        assertEquals("https://telegram.me/DubShow", later.getDataString());
    }

    @Test
    public void extensionKeepsTheDot() {
        assertEquals(".mp4", CommonTasks.getExtensionFromFilename("/a/b.c/clip.mp4"));
        assertEquals("", CommonTasks.getExtensionFromFilename("clip"));
    }
}
