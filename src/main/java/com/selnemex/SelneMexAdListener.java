/*
 * Callbacks for load finish, close and no-ads events; SelneMexFullAd forwards a supplied listener
 * to the banner it creates.
 */
package com.selnemex;

public interface SelneMexAdListener {
    void onLoadFinished();

    void onClose();

    void onNoAds();
}
