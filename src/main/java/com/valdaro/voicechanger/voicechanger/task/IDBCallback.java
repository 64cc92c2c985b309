/*
 * Callback with a single argument-free action to run when something completes.
 */
package com.valdaro.voicechanger.voicechanger.task;

public interface IDBCallback {
    void onAction();
}
