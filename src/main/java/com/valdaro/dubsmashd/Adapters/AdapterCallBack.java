/*
 * Declares a no-argument callback that an adapter calls to report an action.
 */
package com.valdaro.dubsmashd.Adapters;

public interface AdapterCallBack {
    void onAction();
}
