package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.MPManager.MyMPManager;
import com.valdaro.dubsmashd.Objects.VideoInfo;
import com.valdaro.dubsmashd.OnStandInBackend;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.KitKatMain;
import com.valdaro.ringdroid.kk.KitKatMainTest;
import com.valdaro.ringdroid.kk.RingdroidEditActivity;
import com.valdaro.ringdroid.kk.WaveformView;

import org.junit.After;
import org.junit.Before;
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
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** A video mix, from the mix sounds of the stand-in backend to the joined video in My videos. */
@RunWith(RobolectricTestRunner.class)
public class VideoMixActivityTest extends OnStandInBackend {

    /**
     * Media players as on a device: with no codec in the host, a player reports a file's real
     * length, read from its MP4 header; a call in a wrong state puts it in its error state (the
     * shadow's default would carry on). The app's shared player starts afresh.
     */
    @Before
    public void playersAsOnADevice() {
        noSharedPlayer();
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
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

    /** The app's shared player outlives a test: none is left for the next. */
    @After
    public void noSharedPlayer() {
        ReflectionHelpers.setStaticField(MyMPManager.class, "mMediaPlayer", null);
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

    /** The test clip, where saved videos go. */
    private static String copyOfClip() throws Exception {
        File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DubShow/clip.mp4");
        clip.getParentFile().mkdirs();
        try (InputStream in = VideoMixActivityTest.class.getResourceAsStream("/media/clip.mp4")) {
            Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return clip.getPath();
    }

    /** A clip as a mix slot gets it back: {uri, thumbnail, fc}. */
    private static Intent slot(String uri) {
        return new Intent().putExtra("uri", uri).putExtra("fc", true);
    }

    /** What the camera records in the host: the picture of a stand-in video, repeated to about the given length. */
    private static void cameraRecords(String path, double seconds) throws Exception {
        Track picture = null;
        for (Track t : MovieCreator.build("stubs/server/data/media/video_blue.mp4").getTracks())
            if (t.getHandler().equals("vide")) picture = t;
        List<Track> parts = new ArrayList<>();
        for (double d = 0; d < seconds; d += seconds(picture)) parts.add(picture);
        Movie recorded = new Movie();
        recorded.addTrack(new AppendTrack(parts.toArray(new Track[0])));
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(recorded).writeContainer(out.getChannel());
        }
    }

    /**
     * A mix slot made from the editor's cut (the cut is RingdroidEditActivityTest's): the editor opens
     * the downloaded sound and cuts it; the recorder films over it; the result screen keeps the clip.
     * Returns the editor's result, as it goes back up the chain into the slot.
     */
    private static Intent recordedSlot(Intent cut, int which) throws Exception {
        Activity editor = Robolectric.buildActivity(RingdroidEditActivity.class, cut).setup().get();
        WaveformView waveform = (WaveformView) editor.findViewById(R.id.waveform);
        await(waveform::isInitialized);
        editor.findViewById(R.id.save).performClick();
        Intent toRecorder = nextForResult(shadowOf(editor), 1);

        // the recorder as far as the host goes: the shadow camera opens, the test puts the camera's
        // picture where the recorder writes and says when its time is up
        KitKatMainTest.cameras();
        KitKatMain recorder = Robolectric.buildActivity(KitKatMain.class, toRecorder).setup().get();
        FrameLayout preview = recorder.findViewById(R.id.videoview);
        await(() -> preview.getChildCount() == 1);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder());
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(recorder, "mediaRecorder");
        recorder.findViewById(R.id.ivStart).performClick();
        cameraRecords(shadowOf(mediaRecorder).getOutputPath(), 7.5);
        shadowOf(mediaRecorder).getInfoListener().onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        Intent toResult = nextForResult(shadowOf(recorder), which);
        assertEquals(DisplayResultActivity.class.getName(), toResult.getComponent().getClassName());
        assertTrue(toResult.getBooleanExtra("mix", false));

        // the result screen keeps the slot's clip, whose sound lasts as long as its picture
        Activity shown = Robolectric.buildActivity(DisplayResultActivity.class, toResult).setup().get();
        shown.findViewById(R.id.rlSave).performClick();
        await(shown::isFinishing);
        Intent clip = shadowOf(shown).getResultIntent();
        assertTrue(clip.getBooleanExtra("fc", false));
        List<Track> clipTracks = MovieCreator.build(clip.getStringExtra("uri")).getTracks();
        assertEquals(2, clipTracks.size());
        assertEquals(seconds(clipTracks.get(0)), seconds(clipTracks.get(1)), 0.05);

        shadowOf(recorder).receiveResult(toResult, Activity.RESULT_OK, clip);
        assertTrue(recorder.isFinishing());
        shadowOf(editor).receiveResult(toRecorder, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        return shadowOf(editor).getResultIntent();
    }

    @Test
    public void twoClipsOverMixSoundsAreJoinedIntoOneVideoKeptInMyVideos() throws Exception {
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
        Intent first = recordedSlot(cut, 1);

        // it goes back up the chain into slot 1
        shadowOf(sounds).receiveResult(cut, Activity.RESULT_OK, first);
        assertTrue(sounds.isFinishing());
        shadowOf(groups).receiveResult(items, Activity.RESULT_OK, shadowOf(sounds).getResultIntent());
        assertTrue(groups.isFinishing());
        shadowOf(mix).receiveResult(categories, Activity.RESULT_OK, shadowOf(groups).getResultIntent());

        // slot 2, My sounds: a sound of mine recorded at 48 kHz, which the server converts before the cut
        MySoundsActivityTest.keep("صدای من", "mine", Paths.get("src/test/resources/media/mine48k.m4a"));
        mix.findViewById(R.id.ivMySoundsSecond).performClick();
        Intent mine = nextForResult(shadowOf(mix), 2);
        MySoundsActivity mySounds = Robolectric.buildActivity(MySoundsActivity.class, mine).setup().get();
        await(() -> mySounds.adapter != null && mySounds.adapter.getCount() == 1 && mySounds.list.getChildCount() > 0);
        mySounds.list.getChildAt(0).findViewById(R.id.rlItem).performClick();
        Intent cutMine = nextForResult(shadowOf(mySounds), 2);
        shadowOf(mySounds).receiveResult(cutMine, Activity.RESULT_OK, recordedSlot(cutMine, 2));
        assertTrue(mySounds.isFinishing());
        Intent second = shadowOf(mySounds).getResultIntent();
        shadowOf(mix).receiveResult(mine, Activity.RESULT_OK, second);

        // the join: both clips one after the other, sound and picture
        mix.findViewById(R.id.rlGenerate).performClick();
        Intent joined = nextForResult(shadowOf(mix), 1000);
        assertEquals(DisplayResultActivity.class.getName(), joined.getComponent().getClassName());
        assertTrue(joined.getBooleanExtra("mixResult", false));
        Movie movie = MovieCreator.build(joined.getStringExtra("vl"));
        List<Track> parts = new ArrayList<>(MovieCreator.build(first.getStringExtra("uri")).getTracks());
        parts.addAll(MovieCreator.build(second.getStringExtra("uri")).getTracks());
        assertEquals(2, movie.getTracks().size());
        for (Track whole : movie.getTracks()) {
            double sum = 0;
            for (Track part : parts)
                if (part.getHandler().equals(whole.getHandler()))
                    sum += seconds(part);
            assertEquals(sum, seconds(whole), 0.001);
        }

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
        shadowOf(mix).receiveResult(first, Activity.RESULT_OK, slot(copyOfClip()));

        // two clips asked for, one made: nothing is joined, the user is told why
        mix.findViewById(R.id.rlGenerate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mix).getNextStartedActivityForResult());
        Dialog told = ShadowDialog.getLatestDialog();
        assertEquals("ویدیوهای لازم را ایجاد نکرده اید.",
                ((TextView) told.findViewById(R.id.tvMessage)).getText().toString());
    }
}
