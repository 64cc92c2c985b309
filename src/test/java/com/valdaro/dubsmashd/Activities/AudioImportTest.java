/*
 * An end-to-end Robolectric test of importing an MP3 from the home screen's more menu. A Media
 * provider registered under the media authority resolves the picked content Uri to a temporary
 * copy of a test resource; the test then checks the picker and editor intents, trims the file in
 * RingdroidEditActivity by dragging its markers, names and saves it, and follows the result
 * through SetTagActivity to a converted M4A in My sounds and a server search hit. Lengths are
 * compared against chosenMs, the selection length read back from the waveform.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.valdaro.dubsmashd.OnStandInBackend;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.RingdroidEditActivity;
import com.valdaro.ringdroid.kk.WaveformView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.widget.EditText;

import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.valdaro.dubsmashd.AppUtils.JSONParser;
import com.valdaro.dubsmashd.Start;
import com.valdaro.ringdroid.kk.RingdroidEditActivityTest;
import com.valdaro.ringdroid.kk.SoundFile;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Adding a sound from an audio file, from the home screen's "more" menu: an MP3 is trimmed
 * in the editor, converted by the server and published.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioImportTest extends OnStandInBackend {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The media store as a picker's content Uri leads to it: one audio row whose _data is the file. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; set before registration.
         */
        static String path;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its Uri or projection, returns one row with the file's path.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        public String getType(Uri uri) { return "audio/mpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void anMp3AddedFromAudioIsTrimmedConvertedByTheServerAndPublished() throws Exception {
        File mp3 = tmp.newFile("song.mp3");
        try (InputStream in = getClass().getResourceAsStream("/ringdroid/song.mp3")) {
            // REPLACE_EXISTING is needed because newFile already created the empty file.
            Files.copy(in, mp3.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Media.path = mp3.getPath();
        Robolectric.setupContentProvider(Media.class, "media");

        MainActivity main = (MainActivity) Start.launch();
        ShadowActivity home = shadowOf(main);
        // Clears activities started during launch so the next one checked comes from the menu.
        home.clearNextStartedActivities();
        main.findViewById(R.id.llMore).performClick();
        // The more menu is a PopupWindow, reached through the application's shadow.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.llAddAudio).performClick();

        ShadowActivity.IntentForResult pick = home.getNextStartedActivityForResult();
        assertEquals(200, pick.requestCode);
        // The started intent wraps the GET_CONTENT request in EXTRA_INTENT.
        Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("audio/*", get.getType());

        // Answers the pick with a content Uri that the Media provider resolves.
        home.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        Intent edit = home.getNextStartedActivityForResult().intent;
        assertEquals(RingdroidEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The editor gets the plain file path from the provider's _data column.
        assertEquals(mp3.getPath(), edit.getData().toString());
        // With default true, this passes only if the extra is present and false.
        assertFalse(edit.getBooleanExtra("was_get_content_intent", true));
        assertFalse(edit.hasExtra("separated"));

        // the editor reads the MP3; the user leaves out its first second (silent) and keeps about 2 s
        Activity editor = Robolectric.buildActivity(RingdroidEditActivity.class, edit).setup().get();
        WaveformView waveform = (WaveformView) editor.findViewById(R.id.waveform);
        await(waveform::isInitialized);
        int part = waveform.millisecsToPixels(2000);
        RingdroidEditActivityTest.drag(editor.findViewById(R.id.startmarker), 40);
        // The offset 40 + part - maxPos moves a marker from maxPos to 40 + part: with maxPos 1000
        // and part 200 it is -760, ending at 240, so the selection spans part pixels.
        RingdroidEditActivityTest.drag(editor.findViewById(R.id.endmarker), 40 + part - waveform.maxPos());
        // Converted back from whole pixels, so pixel rounding is in the expected length rather
        // than exactly 2000 ms.
        double chosenMs = waveform.pixelsToMillisecs(part);
        editor.findViewById(R.id.publish).performClick();
        editor.findViewById(R.id.save).performClick();
        Dialog names = ShadowDialog.getLatestDialog();
        ((EditText) names.findViewById(R.id.etVoiceName)).setText("my song");
        ((EditText) names.findViewById(R.id.etUploaderName)).setText("me");
        names.findViewById(R.id.bOkay).performClick();
        await(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        Intent toSetTag = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(".mp3", toSetTag.getStringExtra("ext"));
        String trimmed = toSetTag.getStringExtra("vUri");
        assertTrue(trimmed.endsWith("DubShow/temp/audioEdited.mp3"));
        // Allowed error is half an MP3 frame: 1152 samples at 44100 Hz are about 26.1 ms, so about
        // 13.1 ms.
        assertEquals(chosenMs, SoundFile.create(trimmed, null).getDuration(), 1152 * 1000.0 / 44100 / 2);

        // the server converts it: My sounds keeps its answer, an M4A of the stand-in's own format
        SetTagActivity screen = Robolectric.buildActivity(SetTagActivity.class, toSetTag).setup().get();
        await(() -> SetTagActivityTest.mySounds().size() == 1);
        Track converted = MovieCreator.build(SetTagActivityTest.mySounds().get(0).getUri()).getTracks().get(0);
        assertEquals(44100, ((AudioSampleEntry) converted.getSampleDescriptionBox().getSampleEntry()).getSampleRate());
        // Track duration is in timescale units: 88200 at timescale 44100 is 2000 ms; 50 ms are
        // allowed.
        assertEquals(chosenMs, converted.getDuration() * 1000.0 / converted.getTrackMetaData().getTimescale(), 50);

        // three tags and a category publish it: the server's search finds it
        SetTagActivityTest.tag(screen, "one", R.id.ivAdd);
        SetTagActivityTest.tag(screen, "two", R.id.ivAdd);
        // The third tag is confirmed with brContinue instead of ivAdd.
        SetTagActivityTest.tag(screen, "mp3song", R.id.brContinue);
        screen.findViewById(R.id.brContinue).performClick();
        SetTagActivityTest.pickCategory();
        String search = System.getProperty("dubshow.server") + "Search?tag=mp3song";
        // Waits until the server's tag search returns exactly one sound, then checks its name.
        await(() -> new JSONParser().getJSONFromUrl(search).length() == 1);
        assertEquals("my song", new JSONParser().getJSONFromUrl(search).getJSONObject(0).getString("audio_name"));
    }
}
