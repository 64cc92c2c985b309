package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.RingdroidEditActivity;
import com.valdaro.ringdroid.kk.WaveformView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.backend.BackendServer;

/** Job 23: a video mix, from the mix sounds of the stand-in backend to the joined video in My videos. */
@RunWith(RobolectricTestRunner.class)
public class VideoMixActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("dubshow.server", "http://127.0.0.1:" + BackendServer.start(0) + "/DubShow/");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("dubshow.server");
        BackendServer.stop();
    }

    /** Runs the main looper while the app's background tasks work, until done is true (5 s at most). */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** The host has no codec: MediaPlayer reports a file's real length, read from its MP4 header. */
    private static void playersKnowTheLengthOfFiles() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            try {
                Movie movie = MovieCreator.build(ReflectionHelpers.<String>getField(source, "dataSource").replace("file://", ""));
                Track track = movie.getTracks().get(0);
                return new ShadowMediaPlayer.MediaInfo(
                        (int) (track.getDuration() * 1000 / track.getTrackMetaData().getTimescale()), 0);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    private static Intent nextForResult(ShadowActivity shadow, int requestCode) throws Exception {
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** Taps the row of a list whose title is text. */
    private static void tapRow(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tvCategory)).getText().toString().equals(text)) {
                row.findViewById(R.id.rlItem).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        return null;
    }

    private static double seconds(Track track) {
        return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
    }

    /** What the recorder's result screen saves for a mix slot, as KitKatMain opens it: {uri, thumbnail, fc}. */
    private static Intent recordedSlot(int whichOne, String soundName) throws Exception {
        File recorded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DubShow/DubShow.mp4");
        recorded.getParentFile().mkdirs();
        try (InputStream in = VideoMixActivityTest.class.getResourceAsStream("/media/clip.mp4")) {
            Files.copy(in, recorded.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent shown = new Intent(DubShowApp.getAppContext(), DisplayResultActivity.class)
                .putExtra("vl", recorded.getPath()).putExtra("sid", "/sdcard/DubShow/temp/audiotrim.m4a")
                .putExtra("soundId", "3").putExtra("soundName", soundName).putExtra("isResult", true)
                .putExtra("ms", true).putExtra("fc", true)
                .putExtra("mix", true).putExtra("whichOne", whichOne).putExtra("time", 7500.0);
        Activity result = Robolectric.buildActivity(DisplayResultActivity.class, shown).setup().get();
        result.findViewById(R.id.rlSave).performClick();
        await(result::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        return shadowOf(result).getResultIntent();
    }

    @Test
    public void twoClipsOverMixSoundsAreJoinedIntoOneVideoKeptInMyVideos() throws Exception {
        playersKnowTheLengthOfFiles();
        // MainActivity's "more" menu, item 1, opens the mix screen with a plain intent
        VideoMixActivity mix = Robolectric.buildActivity(VideoMixActivity.class,
                new Intent(DubShowApp.getAppContext(), VideoMixActivity.class)).setup().get();

        // slot 1, online mix sounds: 15 s in 2 clips gives 7.5 s each
        mix.findViewById(R.id.ivGlobeFirst).performClick();
        Intent categories = nextForResult(shadowOf(mix), 1);
        assertEquals(CategoryActivity.class.getName(), categories.getComponent().getClassName());
        assertEquals(7500.0, categories.getDoubleExtra("time", 0), 0);
        CategoryActivity groups = Robolectric.buildActivity(CategoryActivity.class, categories).setup().get();
        ListView groupList = listIn(groups.findViewById(R.id.lvCategory));
        await(() -> groupList.getAdapter().getCount() == 2);
        await(() -> {
            DubShowApp.database.open();
            boolean stored = DubShowApp.database.getSoundsMix("خنده").size() == 2;
            DubShowApp.database.close();
            return stored;
        });
        tapRow(groupList, "خنده");
        Intent items = nextForResult(shadowOf(groups), 1);
        assertEquals("خنده", items.getStringExtra("mcat"));

        VideoMixItems sounds = Robolectric.buildActivity(VideoMixItems.class, items).setup().get();
        tapRow((ListView) sounds.findViewById(R.id.lvCategory), "خنده بلند");
        Intent cut = nextForResult(shadowOf(sounds), 1);
        assertEquals(RingdroidEditActivity.class.getName(), cut.getComponent().getClassName());
        assertTrue(cut.getBooleanExtra("cut", false));
        assertEquals("3", cut.getStringExtra("soundId"));
        assertEquals(7500.0, cut.getDoubleExtra("time", 0), 0);
        assertEquals(1, cut.getIntExtra("whichOne", 0));
        // the editor opens the downloaded sound (its cut and the recording are RingdroidEditActivityTest's)
        Activity editor = Robolectric.buildActivity(RingdroidEditActivity.class, cut).setup().get();
        WaveformView waveform = (WaveformView) editor.findViewById(R.id.waveform);
        await(waveform::isInitialized);

        // the recorded clip comes back up the chain into slot 1
        Intent first = recordedSlot(1, "laugh");
        shadowOf(sounds).receiveResult(cut, Activity.RESULT_OK, first);
        assertTrue(sounds.isFinishing());
        shadowOf(groups).receiveResult(items, Activity.RESULT_OK, shadowOf(sounds).getResultIntent());
        assertTrue(groups.isFinishing());
        shadowOf(mix).receiveResult(categories, Activity.RESULT_OK, shadowOf(groups).getResultIntent());

        // slot 2 the same way
        mix.findViewById(R.id.ivGlobeSecond).performClick();
        Intent second = nextForResult(shadowOf(mix), 2);
        shadowOf(mix).receiveResult(second, Activity.RESULT_OK, recordedSlot(2, "hello"));

        // the join: both clips one after the other, sound and picture
        mix.findViewById(R.id.rlGenerate).performClick();
        Intent joined = nextForResult(shadowOf(mix), 1000);
        assertEquals(DisplayResultActivity.class.getName(), joined.getComponent().getClassName());
        assertTrue(joined.getBooleanExtra("mixResult", false));
        Movie movie = MovieCreator.build(joined.getStringExtra("vl"));
        Movie clip = MovieCreator.build(first.getStringExtra("uri"));
        assertEquals(2, movie.getTracks().size());
        for (Track part : clip.getTracks())
            for (Track whole : movie.getTracks())
                if (whole.getHandler().equals(part.getHandler()))
                    assertEquals(2 * seconds(part), seconds(whole), 0.001);

        // named and kept in My videos; the mix screen closes
        Activity result = Robolectric.buildActivity(DisplayResultActivity.class, joined).setup().get();
        result.findViewById(R.id.rlSave).performClick();
        Dialog names = ShadowDialog.getLatestDialog();
        ((EditText) names.findViewById(R.id.etVoiceName)).setText("my mix");
        names.findViewById(R.id.bOkay).performClick();
        await(result::isFinishing);
        DubShowApp.database.open();
        ArrayList<VideoInfo> videos = DubShowApp.database.getVideos();
        DubShowApp.database.close();
        assertEquals(1, videos.size());
        assertEquals("my mix", videos.get(0).getSoundName());
        assertEquals(new File(joined.getStringExtra("vl")).length(), new File(videos.get(0).getVideoUri()).length());
        shadowOf(mix).receiveResult(joined, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        assertTrue(mix.isFinishing());
    }

    @Test
    public void aMixIsJoinedOnlyWhenAllItsClipsAreThere() throws Exception {
        VideoMixActivity mix = Robolectric.buildActivity(VideoMixActivity.class,
                new Intent(DubShowApp.getAppContext(), VideoMixActivity.class)).setup().get();
        mix.findViewById(R.id.ivGlobeFirst).performClick();
        Intent first = nextForResult(shadowOf(mix), 1);
        shadowOf(mix).receiveResult(first, Activity.RESULT_OK, recordedSlot(1, "laugh"));

        // two clips asked for, one made: nothing is joined, the user is told why
        mix.findViewById(R.id.rlGenerate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(mix).getNextStartedActivityForResult());
        Dialog told = ShadowDialog.getLatestDialog();
        assertEquals("ویدیوهای لازم را ایجاد نکرده اید.",
                ((TextView) told.findViewById(R.id.tvMessage)).getText().toString());
    }
}
