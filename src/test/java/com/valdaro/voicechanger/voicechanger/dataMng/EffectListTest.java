/*
 * Parses the effect list from its asset and checks its shape. The asset must hold 7 effects with
 * ids matching their positions, a neutral first effect, and icons that exist as drawables.
 * Resetting the shared manager's state must stop a playing effect. Parsing gives an empty list for
 * null, malformed JSON, or any entry without an id.
 */
package com.valdaro.voicechanger.voicechanger.dataMng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valdaro.voicechanger.voicechanger.object.EffectObject;
import com.valdaro.voicechanger.voicechanger.utils.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EffectListTest {

    @Test
    public void theSevenEffectsLoadFromTheAsset() {
        Context ctx = RuntimeEnvironment.getApplication();
        ArrayList<EffectObject> effects = JsonParsingUtils.parsingListEffectObject(
                IOUtils.readStringFromAssets(ctx, "effectslip.dat"));
        assertEquals(7, effects.size());
        EffectObject none = effects.get(0);
        assertEquals("0", none.getId());
        assertEquals(0f, none.getPitch(), 0f);
        assertEquals(1f, none.getRate(), 0f);
        assertNull(none.getReverb());
        assertNull(none.getEq());
        // Effect 0 is neutral: pitch 0, rate 1, no reverb or EQ, and no reverse, echo or flanger.
        assertFalse(none.isReverse() || none.isEcho() || none.isFlanger());
        for (int i = 0; i < effects.size(); i++) {
            assertEquals(String.valueOf(i), effects.get(i).getId());
            // getIdentifier returns 0 for a drawable that does not exist, and the icon name is the
            // failure message.
            assertNotEquals(effects.get(i).getIcon(), 0, ctx.getResources()
                    .getIdentifier(effects.get(i).getIcon(), "drawable", ctx.getPackageName()));
        }

        TotalDataManager.getInstance().setListEffectObjects(effects);
        effects.get(3).setPlaying(true);
        // The reset clears the playing flag on the list held by the shared manager.
        TotalDataManager.getInstance().onResetState();
        assertFalse(effects.get(3).isPlaying());
    }

    @Test
    public void badInputGivesAnEmptyList() {
        assertTrue(JsonParsingUtils.parsingListEffectObject(null).isEmpty());
        assertTrue(JsonParsingUtils.parsingListEffectObject("{not json").isEmpty());
        // The first entry is valid, but the second lacks an id, so the whole list comes back empty
        // rather than partial.
        assertTrue(JsonParsingUtils.parsingListEffectObject("[{\"id\":\"0\"},{\"name\":\"no id\"}]").isEmpty());
    }
}
