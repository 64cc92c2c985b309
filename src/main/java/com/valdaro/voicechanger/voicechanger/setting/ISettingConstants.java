/*
 * Holds preference keys for the accent and main colours, online state and first launch.
 */
package com.valdaro.voicechanger.voicechanger.setting;

public interface ISettingConstants {

    String KEY_COLOR_ACCENT = "color_accent";
    String KEY_COLOR_MAIN = "color_main";
    String KEY_IS_ONLINE = "online";
    String KEY_FIRST_TIME = "first_time";

}
