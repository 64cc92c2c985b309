package com.selnemex;

import android.content.Context;

/**
 * The full-screen banner {@link SelneMexFullAd} shows in its dialog; closing or hiding it closes the dialog.
 */
public class fullBannerPortrait extends BannerBase {

    private final SelneMexFullAd fullAd;

    public fullBannerPortrait(Context context, String zoneId, SelneMexFullAd fullAd) {
        this(context, zoneId, fullAd, 320.0F, 480.0F, "fullBannerPortrait");
    }

    /** For the landscape one, which differs only in its size. */
    fullBannerPortrait(Context context, String zoneId, SelneMexFullAd fullAd, float width, float height, String name) {
        super(context, null, width, height, name);
        this.zoneId = zoneId;
        this.fullAd = fullAd;
    }

    @Override
    void closeAd() {
        super.closeAd();
        this.fullAd.hide();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == GONE && this.fullAd != null) {
            this.fullAd.hide();
        }
    }
}
