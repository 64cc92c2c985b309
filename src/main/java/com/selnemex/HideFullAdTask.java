package com.selnemex;

final class HideFullAdTask implements Runnable {

    final SelneMexFullAd ad;

    HideFullAdTask(SelneMexFullAd ad) {
        this.ad = ad;
    }

    public final void run() {
        // The dialog exists only once show() has displayed it
        if (ad.dialog != null) {
            ad.dialog.hide();
        }
    }
}
