/*
 * Plain holder for one sound's id, name, category, URI, like count, star flag and text, all stored
 * as strings. Every field starts as "" except the star flag, so getters return non-null values
 * until a setter stores null.
 */
package com.valdaro.dubsmashd.Objects;

public class SoundInfo {

    private String soundId, soundName, soundCategory, soundUri, soundLikes, soundStar, soundText;

    public SoundInfo() {
        soundId = "";
        soundName = "";
        soundCategory = "";
        soundUri = "";
        soundLikes = "";
        // The star flag is the text "false" rather than a boolean, and setStar stores whatever
        // string it is given without checking it.
        soundStar = "false";
        soundText = "";
    }

    public void setSoundText(String text){
        soundText = text;
    }

    public String getSoundText(){
        return soundText;
    }

    public String getId() {
        return soundId;
    }

    public void setId(String id){
        soundId = id;
    }

    public String getName() {
        return soundName;
    }

    public void setName (String name){
        soundName = name;
    }

    public String getCategory() {
        return soundCategory;
    }

    public void setCategory(String cat){
        soundCategory = cat;
    }

    public String getUri() {
        return soundUri;
    }

    public void setUri (String uri){
        soundUri = uri;
    }

    public String getLikes() {
        return soundLikes;
    }

    public void setLikes(String like){
        soundLikes = like;
    }

    public String getStar() {
        return soundStar;
    }

    public void setStar(String star){
        soundStar = star;
    }
}
