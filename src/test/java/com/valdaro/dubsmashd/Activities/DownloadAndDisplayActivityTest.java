/*
 * Follows one clip from the feed into DownloadAndDisplayActivity and through its actions: play,
 * next, like, save to the gallery, hand its sound to the recorder, dub over it, and, for clips
 * with a text, open their link. served maps a clip's address to the file served from
 * stubs/server/data/media, so saved bytes can be compared with the source. Each test builds the
 * feed, waits with the await inherited from OnStandInBackend, then builds the player from the
 * intent the feed started, so the player receives the feed's own extras.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.dubsmashd.Activities.Fragments.VideoClipMainFragmentNew;
import com.valdaro.dubsmashd.Activities.Fragments.VideoClipsMainFragment;
import com.valdaro.dubsmashd.Adapters.VideoClipsAdapter;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoClipsObject;
import com.valdaro.dubsmashd.OnStandInBackend;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.KitKatMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** One video of the feed watched, stepped, liked, saved and reused, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndDisplayActivityTest extends OnStandInBackend {

    /**
     * Takes the part of the address after the last slash, so a/b/9.mp4 gives 9.mp4; with no slash,
     * lastIndexOf is -1 and the whole address is used.
     */
    private static byte[] served(VideoClipsObject video) throws Exception {
        String file = video.getVideoAddress().substring(video.getVideoAddress().lastIndexOf('/') + 1);
        // The path is relative, so it resolves against the directory the tests run in.
        return Files.readAllBytes(Paths.get("stubs/server/data/media", file));
    }

    @Test
    public void aFeedVideoPlaysStepsToTheNextIsLikedSavedAndLendsItsSoundToTheRecorder() throws Exception {
        // a golden user: the feed opens videos without the rewarded-ad gate
        RuntimeEnvironment.getApplication().getSharedPreferences("DubsmashD", Context.MODE_PRIVATE)
                .edit().putBoolean("golden", true).commit();
        VideoClipsMainActivity feed = Robolectric.buildActivity(VideoClipsMainActivity.class).setup().get();
        // Stays null if no VideoClipMainFragmentNew is attached, and then the await below throws
        // on the first call.
        RecyclerView list = null;
        for (Fragment tab : feed.getSupportFragmentManager().getFragments())
            if (tab instanceof VideoClipMainFragmentNew) list = (RecyclerView) tab.getView().findViewById(R.id.rvClips);
        // Copied into an effectively final local so the lambda can capture it.
        final RecyclerView allNew = list;
        // More than two items are needed because positions 1 and 2 are used below.
        await(() -> allNew.getAdapter() != null && allNew.getAdapter().getItemCount() > 2);
        VideoClipsObject second = ((VideoClipsAdapter) allNew.getAdapter()).getItems().get(1);
        VideoClipsObject third = ((VideoClipsAdapter) allNew.getAdapter()).getItems().get(2);

        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so this
        // relies on row 1 being bound after setup.
        allNew.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivPlayVideo).performClick();
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertEquals(DownloadAndDisplayActivity.class.getName(), open.getComponent().getClassName());

        // Robolectric records started activities without launching them, so the player is built by
        // hand from the captured intent.
        DownloadAndDisplayActivity player = Robolectric.buildActivity(DownloadAndDisplayActivity.class, open).setup().get();
        final VideoView video = (VideoView) player.findViewById(R.id.videoView);
        // The player sets the path asynchronously, so it is polled against the second clip's
        // address.
        await(() -> second.getVideoAddress().equals(shadowOf(video).getVideoPath()));

        // the arrows come up when the video ends; "next" loads the following one in place
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        player.findViewById(R.id.ivNextVideo).performClick();
        await(() -> third.getVideoAddress().equals(shadowOf(video).getVideoPath()));

        // like: once the server takes it, the star is kept on the device and the count is one up
        player.findViewById(R.id.ivStar).performClick();
        // The star reaches the database only after the server accepts the like, so the check
        // polls, opening and closing the database on each round.
        await(() -> {
            DubShowApp.database.open();
            boolean starred = DubShowApp.database.starVideoExists(third.getId());
            DubShowApp.database.close();
            return starred;
        });
        // The like count is stored as a string in a static map keyed by clip id; a clip with 4
        // stars is expected to read 5.
        assertEquals(String.valueOf(third.getStarNumber() + 1), VideoClipsMainActivity.getLikeNumbers().get(third.getId()));

        // save to the gallery: the whole video, under its id
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "DubShow/" + third.getId() + ".mp4");
        player.findViewById(R.id.rlSaveToGallery).performClick();
        await(saved::exists);
        // The file can exist before it is fully written, so its length is awaited before the bytes
        // are compared.
        await(() -> saved.length() == served(third).length);
        assertArrayEquals(served(third), Files.readAllBytes(saved.toPath()));

        // its sound goes to the recorder
        player.findViewById(R.id.rlSave).performClick();
        // peek leaves the intent queued, so polling does not consume it before
        // getNextStartedActivity reads it.
        await(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent dub = shadowOf(player).getNextStartedActivity();
        assertEquals(KitKatMain.class.getName(), dub.getComponent().getClassName());
        // soundName is a fixed prefix followed by the clip id, and soundId is -1 rather than a
        // server sound id.
        assertEquals("ویدیو" + third.getId(), dub.getStringExtra("soundName"));
        assertEquals("-1", dub.getStringExtra("soundId"));
        assertFalse(dub.getBooleanExtra("icd", true));
        // MovieCreator parses the extracted file; a single track with handler soun shows that only
        // audio was kept.
        Movie sound = MovieCreator.build(dub.getStringExtra("sid"));
        assertTrue(dub.getStringExtra("sid").endsWith("DubShow/temp/audioExtracted.m4a"));
        assertEquals(1, sound.getTracks().size());
        assertEquals("soun", sound.getTracks().get(0).getHandler());

        // dub over it: the saved file goes to VideoDouble
        player.findViewById(R.id.rlDouble).performClick();
        // No wait is needed here, because the gallery file from the earlier step already exists
        // and its path is what VideoDouble receives.
        Intent over = shadowOf(player).getNextStartedActivity();
        assertEquals(VideoDouble.class.getName(), over.getComponent().getClassName());
        assertEquals(saved.getPath(), over.getStringExtra("video"));
        assertEquals(third.getImageAddress(), over.getStringExtra("picPrev"));
    }

    @Test
    public void aVideoWithATextOffersItsLinkInPlaceOfSavingAndDubbing() throws Exception {
        // commit writes synchronously, so the flag is in place before the feed is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("DubsmashD", Context.MODE_PRIVATE)
                .edit().putBoolean("golden", true).commit();
        VideoClipsMainActivity feed = Robolectric.buildActivity(VideoClipsMainActivity.class).setup().get();
        VideoClipsMainFragment trending = null;
        for (Fragment tab : feed.getSupportFragmentManager().getFragments())
            if (tab instanceof VideoClipsMainFragment && tab.getArguments().getInt("index") == 0)
                trending = (VideoClipsMainFragment) tab;
        final RecyclerView list = (RecyclerView) trending.getView().findViewById(R.id.rvClips);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        int at = 0;
        while (((VideoClipsAdapter) list.getAdapter()).getItems().get(at).getText().isEmpty()) at++;
        VideoClipsObject linked = ((VideoClipsAdapter) list.getAdapter()).getItems().get(at);
        // onClickPlay is called directly with the clip and its position, so row layout plays no
        // part.
        trending.onClickPlay(linked, at);

        DownloadAndDisplayActivity player = Robolectric.buildActivity(DownloadAndDisplayActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        // For a clip with a text, the save and dub rows are hidden and the second row shows that
        // text.
        assertEquals(View.GONE, player.findViewById(R.id.rlSave).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.rlDouble).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.rlSaveSecond).getVisibility());
        assertEquals(linked.getText(), ((TextView) player.findViewById(R.id.tvSaveSecond)).getText().toString());
        player.findViewById(R.id.rlSaveSecond).performClick();
        Intent link = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(linked.getLink(), link.getDataString());
    }
}
