/*
 * Holds int ids for the lost-connection, empty, server-error and quit dialogs.
 */
package com.valdaro.voicechanger.voicechanger.task;

public interface IDBConstantURL {

    int DIALOG_LOSE_CONNECTION = 1;
    int DIALOG_EMPTY = 2;
    int DIALOG_SEVER_ERROR = 19;
    int DIALOG_QUIT_APPLICATION = 8;
}
