/*
 * SurfaceView that limits its child drawing to a screen-width square band computed once from the
 * display metrics at construction. dispatchDraw applies that clip before drawing children.
 */
package com.valdaro.dubsmashd.AppUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.WindowManager;

public class RectSurface extends SurfaceView{
	 private Path clipPath;
	 Context mContext;
	    public RectSurface(Context context) {
	        super(context);
	        mContext=context;
	        init();
	    }
	    public RectSurface(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        mContext=context;
	        init();
	    }
	    public RectSurface(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        mContext=context;
	        init();
	    }

	    private void init(){
	        clipPath = new Path();
	        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	        DisplayMetrics metrics = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(metrics);
	        
	        // Top is width/4 + width/10 in integer pixels and the band is one width tall, e.g.
	        // width 1080: top 270 + 108 = 378, bottom 1458, right 1080.
	        clipPath.addRect(0, metrics.widthPixels / 4 + metrics.widthPixels / 10, metrics.widthPixels, metrics.widthPixels + metrics.widthPixels / 4 + metrics.widthPixels / 10, Path.Direction.CW);
	       
	    }
	    @Override
	    protected void dispatchDraw(Canvas canvas) {
	    	try {
	    		// Set before super.dispatchDraw so the clip covers what the children draw.
	    		canvas.clipPath(clipPath);
			} catch (Exception e) {
				// clipping is best effort; draw unclipped on failure
			}
	        super.dispatchDraw(canvas);
	    }
	
}
