/*
 * Turns the effect list JSON into EffectObjects; any malformed item empties the whole list.
 */
package com.valdaro.voicechanger.voicechanger.dataMng;

import com.valdaro.voicechanger.voicechanger.object.EffectObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class JsonParsingUtils {

    /**
     * Parses a JSON array of effects, e.g. [{"id":"1","name":"...","icon":"effect_chipmunk",
     * "rate":1.5}]. Missing values mean no change. Null or malformed input gives an empty list.
     */
    public static ArrayList<EffectObject> parsingListEffectObject(String json) {
        ArrayList<EffectObject> list = new ArrayList<>();
        if (json == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // id is required, so an item without it throws and clears the list; optString
                // gives "" for a missing icon.
                EffectObject effect = new EffectObject(item.getString("id"), item.optString("icon"));
                effect.setPitch((float) item.optDouble("pitch", 0));
                // Defaults of pitch 0 and rate 1 are the no-change values.
                effect.setRate((float) item.optDouble("rate", 1));
                // A missing array gives null, meaning the effect is off; a non-number entry throws
                // from getDouble.
                effect.setReverb(floats(item.optJSONArray("reverb")));
                effect.setEq(floats(item.optJSONArray("eq")));
                // optBoolean gives false when the key is missing.
                effect.setReverse(item.optBoolean("reverse"));
                effect.setFlanger(item.optBoolean("flanger"));
                effect.setEcho(item.optBoolean("echo"));
                list.add(effect);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Cleared so items parsed before the error are not returned.
            list.clear();
        }
        return list;
    }

    private static float[] floats(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        float[] values = new float[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) array.getDouble(i);
        }
        return values;
    }
}
