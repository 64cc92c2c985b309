/*
 * SurfaceView with the same path geometry and clip step as RectSurface: init builds a screen-width
 * square band from the display metrics, and dispatchDraw tries to clip to clipPath before drawing
 * children, ignoring any exception. The constructors store only the context.
 */
package com.valdaro.dubsmashd.AppUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.WindowManager;

public class RectSurfaceClips extends SurfaceView{
	 private Path clipPath;
	 Context mContext;
	    public RectSurfaceClips(Context context) {
	        super(context);
	        mContext=context;
	        
	    }
	    public RectSurfaceClips(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        mContext=context;
	        
	    }
	    public RectSurfaceClips(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        mContext=context;
	        
	    }

	    private void init(){
	        clipPath = new Path();
	        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	        DisplayMetrics metrics = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(metrics);
	        
	        // Same band as RectSurface, e.g. width 1080 gives top 378 and bottom 1458.
	        clipPath.addRect(0, metrics.widthPixels / 4 + metrics.widthPixels / 10, metrics.widthPixels, metrics.widthPixels + metrics.widthPixels / 4 + metrics.widthPixels / 10, Path.Direction.CW);
	       
	    }
	    @Override
	    protected void dispatchDraw(Canvas canvas) {
	    	try {
	    		// A clip set here, before super.dispatchDraw, covers what the children draw.
	    		canvas.clipPath(clipPath);
			} catch (Exception e) {
				// clipping is best effort; draw unclipped on failure
			}
	        super.dispatchDraw(canvas);
	    }
	
}
