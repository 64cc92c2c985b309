/*
 * Plain holder for a clip whose fields are filled one at a time through setters. The constructor
 * starts every text field as an empty string, so a clip read before its setters run yields ""
 * rather than null.
 */
package com.valdaro.dubsmashd.Objects;

/**
 * Holder for one server video clip. The text fields start as "" and the numbers as 0.
 */
public class VideoClipsObject {

    /**
     * No setter checks its argument, so passing null replaces the empty default with null.
     */
    private String id, imageAddress, videoAddress, date, link, text;
    private int starNumber, type;

    /**
     * The numbers start at 0, which is also what Java would give them.
     */
    public VideoClipsObject() {
        id = "";
        imageAddress = "";
        videoAddress = "";
        date = "";
        link = "";
        text = "";
        starNumber = 0;
        type = 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageAddress() {
        return imageAddress;
    }

    public void setImageAddress(String imageAddress) {
        this.imageAddress = imageAddress;
    }

    public String getVideoAddress() {
        return videoAddress;
    }

    public void setVideoAddress(String videoAddress) {
        this.videoAddress = videoAddress;
    }

    public int getStarNumber() {
        return starNumber;
    }

    public void setStarNumber(int starNumber) {
        this.starNumber = starNumber;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
