/*
 * Plain holder for one recorded video: integer video and sound ids, the sound name, the video and
 * thumbnail URIs, and a date-time. Ids start at 0 and strings at "".
 */
package com.valdaro.dubsmashd.Objects;

public class VideoInfo {

    private int videoId, soundID;
    /**
     * tUri backs the thumbnail getter and setter, and mdatetime backs the date-time pair; the
     * date-time is kept as text and never parsed here.
     */
    private String soundName, videoUri, tUri, mdatetime;

    public VideoInfo() {
        videoId = 0;
        soundID = 0;
        soundName = "";
        videoUri = "";
        tUri = "";
        mdatetime = "";
    }

    public int getId() {
        return videoId;
    }

    public void setId(int id) {
        videoId = id;
    }

    public int getSoundId() {
        return soundID;
    }

    public void setSoundId(int id) {
        soundID = id;
    }

    public String getSoundName() {
        return soundName;
    }

    public void setSoundName(String name){
        soundName = name;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public void setVideoUri(String uri){
        videoUri = uri;
    }

    public String getThumbnailUri() {
        return tUri;
    }

    public void setThumbnailUri(String uri){
        tUri = uri;
    }

    public String getDateTime() {
        return mdatetime;
    }

    public void setDateTime(String dt){
        mdatetime = dt;
    }
}
