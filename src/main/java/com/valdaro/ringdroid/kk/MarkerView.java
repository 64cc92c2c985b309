/*
 * A touch-only ImageView used as a selection marker: it passes each press, drag and release to a
 * listener as the pointer's raw screen x and leaves all position logic to that listener. Without a
 * listener, touches are still consumed but nothing happens.
 */
package com.valdaro.ringdroid.kk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A start or end marker over the waveform. Dragging it reports raw screen x positions to its
 * MarkerListener, which moves the selection.
 */
public class MarkerView extends ImageView {

    public interface MarkerListener {
        void markerTouchStart(MarkerView marker, float x);
        void markerTouchMove(MarkerView marker, float x);
        void markerTouchEnd(MarkerView marker);
    }

    private MarkerListener mListener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MarkerListener listener) {
        mListener = listener;
    }

    /**
     * Raw x is used because the marker moves while dragged, so a view-relative x would shift under
     * the finger. Returning true claims the gesture so MOVE and UP events keep arriving.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.markerTouchStart(this, event.getRawX());
                    break;
                case MotionEvent.ACTION_MOVE:
                    mListener.markerTouchMove(this, event.getRawX());
                    break;
                case MotionEvent.ACTION_UP:
                    mListener.markerTouchEnd(this);
                    break;
            }
        }
        return true;
    }
}
