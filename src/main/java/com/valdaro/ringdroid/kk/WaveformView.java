package com.valdaro.ringdroid.kk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdaro.ringdroid.dg.CheapSoundFile;

/**
 * Draws a sound's frame gains as a waveform, one pixel per frame, scrolled by an offset. Frames
 * between the start and end positions are drawn as the selection, and a line marks the playback
 * position. Pixels convert to time through the sound's real length, so pixelsToMillisecs(maxPos())
 * is that length. Touches go to the WaveformListener, and waveformDraw is called after every draw.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);
        void waveformTouchMove(float x);
        void waveformTouchEnd();
        void waveformDraw();
    }

    private final Paint mSelectedPaint = new Paint();
    private final Paint mUnselectedPaint = new Paint();
    private final Paint mPlaybackPaint = new Paint();
    private WaveformListener mListener;
    private CheapSoundFile mSoundFile;
    private float[] mHeights;
    private int mStartPos;
    private int mEndPos;
    private int mOffset;
    private int mPlaybackPos = -1;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelectedPaint.setColor(Color.rgb(33, 150, 243));
        mUnselectedPaint.setColor(Color.GRAY);
        mPlaybackPaint.setColor(Color.YELLOW);
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    public void setSoundFile(CheapSoundFile soundFile) {
        mSoundFile = soundFile;
        mHeights = null;
    }

    /**
     * Scales the gains to heights between 0 and 1, each averaged with its neighbours so single
     * frames don't stand out. The playback line is one dp wide.
     */
    public void recomputeHeights(float density) {
        mPlaybackPaint.setStrokeWidth(density);
        int numFrames = maxPos();
        int[] gains = mSoundFile.getFrameGains();
        float[] heights = new float[numFrames];
        float max = 1;
        for (int i = 0; i < numFrames; i++) {
            heights[i] = (gains[Math.max(i - 1, 0)] + gains[i] + gains[Math.min(i + 1, numFrames - 1)]) / 3f;
            max = Math.max(max, heights[i]);
        }
        for (int i = 0; i < numFrames; i++) {
            heights[i] /= max;
        }
        mHeights = heights;
    }

    public boolean isInitialized() {
        return mHeights != null;
    }

    public int maxPos() {
        return mSoundFile == null ? 0 : mSoundFile.getNumFrames();
    }

    private double msPerPixel() {
        int numFrames = maxPos();
        return numFrames == 0 ? 0 : mSoundFile.getDuration() / numFrames;
    }

    private int msToPixels(double ms) {
        double msPerPixel = msPerPixel();
        return msPerPixel == 0 ? 0 : (int) (ms / msPerPixel + 0.5);
    }

    public int millisecsToPixels(int msecs) {
        return msToPixels(msecs);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixels * msPerPixel() + 0.5);
    }

    public int secondsToPixels(double seconds) {
        return msToPixels(seconds * 1000);
    }

    public double pixelsToSeconds(int pixels) {
        return pixels * msPerPixel() / 1000;
    }

    /** A pixel is a frame. */
    public int secondsToFrames(double seconds) {
        return secondsToPixels(seconds);
    }

    public void setParameters(int startPos, int endPos, int offset) {
        mStartPos = startPos;
        mEndPos = endPos;
        mOffset = offset;
    }

    /** The pixel of the playback line, or -1 for none. */
    public void setPlayback(int pos) {
        mPlaybackPos = pos;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.waveformTouchStart(event.getX());
                    break;
                case MotionEvent.ACTION_MOVE:
                    mListener.waveformTouchMove(event.getX());
                    break;
                case MotionEvent.ACTION_UP:
                    mListener.waveformTouchEnd();
                    break;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHeights != null) {
            int width = getMeasuredWidth();
            float center = getMeasuredHeight() / 2f;
            for (int x = Math.max(0, -mOffset); x < width && mOffset + x < mHeights.length; x++) {
                int frame = mOffset + x;
                float half = Math.max(1, mHeights[frame] * (center - 1));
                Paint paint = frame >= mStartPos && frame < mEndPos ? mSelectedPaint : mUnselectedPaint;
                canvas.drawLine(x, center - half, x, center + half, paint);
                if (frame == mPlaybackPos) {
                    canvas.drawLine(x, 0, x, getMeasuredHeight(), mPlaybackPaint);
                }
            }
        }
        if (mListener != null) {
            mListener.waveformDraw();
        }
    }
}
