/*
 * Plants three saved videos, each with its file, its thumbnail and its database row, and reaches
 * the my-videos screen through the home screen's drawer. It checks the Persian dates shown on the
 * rows, that each row opens the result screen for its kind, and that delete removes everything. A
 * video's kind comes from extra report rows: a plain one opens the plain result screen, one with a
 * clips report opens the clips screen, and one with a double report opens the double screen.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.VideoInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.OnStandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;


/** My videos, opened from the home screen's drawer, lists the saved videos and opens each in its screen. */
@RunWith(RobolectricTestRunner.class)
public class MyVideosActivityTest extends OnStandInBackend {

    /** A saved video and its thumbnail as the result screens write them, with its videos row. */
    private static VideoInfo saved(String name, int soundId, String dateTime) throws Exception {
        // The video goes under Movies/DubShow/<name>.mp4 and the thumbnail under
        // DubShow/temp/IMG_<name>i. The delete check below looks for both paths.
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "DubShow/" + name + ".mp4");
        File thumbnail = new File(Environment.getExternalStorageDirectory(), "DubShow/temp/IMG_" + name + "i");
        video.getParentFile().mkdirs();
        thumbnail.getParentFile().mkdirs();
        // One byte is enough: the list and the delete only need the files to exist, not to play.
        Files.write(video.toPath(), new byte[] {0});
        Files.write(thumbnail.toPath(), new byte[] {0});
        VideoInfo info = new VideoInfo();
        info.setSoundName(name);
        info.setVideoUri(video.getPath());
        info.setThumbnailUri(thumbnail.getPath());
        info.setDateTime(dateTime);
        info.setSoundId(soundId);
        DubShowApp.database.open();
        DubShowApp.database.insertVideo(info);
        DubShowApp.database.close();
        return info;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerItemOneListsMyVideosWithPersianDatesAndOpensEachInItsScreen() throws Exception {
        // The three sound ids differ, including a negative one, so each opened intent can be
        // matched to its own row through "soundId".
        VideoInfo dub = saved("song", 5, "2017-03-21 10:30:00");
        VideoInfo sung = saved("karaoke", 7, "2024-03-20 08:00:00");
        VideoInfo dubbed = saved("DubShow", -3, "2023-09-23 21:15:00");
        DubShowApp.database.open();
        // These rows turn the second video into a clips video and the third into a double video;
        // the first has no report and stays plain.
        DubShowApp.database.insertReportClips(sung.getVideoUri());
        DubShowApp.database.insertReportDouble(dubbed.getVideoUri());
        DubShowApp.database.close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MyVideosActivity.class.getName(), started.getComponent().getClassName());
        MyVideosActivity screen = Robolectric.buildActivity(MyVideosActivity.class, started).setup().get();
        // The adapter is filled asynchronously, so the test waits for it before counting.
        await(() -> screen.adapter != null);
        assertEquals(3, screen.adapter.getCount());
        // Rows are made straight from the adapter with a throwaway parent, so no layout pass is
        // needed. Row i matches the i-th inserted video.
        ListView parent = new ListView(screen);
        View[] rows = new View[3];
        for (int i = 0; i < 3; i++)
            rows[i] = screen.adapter.getView(i, null, parent);

        assertEquals("song", text(rows[0], R.id.tvName));
        // Each stored Gregorian timestamp must come out converted to the Persian calendar, with
        // the time of day unchanged.
        assertEquals("1396/1/1 10:30:00", text(rows[0], R.id.tvDate));
        assertEquals("1403/1/1 08:00:00", text(rows[1], R.id.tvDate));
        assertEquals("1402/7/1 21:15:00", text(rows[2], R.id.tvDate));

        // Parallel arrays: the i-th row must open the i-th screen and carry the i-th video's uri,
        // sound id and name.
        Class<?>[] screens = {DisplayResultActivity.class, DisplayResultActivityClips.class, DisplayResultActivityDouble.class};
        VideoInfo[] videos = {dub, sung, dubbed};
        Intent shown = null;
        for (int i = 0; i < 3; i++) {
            rows[i].findViewById(R.id.rlItem).performClick();
            shown = shadowOf(screen).getNextStartedActivity();
            assertEquals(screens[i].getName(), shown.getComponent().getClassName());
            assertEquals(videos[i].getVideoUri(), shown.getStringExtra("vl"));
            assertEquals(String.valueOf(videos[i].getSoundId()), shown.getStringExtra("soundId"));
            assertEquals(videos[i].getSoundName(), shown.getStringExtra("soundName"));
            // Opening from the list, rather than straight after recording, always sends "isResult"
            // as false.
            assertFalse(shown.getBooleanExtra("isResult", true));
        }
        assertTrue(shown.getBooleanExtra("isDouble", false)); // the dubbed one
        assertEquals(dubbed.getVideoUri(), shown.getStringExtra("video"));
        // Each click started exactly one screen, so nothing is left queued.
        assertTrue(shadowOf(screen).getNextStartedActivity() == null);

        // delete the first: its file, its thumbnail and its row go
        rows[0].findViewById(R.id.ivDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.bOkay).performClick();
        // Gives the confirmed delete 200 ms of looper time to finish before the files, the adapter
        // and the table are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(new File(dub.getVideoUri()).exists());
        assertFalse(new File(dub.getThumbnailUri()).exists());
        assertEquals(2, screen.adapter.getCount());
        DubShowApp.database.open();
        // The table now keeps only the two other videos.
        assertEquals(2, DubShowApp.database.getVideos().size());
        DubShowApp.database.close();
    }
}
