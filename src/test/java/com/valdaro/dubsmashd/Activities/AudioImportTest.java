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
import android.os.Looper;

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

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Job 15: importing a sound from an audio file, from the home screen's "more" menu. */
@RunWith(RobolectricTestRunner.class)
public class AudioImportTest extends OnStandInBackend {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The media store as a picker's content Uri leads to it: one audio row whose _data is the file. */
    public static class Media extends ContentProvider {
        static String path;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        public String getType(Uri uri) { return "audio/mp4"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void addFromAudioOpensTheEditorOnThePickedFile() throws Exception {
        File m4a = tmp.newFile("song.m4a");
        try (InputStream in = getClass().getResourceAsStream("/ringdroid/sound.m4a")) {
            Files.copy(in, m4a.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Media.path = m4a.getPath();
        Robolectric.setupContentProvider(Media.class, "media");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity home = shadowOf(main);
        home.clearNextStartedActivities();
        main.findViewById(R.id.llMore).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.llAddAudio).performClick();

        ShadowActivity.IntentForResult pick = home.getNextStartedActivityForResult();
        assertEquals(200, pick.requestCode);
        Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("audio/*", get.getType());

        home.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        Intent edit = home.getNextStartedActivityForResult().intent;
        assertEquals(RingdroidEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(m4a.getPath(), edit.getData().toString());
        assertFalse(edit.getBooleanExtra("was_get_content_intent", true));
        assertFalse(edit.hasExtra("separated"));

        // the editor opens on that file and reads the sound
        Activity editor = Robolectric.buildActivity(RingdroidEditActivity.class, edit).setup().get();
        WaveformView waveform = (WaveformView) editor.findViewById(R.id.waveform);
        for (int i = 0; i < 300 && !waveform.isInitialized(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(waveform.isInitialized());
    }
}
