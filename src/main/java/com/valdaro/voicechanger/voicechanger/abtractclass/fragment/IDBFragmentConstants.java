/*
 * Holds string keys for values passed to or between fragments, such as an id, index, name,
 * keyword, image path and url.
 */
package com.valdaro.voicechanger.voicechanger.abtractclass.fragment;

public interface IDBFragmentConstants {

    String KEY_ID_FRAGMENT = "id_fragment";
    String KEY_INDEX = "index";
    String KEY_NAME_FRAGMENT = "name_fragment";
    String KEY_MAX_SELECTED = "max";
    String KEY_NAME_KEYWORD = "keyword";
    String KEY_PATH_IMAGE = "path_image";
    String KEY_URL = "url";
}
