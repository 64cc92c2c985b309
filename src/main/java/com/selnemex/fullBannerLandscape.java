package com.selnemex;

import android.content.Context;

/**
 * The landscape full-screen banner {@link SelneMexFullAd} shows in its dialog; it behaves as the portrait one.
 */
public class fullBannerLandscape extends fullBannerPortrait {

    public fullBannerLandscape(Context context, String zoneId, SelneMexFullAd fullAd) {
        super(context, zoneId, fullAd, 480.0F, 320.0F, "fullBannerLandscape");
    }
}
