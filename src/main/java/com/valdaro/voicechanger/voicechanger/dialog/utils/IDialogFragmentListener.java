/*
 * Callback that receives positive and negative dialog button clicks, each with an int argument.
 */
package com.valdaro.voicechanger.voicechanger.dialog.utils;

public interface IDialogFragmentListener {
    void doPositiveClick(int view);
    void doNegativeClick(int view);
}
