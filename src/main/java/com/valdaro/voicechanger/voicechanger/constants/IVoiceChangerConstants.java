package com.valdaro.voicechanger.voicechanger.constants;

/**
 * Keys shared by the voice changer screens. Its implementors inherit these names, so none may
 * match a name they use unqualified from elsewhere (such as Activity.RESULT_OK).
 */
public interface IVoiceChangerConstants {

    /**
     * Extra holding the path of the WAV file an effect is applied to.
     */
    String KEY_PATH_AUDIO = "KEY_PATH_AUDIO";
}
