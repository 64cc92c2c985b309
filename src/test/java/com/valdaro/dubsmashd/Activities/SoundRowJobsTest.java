/*
 * Opens DetailActivity for category 1 against a local BackendServer reached through the
 * dubshow.server property. It exercises what a sound row offers: preview playback, starring into
 * favourites, download, share and report. category() waits until the server's two sounds are both
 * listed and laid out, because every test reaches rows with list.getChildAt. Play state is read
 * through a new MyMPManager, which sees the player the activity started, and that player is
 * released after each test. Stored URIs and reports are read back from DubShowApp.database, and
 * expected bytes come from the server's media folder.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.MPManager.MyMPManager;
import com.valdaro.dubsmashd.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.backend.BackendServer;

/** What a user does with a sound row of a category (DetailActivity), against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SoundRowJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets BackendServer pick a free port, and the app reads the base URL built from
        // it.
        System.setProperty("dubshow.server", "http://127.0.0.1:" + BackendServer.start(0) + "/DubShow/");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("dubshow.server");
        BackendServer.stop();
    }

    @After
    public void releasePlayer() {
        // Releases the preview player left by a test through a new manager, so playback cannot
        // carry into the next test.
        new MyMPManager().onDestroy();
    }

    /** Runs the main looper while the app's background tasks work, until done is true (5 s at most). */
    private static void await(Callable<Boolean> done) throws Exception {
        // Each round advances the looper clock 50 ms and sleeps 50 ms of real time, so downloads
        // on background threads progress as well as posted UI work.
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** Category 1 ("فیلم") opened as CategoryFragment opens it, once its sounds are listed. */
    private static DetailActivity category() throws Exception {
        // "update" is false. "catID" 1 selects the category whose two sounds the server returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("cat", "فیلم").putExtra("catID", "1").putExtra("color", "#E65100").putExtra("update", false);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // A count of 2 alone is not enough, because row views exist only after layout and the
        // tests click them by child index.
        await(() -> detail.adapter != null && detail.adapter.getCount() == 2 && detail.list.getChildCount() == 2);
        return detail;
    }

    @Test
    public void playDownloadsTheSoundOnceAndPlaysItUntilTappedAgain() throws Exception {
        // Every data source reports 2000 ms with no preparation delay, so the player can prepare
        // whichever file the download produced.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        DetailActivity detail = category();
        View row = detail.list.getChildAt(1);
        assertEquals("خداحافظ", ((TextView) row.findViewById(R.id.tvCategory)).getText().toString());
        row.findViewById(R.id.ivPlay).performClick();
        MyMPManager player = new MyMPManager();
        await(player::isPlaying);
        // The position recorded is the adapter position of the tapped row, here 1.
        assertEquals(1, (int) player.getPlayingPosition());
        assertEquals("detail", MyMPManager.getWhichOneString());
        // Runs the posted update that changes the row's status label.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("توقف", status(detail, 1));

        // the file the server sent is kept and its path stored with the sound
        String stored = storedUri("خداحافظ");
        // The download is kept under DubShow/temp, and its path is written back to the sound's row
        // in the database.
        assertTrue(stored.contains("/DubShow/temp/"));
        assertArrayEquals(serverFile("tone523.m4a"), Files.readAllBytes(Paths.get(stored)));

        // the same row tapped again: it stops, with no new download
        detail.list.getChildAt(1).findViewById(R.id.ivPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals("پخش", status(detail, 1));
        // An unchanged stored path shows that the second tap reused the file.
        assertEquals(stored, storedUri("خداحافظ"));
    }

    @Test
    public void onlyOnePreviewPlaysAtATime() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        DetailActivity detail = category();
        MyMPManager player = new MyMPManager();
        detail.list.getChildAt(1).findViewById(R.id.ivPlay).performClick();
        await(() -> player.isPlaying() && player.getPlayingPosition() == 1);

        // Tapping another row while one plays moves playback to it. The first row's label must go
        // back to its idle text.
        detail.list.getChildAt(0).findViewById(R.id.ivPlay).performClick();
        await(() -> player.isPlaying() && player.getPlayingPosition() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("توقف", status(detail, 0));
        assertEquals("پخش", status(detail, 1));
    }

    /**
     * Reads tvStatus from a laid-out row, so it works only after category() has waited for layout.
     */
    private static String status(DetailActivity detail, int row) {
        return ((TextView) detail.list.getChildAt(row).findViewById(R.id.tvStatus)).getText().toString();
    }

    @Test
    public void aStarredSoundIsListedInMyFavouritesUntilUnstarredThere() throws Exception {
        DetailActivity detail = category();
        detail.list.getChildAt(1).findViewById(R.id.ivStar).performClick();
        // starInfo maps a sound name to the text "true" once the star is stored.
        await(() -> "true".equals(detail.starInfo.get("خداحافظ")));

        // as the home screen's drawer item 2 starts it
        Intent started = new Intent(RuntimeEnvironment.getApplication(), MyFavoriteActivity.class);
        MyFavoriteActivity favourites = Robolectric.buildActivity(MyFavoriteActivity.class, started).setup().get();
        await(() -> favourites.adapter != null && favourites.list.getChildCount() == 2); // the row and the footer
        // One favourite is listed, though the list has two children.
        assertEquals(1, favourites.adapter.getCount());
        View row = favourites.list.getChildAt(0);
        assertEquals("خداحافظ", ((TextView) row.findViewById(R.id.tvCategory)).getText().toString());
        // The empty-list hint stays hidden while a favourite is shown.
        assertEquals(View.GONE, favourites.findViewById(R.id.tvHint).getVisibility());

        row.findViewById(R.id.ivStar).performClick();
        // Unstarring inside favourites removes the row from the list and from the database count.
        await(() -> favourites.adapter.getCount() == 0);
        DubShowApp.database.open();
        assertEquals(0, DubShowApp.database.getCountMyFavorite());
        DubShowApp.database.close();
    }

    /** The row's "more" icon, then one entry of the dialog it opens. */
    private static void more(DetailActivity detail, int row, int entry) {
        // The "more" icon opens a dialog, and that latest dialog is searched for the entry's view.
        detail.list.getChildAt(row).findViewById(R.id.ivMore).performClick();
        Dialog actions = ShadowDialog.getLatestDialog();
        actions.findViewById(entry).performClick();
    }

    @Test
    public void downloadSavesTheServersFileInDownloadedSounds() throws Exception {
        DetailActivity detail = category();
        more(detail, 0, R.id.llDownload);
        String done = "دانلود شد، مسیر: /DubShow/DownloadedSounds/";
        await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // The first row's sound is saved as 1.m4a. The sound's stored URI then points at this file
        // instead of a temp path.
        File saved = new File(Environment.getExternalStorageDirectory(), "DubShow/DownloadedSounds/1.m4a");
        assertArrayEquals(serverFile("tone440.m4a"), Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getPath(), storedUri("سلام رفیق"));
    }

    @Test
    public void shareSendsTheDownloadedFileToTheChosenApp() throws Exception {
        DetailActivity detail = category();
        more(detail, 0, R.id.llShare);
        await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet);
        BottomSheet menu = (BottomSheet) ShadowDialog.getLatestDialog();
        // The bottom sheet exposes no list accessor, so its decor view is searched for the first
        // AdapterView.
        AdapterView<?> items = items(menu.getWindow().getDecorView());
        items.performItemClick(null, 4, R.id.more); // "بیشتر": any app

        // Choosing an app starts a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        File shared = new File(Environment.getExternalStorageDirectory(), "DubShow/DownloadedSounds/1.m4a");
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing first downloads the server's file to the same place the download action uses.
        assertArrayEquals(serverFile("tone440.m4a"), Files.readAllBytes(shared.toPath()));
    }

    /**
     * A depth-first search in child order that returns the first AdapterView found, or null when
     * the tree has none.
     */
    private static AdapterView<?> items(View view) {
        if (view instanceof AdapterView)
            return (AdapterView<?>) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = items(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void aReportReachesTheServerOnceThenIsRefusedLocally() throws Exception {
        DetailActivity detail = category();
        more(detail, 1, R.id.llReport);
        // The report is sent to the server and then stored locally under the sound's id, which is
        // "2" for the second row.
        await(() -> "گزارش برای سرور ارسال شد.".equals(ShadowToast.getTextOfLatestToast()));
        DubShowApp.database.open();
        assertTrue(DubShowApp.database.reportExists("2"));
        DubShowApp.database.close();

        more(detail, 1, R.id.llReport);
        // A second report of the same row is refused at once from the local record, with no
        // request.
        assertEquals("شما قبلا این آیتم را گزارش کرده اید.", ShadowToast.getTextOfLatestToast());
    }

    private static byte[] serverFile(String name) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/server/data/media", name));
    }

    private static String storedUri(String name) {
        DubShowApp.database.open();
        // Reads the name-to-URI map at index 1 of what getSoundID returns for this category's
        // name.
        String uri = DubShowApp.database.getSoundID("فیلم").get(1).get(name);
        DubShowApp.database.close();
        return uri;
    }
}
