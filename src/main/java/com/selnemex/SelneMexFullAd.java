/*
 * Shows a full-screen ad inside an AlertDialog. Settings made before show() are kept in nullable
 * boxed fields and applied to the banner when show() creates it. Settings made later go straight
 * to the existing banner as well. show() picks a portrait or landscape banner class from the
 * current orientation, wraps it in a centered vertical LinearLayout and keeps the dialog so that
 * hide() can hide it on the UI thread. Without a connected network, show() does nothing and banner
 * and dialog stay null.
 */
package com.selnemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SelneMexFullAd {

    private static final String tag = SelneMexFullAd.class.getSimpleName();

    private Context context;
    private String zoneId;
    /**
     * Boxed types let null mean "never set", so show() keeps the banner's own defaults instead of
     * forcing false or 0.
     */
    private Boolean autoHide;
    private Drawable progressDrawable;
    private Boolean hasProgressBar;
    private Integer timeOutSeconds;
    private SelneMexAdListener listener;
    AlertDialog dialog;
    private BannerBase banner;

    public SelneMexFullAd(Context context, String zoneId, SelneMexAdListener listener){
        this.context = context;
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public SelneMexFullAd(Context context, String zoneId){
        this.context = context;
        this.zoneId = zoneId;
    }
    public void show() {
        // This checks only that some network reports CONNECTED, not that the internet is
        // reachable.
        boolean networkAvailable = new NetworkChecker(context).isConnected();
        if (networkAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LinearLayout lay = new LinearLayout(context);
            lay.setOrientation(LinearLayout.VERTICAL);
            lay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            lay.setGravity(Gravity.CENTER);
            // Orientation is read once per show() call, so rotating afterwards does not swap the
            // banner class.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                banner = new fullBannerPortrait(context, zoneId, this);
            } else {
                banner = new fullBannerLandscape(context, zoneId, this);
            }
            if(listener != null){
                // The listener from the first constructor is passed on; the two-argument
                // constructor leaves it null, so none is set.
                banner.setSelneMexAdListener(listener);
            }
            if(autoHide != null){
                banner.setAutoHide(autoHide);
            }
            if(hasProgressBar != null){
                banner.setHasProgressBar(hasProgressBar);
            }
            if(progressDrawable != null){
                banner.setProgressDrawable(progressDrawable);
            }
            if(timeOutSeconds != null){
                banner.setTimeOutSeconds(timeOutSeconds);
            }
            lay.addView(banner);
            builder.setView(lay);
            // builder.show() creates and displays the dialog in one step; HideFullAdTask later
            // reads this field.
            dialog = builder.show();
        }
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
        // Before show() the banner is null, and the value waits in the field until show() applies
        // it.
        if(banner != null){
            banner.setAutoHide(autoHide);
        }
    }

    public void setHasProgressBar(boolean hasProgressBar) {
        this.hasProgressBar = hasProgressBar;
        if(banner != null){
            banner.setHasProgressBar(hasProgressBar);
        }
    }

    public void setProgressDrawable(Drawable progressDrawable) {
        this.progressDrawable = progressDrawable;
        if(banner != null){
            banner.setProgressDrawable(progressDrawable);
        }
    }

    public void setTimeOutSeconds(int timeOutSeconds) {
        this.timeOutSeconds = timeOutSeconds;
        if(banner != null){
            banner.setTimeOutSeconds(timeOutSeconds);
        }
    }

    public void hide(){
        // For a non-Activity context hide() does nothing, because only an Activity provides
        // runOnUiThread here.
        if(context instanceof Activity) {
            // Run on main thread
            ((Activity)context).runOnUiThread(new HideFullAdTask(this));
        }
    }

}
