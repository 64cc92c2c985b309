/*
 * Callback for a task's before, background and after stages.
 */
package com.valdaro.voicechanger.voicechanger.task;

public interface IDBTaskListener {
    void onPreExcute();
    void onDoInBackground();
    void onPostExcute();
}
