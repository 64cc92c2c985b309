package com.valdaro.voicechanger.voicechanger.object;

/**
 * One voice effect of the list in assets/effectslip.dat. The id is numeric ("0" is no effect) and
 * the icon is the name of a drawable. The values are the ones DBMediaPlayer takes: pitch in
 * semitones, rate as a speed factor (1 = unchanged), reverb as {mix, room size} and eq as
 * {centre Hz, bandwidth in semitones, gain in dB} per band; a null reverb or eq means none.
 */
public class EffectObject {

    private final String id;
    private final String icon;
    private float pitch;
    private float rate = 1f;
    private float[] reverb;
    private float[] eq;
    private boolean reverse;
    private boolean flanger;
    private boolean echo;
    private boolean playing;

    public EffectObject(String id, String icon) {
        this.id = id;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public float[] getReverb() {
        return reverb;
    }

    public void setReverb(float[] reverb) {
        this.reverb = reverb;
    }

    public float[] getEq() {
        return eq;
    }

    public void setEq(float[] eq) {
        this.eq = eq;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isFlanger() {
        return flanger;
    }

    public void setFlanger(boolean flanger) {
        this.flanger = flanger;
    }

    public boolean isEcho() {
        return echo;
    }

    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
