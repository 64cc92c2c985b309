/*
 * Keeps one process-wide reference to the effect list, which stays null until setListEffectObjects
 * is called; onResetState clears every effect's playing flag.
 */
package com.valdaro.voicechanger.voicechanger.dataMng;

import com.valdaro.voicechanger.voicechanger.object.EffectObject;

import java.util.ArrayList;

/**
 * Holds the effect list for the whole process.
 */
public class TotalDataManager {

    private static TotalDataManager instance;
    private ArrayList<EffectObject> listEffectObjects;

    private TotalDataManager() {
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized TotalDataManager getInstance() {
        if (instance == null) {
            instance = new TotalDataManager();
        }
        return instance;
    }

    public ArrayList<EffectObject> getListEffectObjects() {
        return listEffectObjects;
    }

    /**
     * Stores the caller's list itself, so later changes to it are seen here.
     */
    public void setListEffectObjects(ArrayList<EffectObject> listEffectObjects) {
        this.listEffectObjects = listEffectObjects;
    }

    /**
     * Marks every effect as not playing.
     */
    public void onResetState() {
        if (listEffectObjects != null) {
            for (EffectObject effect : listEffectObjects) {
                effect.setPlaying(false);
            }
        }
    }
}
