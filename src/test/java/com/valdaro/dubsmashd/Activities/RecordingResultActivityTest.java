/*
 * Builds the effects screen on a real clip and tone copied to temporary files, and waits for its
 * seven effects. It then taps the free effect and waits until it becomes current. Finally it opens
 * the resulting file with mp4parser to check that the picture comes first and the new sound track
 * last.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.dubsmashd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Changing the voice of a recorded video: the effects come up, and a tapped effect is rendered
 * and mixed back into the video.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingResultActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copies a classpath resource into a fresh temporary file, replacing the empty file `newFile`
     * created, and returns its path.
     */
    private String copy(String resource) throws Exception {
        File f = tmp.newFile();
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return f.getPath();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 3000 times, idling the main looper and sleeping 10 ms each round, so about
        // 30 seconds at most.
        for (int i = 0; i < 3000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The final check makes a timeout fail the test instead of passing it silently.
        assertTrue(done.call());
    }

    @Test
    public void aTappedEffectIsMixedIntoTheVideo() throws Exception {
        // The same file serves as both "videoPath" and "videoWithAudioPath". The mixed result must
        // still end up as a different file.
        final String video = copy("/media/clip.mp4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordingResultActivity.class)
                .putExtra("audioPath", copy("/media/tone.m4a"))
                .putExtra("videoPath", video)
                .putExtra("videoWithAudioPath", video);
        final RecordingResultActivity activity =
                Robolectric.buildActivity(RecordingResultActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvEffects);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The list is filled later, so the test waits for the adapter and all seven items.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 7;
            }
        });

        // effect 1 is free; the list shows the effects in reverse order
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Rendering and mixing finish in the background; the test waits until the current
                // effect id becomes "1".
                return activity.currentEffectID.equals("1");
            }
        });
        // The result is a new file, so the original recording is left as it was.
        assertNotEquals(video, activity.effectedVideoPath);
        // the mixed video: the recording's picture with the effected sound added
        Movie mixed = MovieCreator.build(activity.effectedVideoPath);
        // Only the first and last tracks are checked: the picture stays first and the added sound
        // comes last.
        assertEquals("vide", mixed.getTracks().get(0).getHandler());
        assertEquals("soun", mixed.getTracks().get(mixed.getTracks().size() - 1).getHandler());
    }
}
