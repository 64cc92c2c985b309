/*
 * Callback reporting, as a boolean, whether an ad is available.
 */
package com.valdaro.dubsmashd.AppUtils;

public interface IAdAvailable {
    public void isAvailable(boolean available);
}
