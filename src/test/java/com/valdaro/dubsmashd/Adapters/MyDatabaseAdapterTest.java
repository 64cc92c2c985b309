/*
 * Checks the database adapter against a real SQLite file that Robolectric provides, with a plain
 * Application so that only the adapter's own code runs. Each test gets a freshly opened adapter
 * and closes it afterwards. Rows go in through the insert methods and are checked only through the
 * adapter's own queries, so each test shows what the adapter gives back rather than how it stores
 * it.
 */
package com.valdaro.dubsmashd.Adapters;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.Objects.VideoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyDatabaseAdapterTest {

    private MyDatabaseAdapter db;

    @Before
    public void open() {
        db = new MyDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Only id, name, category and star differ between sounds; the URI is built from the id, and
     * the likes value is the same for all of them.
     */
    private static SoundInfo sound(String id, String name, String cat, String star) {
        SoundInfo s = new SoundInfo();
        s.setId(id);
        s.setName(name);
        s.setCategory(cat);
        s.setUri("/sdcard/DubShow/" + id + ".m4a");
        s.setLikes("3-user");
        s.setStar(star);
        return s;
    }

    /**
     * Trace: ids 1 and 4 both have name "b" in "fun", so "fun" keeps 2 rows, "a" first and then
     * the later "b" (id 4). Stars "true" are on ids 2 and 4, which makes 2 favourites, and "mine"
     * holds only id 3.
     */
    @Test
    public void soundsAreStoredByCategoryAndNameReplacesOldRow() {
        db.insertSound(sound("1", "b", "fun", "false"));
        db.insertSound(sound("2", "a", "fun", "true"));
        db.insertSound(sound("3", "c", "mine", "false"));
        db.insertSound(sound("4", "b", "fun", "true"));

        ArrayList<SoundInfo> fun = db.getSounds(-1, "fun");
        assertEquals(2, fun.size());
        assertEquals("a", fun.get(0).getName());
        assertEquals("4", fun.get(1).getId());
        assertEquals(2, db.getSoundsMyFavorite(-1).size());
        assertEquals(1, db.getCountMySound("mine"));
    }

    @Test
    public void videosAreStoredAndRemovedByDateTime() {
        VideoInfo v = new VideoInfo();
        v.setSoundName("song");
        v.setVideoUri("/sdcard/Movies/DubShow/1.mp4");
        v.setThumbnailUri("/sdcard/t.jpg");
        v.setDateTime("2026-12-17 10:00");
        v.setSoundId(7);
        db.insertVideo(v);

        ArrayList<VideoInfo> all = db.getVideos();
        assertEquals(1, all.size());
        assertEquals(7, all.get(0).getSoundId());
        assertEquals("song", all.get(0).getSoundName());

        // Removal is given the same object that was inserted, so whatever field it matches on
        // holds the inserted value.
        db.removeVideo(v);
        assertEquals(0, db.getVideos().size());
    }
}
