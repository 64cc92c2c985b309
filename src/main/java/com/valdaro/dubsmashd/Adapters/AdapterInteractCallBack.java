/*
 * Declares a callback that reports an action with a Bundle and its SoundInfo.
 */
package com.valdaro.dubsmashd.Adapters;

import android.os.Bundle;

import com.valdaro.dubsmashd.Objects.SoundInfo;

public interface AdapterInteractCallBack {
    void onAction(Bundle bundle, SoundInfo info);
}
