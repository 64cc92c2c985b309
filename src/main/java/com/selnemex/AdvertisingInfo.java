/*
 * Immutable pair read through package-private fields and constructed only within the package.
 */
package com.selnemex;

/**
 * Advertising ID and its limit-tracking flag
 */
public final class AdvertisingInfo {

    final String advertisingId;
    final boolean limitTracking;

    AdvertisingInfo(String advertisingId, boolean limitTracking) {
        this.advertisingId = advertisingId;
        this.limitTracking = limitTracking;
    }
}
