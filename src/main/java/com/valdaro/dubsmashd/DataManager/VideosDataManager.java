/*
 * Process-wide store for five lists of VideoClipsObject, kept in one lazily created instance so
 * screens can share fetched clips. Callers fill the lists through the setters, or append to the
 * new list with addVideosNew. Getters hand back the stored list objects themselves, so callers and
 * this store share one list per category. clearButPreviews drops every list except the previews,
 * while onDestroy drops all of them and the instance too, so the next getInstance call starts
 * empty.
 */
package com.valdaro.dubsmashd.DataManager;

import android.util.Log;

import com.valdaro.dubsmashd.Objects.VideoClipsObject;

import java.util.ArrayList;

public class VideosDataManager{

    /**
     * Single shared instance; null before the first getInstance call and again after onDestroy.
     */
    private static VideosDataManager videosDataManager;
    private ArrayList<VideoClipsObject> videosMonth;
    private ArrayList<VideoClipsObject> videosTrending;
    private ArrayList<VideoClipsObject> videosChallengeOrProgress;
    private ArrayList<VideoClipsObject> videosNew;
    private ArrayList<VideoClipsObject> videosPreview;
    public static final String TAG = VideosDataManager.class.getSimpleName();

    public static VideosDataManager getInstance(){
        if ( videosDataManager == null ){
            videosDataManager = new VideosDataManager();
        }
        return videosDataManager;
    }

    /**
     * clear() empties each list object before its field is nulled, so a list a caller got earlier
     * from a getter is emptied as well, not just detached.
     */
    public void onDestroy(){
        if ( videosMonth != null ){
            videosMonth.clear() ;
            videosMonth = null ;
        }
        if ( videosTrending != null ){
            videosTrending.clear() ;
            videosTrending = null ;
        }
        if ( videosNew != null ){
            videosNew.clear() ;
            videosNew = null ;
        }
        if ( videosPreview != null ){
            videosPreview.clear() ;
            videosPreview = null ;
        }
        if ( videosChallengeOrProgress != null ) {
            videosChallengeOrProgress.clear() ;
            videosChallengeOrProgress = null ;
        }

        videosDataManager = null ;
    }


    /**
     * Same clearing as onDestroy, but keeps videosPreview and the instance, so previews survive
     * while the other four lists must be set again.
     */
    public void clearButPreviews(){
        if ( videosMonth != null ){
            videosMonth.clear() ;
            videosMonth = null ;
        }
        if ( videosTrending != null ){
            videosTrending.clear() ;
            videosTrending = null ;
        }
        if ( videosNew != null ){
            videosNew.clear() ;
            videosNew = null ;
        }

        if ( videosChallengeOrProgress != null ) {
            videosChallengeOrProgress.clear() ;
            videosChallengeOrProgress = null ;
        }
    }

    public ArrayList<VideoClipsObject> getVideosMonth(){
        return videosMonth;
    }

    public ArrayList<VideoClipsObject> getVideosTrending() {
        return videosTrending;
    }

    public ArrayList<VideoClipsObject> getVideosChallengeOrProgress() {
        return videosChallengeOrProgress;
    }

    public ArrayList<VideoClipsObject> getVideosNew() {
        return videosNew;
    }

    public ArrayList<VideoClipsObject> getVideosPreview() {
        return videosPreview;
    }

    /**
     * Stores the given list itself, not a copy. A null argument is stored and then throws
     * NullPointerException from size() in the log call; the other four setters behave the same
     * way.
     */
    public void setVideosMonth(ArrayList<VideoClipsObject> videosMonth){
        this.videosMonth = videosMonth;
        Log.e(TAG,"month Init, size:"+videosMonth.size());
    }

    public void setVideosTrending(ArrayList<VideoClipsObject> videosTrending) {
        this.videosTrending = videosTrending;
        Log.e(TAG,"trending Init, size:"+videosTrending.size());
    }

    public void setVideosChallengeOrProgress(ArrayList<VideoClipsObject> videosChallengeOrProgress) {
        this.videosChallengeOrProgress = videosChallengeOrProgress;
        Log.e(TAG,"videosChallengeOrProgress Init, size:"+videosChallengeOrProgress.size());
    }

    public void setVideosNew(ArrayList<VideoClipsObject> videosNew) {
        this.videosNew = videosNew;
        Log.e(TAG,"new Init, size:"+videosNew.size());
    }

    public void setVideosPreview(ArrayList<VideoClipsObject> videosPreview) {
        this.videosPreview = videosPreview;
        Log.e(TAG,"preview Init, size:"+videosPreview.size());
    }

    /**
     * Appends rather than replaces. With no list yet, an empty one is created first, and a null
     * argument leaves it empty. Example: 10 stored clips plus 5 passed gives 15. Because
     * setVideosNew keeps the caller's list, that list grows too.
     */
    public void addVideosNew(ArrayList<VideoClipsObject> videosNew) {
        if (this.videosNew == null){
            this.videosNew = new ArrayList<>();
        }
        if (videosNew != null){
            this.videosNew.addAll(videosNew);
        }
    }
}
