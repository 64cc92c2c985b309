/*
 * Opens Help with a page name extra and waits for the page image to load. The wait runs up to 500
 * rounds of main-looper idling plus 10 ms sleeps, about 5 s. It then checks the bitmap against the
 * first page's 90 by 160 pixels.
 */
package com.valdaro.dubsmashd.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.valdaro.dubsmashd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    @Test
    public void helpShowsTheImageOfItsFirstPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Help.class).putExtra("name", "صداهای من");
        Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
        ImageView page = (ImageView) help.findViewById(R.id.ivHelpPage);
        // The image arrives asynchronously, so the loop idles and sleeps until the drawable is set
        // or the rounds run out.
        for (int i = 0; i < 500 && page.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If the image never arrived, the cast yields null and assertNotNull fails the test.
        BitmapDrawable image = (BitmapDrawable) page.getDrawable();
        assertNotNull(image);
        // mysounds_one.png, 90 x 160
        assertEquals(90, image.getBitmap().getWidth());
        assertEquals(160, image.getBitmap().getHeight());
    }
}
