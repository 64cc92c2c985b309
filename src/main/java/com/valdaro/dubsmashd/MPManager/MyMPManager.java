/*
 * Plays one audio item at a time through a single MediaPlayer held in a static field, so every
 * instance of this class controls the same player. start releases any earlier player, creates a
 * new one for a URI and starts it, reporting through AdapterCallBack hooks for start, failure and
 * completion. The static playingPosition and whichOneString mark what is playing and go back to -1
 * and "" whenever playback ends through completion, stop or onDestroy. Each instance keeps its own
 * uri, used only by the start overload that takes no URI.
 */
package com.valdaro.dubsmashd.MPManager;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.valdaro.dubsmashd.Adapters.AdapterCallBack;

public class MyMPManager {

    /**
     * Shared by all instances; null after completion, stop or onDestroy.
     */
    private static MediaPlayer mMediaPlayer = null;
    private static float mVolume = 1.0f;
    private static MyMPManager mBgmManager = null;
    /**
     * Set from start's position argument; -1 means no item started through the URI overload is
     * playing.
     */
    public static Integer playingPosition = -1;
    public static String whichOneString = "";
    private String uri;

    /**
     * Creates the shared player only if none exists, so a second instance reuses the first one's
     * player.
     */
    public MyMPManager() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    public MyMPManager(String uri) {
        this.setUri(uri);
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    public static String getWhichOneString() {return whichOneString;}

    public static void setWhichOneString(String whichOneString) {
        Log.e("whichOne" ,"Set: "+whichOneString);
        MyMPManager.whichOneString = whichOneString;
    }

    /**
     * Instance method returning the static mBgmManager, created on the first call and cleared by
     * onDestroy.
     */
    public MyMPManager getInstance() {
        if(mBgmManager == null) {
            mBgmManager = new MyMPManager();
        }
        return mBgmManager;
    }

    /**
     * MediaPlayer.create returns null when it cannot set up the URI. In that case only
     * onMediaPlayerFail runs and the shared field stays null. On success the player starts at
     * once, position and whichOne are recorded, and onStart runs.
     */
    public void start(Context mContext, final Uri uri, Integer position, String whichOne
            , final AdapterCallBack onCompletion, final AdapterCallBack onMediaPlayerFail, final AdapterCallBack onStart) {

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = MediaPlayer.create(mContext,uri);
        if (mMediaPlayer == null) {
            onMediaPlayerFail.onAction();
        } else {
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases the static player and resets both markers, so position checks
                    // elsewhere see nothing playing.
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    setPlayingPosition(-1);
                    setWhichOneString("");
                    onCompletion.onAction();
                }
            });

            // A player just returned by create is not yet playing, so this branch runs whenever
            // creation succeeded.
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
                setPlayingPosition(position);
                setWhichOneString(whichOne);
                onStart.onAction();
            }
        }

    }

    /**
     * Plays the uri stored on this instance. Unlike the other overload it sets position -1 and
     * whichOne "", so it never marks an item as playing.
     */
    public void start(final Context mContext, final AdapterCallBack onCompletion, final AdapterCallBack onMediaPlayerFail
            , final AdapterCallBack onStart) {

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = MediaPlayer.create(mContext,Uri.parse(getUri()));
        if (mMediaPlayer == null) {
            onMediaPlayerFail.onAction();
        } else {
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    setPlayingPosition(-1);
                    setWhichOneString("");
                    onCompletion.onAction();
                }
            });

            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
                setPlayingPosition(-1);
                setWhichOneString("");
                onStart.onAction();
            }
        }

    }

    /**
     * Milliseconds into playback, or 0 when there is no player.
     */
    public int getCurrentPosition() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getCurrentPosition();
        else
            return 0;
    }

    public void seekTo(int msc) {
        if (mMediaPlayer !=null)
            mMediaPlayer.seekTo(msc);
    }

    /**
     * Acts only while playing, so a paused player is neither stopped nor released here; onDestroy
     * releases it either way.
     */
    public void stop() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            setPlayingPosition(-1);
            setWhichOneString("");
        }
    }

    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * The volume is stored only when a player exists, so mute() with no player leaves getVolume
     * unchanged. start does not reapply mVolume to a newly created player.
     */
    public void setVolume(float v) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(v, v);
            mVolume = v;
        }
    }

    public void mute() {
        setVolume(0.0f);
    }

    public void unmute() {
        setVolume(1.0f);
    }

    /**
     * Does nothing when no player exists; in that case mBgmManager and the markers are also left
     * as they are.
     */
    public void onDestroy() {
        if(mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
            if (mBgmManager != null) {
                mBgmManager = null;
            }
            setPlayingPosition(-1);
            setWhichOneString("");
        }
    }

    public float getVolume() {
        return mVolume;
    }

    public boolean isPlaying() {
        return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
    }

    public Integer getPlayingPosition() {
        return playingPosition;
    }

    public void setPlayingPosition(Integer playingPosition) {
        MyMPManager.playingPosition = playingPosition;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
