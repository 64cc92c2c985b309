/*
 * Sets up a preview player over the incoming WAV and a horizontal list of exactly seven effects,
 * taken from TotalDataManager's cache or parsed from an asset in the background. Taps on effects
 * go through one gate: free effects play at once, while locked ones wait in resumeEffectObject
 * until a rewarded ad succeeds. Save renders the chosen effect with a second player in a DBTask,
 * converts the result to M4A, then either returns it or copies it into My Sounds. Every exit runs
 * through backToHome, which deletes the input WAV, releases the preview player and finishes.
 */
package com.valdaro.voicechanger.voicechanger;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaro.dubsmashd.Activities.BaseTapsellActivity;
import com.valdaro.dubsmashd.Activities.PurchaseActivity;
import com.valdaro.dubsmashd.Adapters.MyDatabaseAdapter;
import com.valdaro.dubsmashd.Adapters.PreviewEffectsAdapter;
import com.valdaro.dubsmashd.AppUtils.AdManager;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.DialogUtil;
import com.valdaro.dubsmashd.AppUtils.FontUtil;
import com.valdaro.dubsmashd.Dialogs.LimitedVersionDialog;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.voicechanger.voicechanger.basseffect.DBMediaPlayer;
import com.valdaro.voicechanger.voicechanger.basseffect.IDBMediaListener;
import com.valdaro.voicechanger.voicechanger.constants.IVoiceChangerConstants;
import com.valdaro.voicechanger.voicechanger.dataMng.JsonParsingUtils;
import com.valdaro.voicechanger.voicechanger.dataMng.TotalDataManager;
import com.valdaro.voicechanger.voicechanger.object.EffectObject;
import com.valdaro.voicechanger.voicechanger.task.DBTask;
import com.valdaro.voicechanger.voicechanger.task.IDBTaskListener;
import com.valdaro.voicechanger.voicechanger.utils.IOUtils;
import com.valdaro.voicechanger.voicechanger.utils.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Puts a voice effect on a sound. Started with the sound as a WAV (KEY_PATH_AUDIO), its soundId
 * and soundName, and "mix" when a video mix asks for it (for result). Tapping an effect previews
 * it; save renders it to voice_<sec>.wav beside the WAV and converts that to M4A. In mix mode the
 * M4A is returned as "uri" with "id", "name" and "eid" (the effect id); otherwise it is kept in
 * My Sounds. Effects with an id above 1 need golden or a rewarded ad, as in
 * RecordingResultActivity.
 */
public class EffectActivity extends BaseTapsellActivity implements PreviewEffectsAdapter.OnEffectListener,
        IVoiceChangerConstants, LimitedVersionDialog.SelectOption {

    public static final String TAG = EffectActivity.class.getSimpleName();
    /**
     * Asset that is parsed into the effect list when the shared cache does not already hold seven
     * effects.
     */
    private static final String FILE_EFFECTS = "effectslip.dat";
    private String mPathAudio;
    /**
     * These stay "" when there are no extras; when extras exist but lack the key, soundId falls
     * back to "-1".
     */
    private String soundId = "", soundName = "";
    private boolean isMix;
    /**
     * The preview player over mPathAudio. It is null before createDBMedia and after backToHome,
     * and the click handlers and onPause test for that.
     */
    private DBMediaPlayer mDBMedia;
    private RecyclerView mListViewEffects;
    private PreviewEffectsAdapter mEffectApdater;
    private ImageView play;
    /**
     * chosenEffect is the last effect passed to playEffect, and both the play button and save use
     * it. resumeEffectObject holds a locked effect until the ad result arrives.
     */
    private EffectObject chosenEffect, resumeEffectObject;
    private DialogUtil dialogUtil;
    /**
     * Created in saveEffect's pre-execute step and dismissed on failure, by keepInMySounds, or in
     * backToHome.
     */
    private Dialog waitDialog;
    private LimitedVersionDialog limitedVersionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect);
        setupTapsell();
        FontUtil.changeFonts((ViewGroup) findViewById(R.id.root), FontUtil.getFontDefault());
        dialogUtil = new DialogUtil(this);
        // Built before the file check below because backToHome dismisses it, and the early exit
        // there would otherwise reach a null dialog.
        limitedVersionDialog = new LimitedVersionDialog(this);
        limitedVersionDialog.setSelectPicListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPathAudio = extras.getString(KEY_PATH_AUDIO);
            soundId = extras.getString("soundId", "-1");
            soundName = extras.getString("soundName", "");
            isMix = extras.getBoolean("mix", false);
        }
        ((TextView) findViewById(R.id.tvHeader)).setText(soundName);

        mListViewEffects = (RecyclerView) findViewById(R.id.rvEffects);
        mListViewEffects.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // The list fills from its end side, so a short row of effects sits against the far edge.
        llm.setStackFromEnd(true);
        mListViewEffects.setLayoutManager(llm);

        findViewById(R.id.ivback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });
        play = (ImageView) findViewById(R.id.ivPlayPause);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no player if the file check failed or the screen is closing.
                if (mDBMedia == null) {
                    return;
                }
                // If something is playing, this pauses it. Otherwise it replays the chosen effect
                // with its settings, or plays the plain source when none has been chosen.
                if (mDBMedia.isPlaying()) {
                    resetStateAudio();
                } else if (chosenEffect != null) {
                    playEffect(chosenEffect);
                } else {
                    mDBMedia.startAudio();
                    showPlayState();
                }
            }
        });
        findViewById(R.id.rlSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // chosenEffect is set only in playEffect, which is reached after onShareEffect's
                // gate or a successful ad, so a locked effect cannot be saved without passing that
                // gate.
                if (chosenEffect == null) {
                    dialogUtil.showToast("اول یک افکت انتخاب کنید");
                } else {
                    saveEffect(chosenEffect);
                }
            }
        });

        // Runs after the listeners and dialog exist so backToHome can run. mDBMedia is still null
        // here, so backToHome has no player to release, and the return skips building the player
        // and the list.
        if (StringUtils.isEmptyString(mPathAudio) || !new File(mPathAudio).isFile()) {
            CommonTasks.showMessage("File not found exception");
            backToHome();
            return;
        }
        createDBMedia();
        setupInfo();
    }

    private void setupInfo() {
        final ArrayList<EffectObject> effects = TotalDataManager.getInstance().getListEffectObjects();
        // The cache is reused only when it holds exactly seven effects. Otherwise the asset is
        // parsed off the main thread, stored, and setupInfo runs again, this time taking this
        // branch.
        if (effects != null && effects.size() == 7) {
            mEffectApdater = new PreviewEffectsAdapter(this, effects);
            mEffectApdater.setOnEffectListener(this);
            mListViewEffects.setAdapter(mEffectApdater);
            return;
        }
        new DBTask(new IDBTaskListener() {
            ArrayList<EffectObject> mListEffects;

            @Override
            public void onPreExcute() {
            }

            @Override
            public void onDoInBackground() {
                mListEffects = JsonParsingUtils.parsingListEffectObject(
                        IOUtils.readStringFromAssets(EffectActivity.this, FILE_EFFECTS));
            }

            @Override
            public void onPostExcute() {
                // A parse that yields any count other than seven closes the screen.
                if (mListEffects.size() == 7) {
                    TotalDataManager.getInstance().setListEffectObjects(mListEffects);
                    setupInfo();
                } else {
                    backToHome();
                }
            }
        }).execute();
    }

    private void createDBMedia() {
        mDBMedia = new DBMediaPlayer(mPathAudio);
        // The player is prepared before its listener is attached.
        mDBMedia.prepareAudio();
        mDBMedia.setOnDBMediaListener(new IDBMediaListener() {
            @Override
            public void onMediaError() {
                // Both an error and a normal completion return the screen to its paused state and
                // redraw the list and the button.
                dialogUtil.showToast("خطا در پخش صدا");
                resetStateAudio();
            }

            @Override
            public void onMediaCompletion() {
                resetStateAudio();
            }
        });
    }

    private void showPlayState() {
        // The icon is read from the player's state, so this is called after each change to that
        // state.
        play.setImageResource(mDBMedia != null && mDBMedia.isPlaying() ? R.drawable.pause_blue : R.drawable.play_blue);
    }

    private void resetStateAudio() {
        // The state is reset before the pause, and then the adapter is notified so the rows redraw
        // from it.
        TotalDataManager.getInstance().onResetState();
        if (mDBMedia != null && mDBMedia.isPlaying()) {
            mDBMedia.pauseAudio();
        }
        if (mEffectApdater != null) {
            mEffectApdater.notifyDataSetChanged();
        }
        showPlayState();
    }

    @Override
    public void onPlayEffect(EffectObject effectObject) {
        // Both adapter callbacks share one gated path.
        onShareEffect(effectObject);
    }

    /**
     * A tap on an effect chooses it and plays it, or stops it if it is playing.
     */
    @Override
    public void onShareEffect(EffectObject effectObject) {
        // The gate: the user is not golden, an ad is due, and the id is above 1, so ids 0 and 1
        // are always free. For example, id "3" for a non-golden user with an ad due opens the
        // dialog.
        if (!CommonTasks.isGolden(getApplicationContext())
                && AdManager.shouldDisplayAd()
                && Integer.valueOf(effectObject.getId()) > 1) {
            // Kept so that tapsellActivityResult can play this effect after a successful ad.
            resumeEffectObject = effectObject;
            limitedVersionDialog.showDialog();
        } else {
            playEffect(effectObject);
        }
    }

    private void playEffect(EffectObject effectObject) {
        // Set even when this tap stops playback, so save uses the last effect tapped.
        chosenEffect = effectObject;
        // Tapping the effect that is already playing stops it instead of restarting it.
        if (effectObject.isPlaying()) {
            resetStateAudio();
            return;
        }
        // The shared state is reset before this effect is marked as playing.
        TotalDataManager.getInstance().onResetState();
        effectObject.setPlaying(true);
        // Settings are applied before seeking. A reverse effect starts at getDuration and an
        // ordinary one at 0.
        applyEffect(mDBMedia, effectObject);
        if (!effectObject.isReverse()) {
            mDBMedia.seekTo(0);
        } else {
            mDBMedia.seekTo(mDBMedia.getDuration());
        }
        mDBMedia.startAudio();
        mEffectApdater.notifyDataSetChanged();
        showPlayState();
    }

    /**
     * Shared by the preview and export players, so the saved file gets the same seven settings the
     * user heard.
     */
    private static void applyEffect(DBMediaPlayer media, EffectObject effectObject) {
        media.setReverse(effectObject.isReverse());
        media.setAudioPitch(effectObject.getPitch());
        media.setAudioRate(effectObject.getRate());
        media.setAudioReverb(effectObject.getReverb());
        media.setFlangerEffect(effectObject.isFlanger());
        media.setAudioEcho(effectObject.isEcho());
        media.setAudioEQ(effectObject.getEq());
    }

    /**
     * Renders the effect to a WAV beside the source, converts it to M4A and hands that on.
     */
    private void saveEffect(final EffectObject effectObject) {
        // Pauses the preview before rendering starts.
        resetStateAudio();
        // The file name uses whole seconds: currentTimeMillis 12345678 gives voice_12345.wav, so
        // two saves in the same second share a name.
        final File wavFile = new File(new File(mPathAudio).getParentFile(),
                String.format("voice_%1$s.wav", String.valueOf(System.currentTimeMillis() / 1000)));
        new DBTask(new IDBTaskListener() {
            // Stays false if initMediaToSave fails, and onPostExcute then reports an error.
            boolean saved;

            @Override
            public void onPreExcute() {
                waitDialog = dialogUtil.getWaitDialog();
                waitDialog.show();
            }

            @Override
            public void onDoInBackground() {
                // A separate player, so rendering never touches the preview player's state. It is
                // released once the file is written.
                DBMediaPlayer exportMedia = new DBMediaPlayer(mPathAudio);
                if (exportMedia.initMediaToSave()) {
                    applyEffect(exportMedia, effectObject);
                    saved = exportMedia.saveToFile(wavFile.getAbsolutePath());
                    exportMedia.releaseAudio();
                }
            }

            @Override
            public void onPostExcute() {
                if (!saved) {
                    dismissWaitDialog();
                    dialogUtil.showToast("خطا در پردازش صدا");
                    return;
                }
                new CommonTasks(getApplicationContext()).saveSongAsM4A(wavFile.getAbsolutePath(), new CommonTasks.OnStart() {
                    @Override
                    public void onAction() {
                        Log.e("saveSong", "start");
                    }
                }, new CommonTasks.OnFinish() {
                    @Override
                    public void onAction(String path) {
                        Log.e("saveSong", "end. path:" + path);
                        // The rendered WAV is deleted whether the conversion produced a path or
                        // not.
                        wavFile.delete();
                        // A null or empty path means the conversion failed.
                        if (path == null || path.equals("")) {
                            dismissWaitDialog();
                            dialogUtil.showToast("خطا در پردازش صدا");
                        } else if (isMix) {
                            dismissWaitDialog();
                            Intent data = new Intent();
                            data.putExtra("uri", path);
                            data.putExtra("id", soundId);
                            data.putExtra("name", soundName);
                            data.putExtra("eid", effectObject.getId());
                            // The result is set before backToHome finishes the screen. Note that
                            // backToHome also deletes the source WAV.
                            setResult(RESULT_OK, data);
                            backToHome();
                        } else {
                            // The wait dialog stays up through the copy, and keepInMySounds
                            // dismisses it.
                            keepInMySounds(path);
                        }
                    }
                });
            }
        }).execute();
    }

    /**
     * Copies the M4A to Music/DubShow as <soundName>_<time>.m4a and lists it in My Sounds.
     */
    private void keepInMySounds(final String m4aPath) {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
        final String name = soundName + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "DubShow");
        final File kept = new File(dir, name + ".m4a");
        new DBTask(new IDBTaskListener() {
            @Override
            public void onPreExcute() {
            }

            @Override
            public void onDoInBackground() {
                // The result of mkdirs is not checked, so a failure shows up only as a missing
                // copy in the check below.
                dir.mkdirs();
                CommonTasks.copyFile(m4aPath, kept.getAbsolutePath());
            }

            @Override
            public void onPostExcute() {
                dismissWaitDialog();
                // The copy counts only if it exists and matches the source length. On failure the
                // partial copy is removed and the converted M4A stays in place.
                if (!kept.isFile() || kept.length() != new File(m4aPath).length()) {
                    kept.delete();
                    dialogUtil.showToast("خطا در ذخیره صدا");
                    return;
                }
                // The converted M4A is deleted only after a verified copy.
                new File(m4aPath).delete();
                SoundInfo info = new SoundInfo();
                // User sounds are stored with id "-1" and category "mine".
                info.setId("-1");
                info.setName(name);
                info.setLikes("0");
                info.setCategory("mine");
                info.setUri(kept.getAbsolutePath());
                MyDatabaseAdapter database = new MyDatabaseAdapter(getApplicationContext());
                database.open();
                database.insertSound(info);
                database.close();
                // Lets the media scanner index the new file.
                CommonTasks.scanFile(kept.getAbsolutePath());
                CommonTasks.showMessage("صدا در قسمت صداهای من ذخیره شد");
                backToHome();
            }
        }).execute();
    }

    private void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    @Override
    public void watchVideo() {
        limitedVersionDialog.dismissDialog();
        // The network is checked before asking whether an ad is available.
        if (!CommonTasks.isNetworkConnected()) {
            CommonTasks.ToastNoConnection();
            return;
        }
        checkAdAvailability(new OnAdAvailable() {
            @Override
            public void adResult(boolean isAvailable) {
                if (isAvailable) {
                    showTapsellAd();
                } else {
                    CommonTasks.showMessage("ویدیو تبلیغاتی موجود نیست");
                }
            }
        });
    }

    @Override
    public void tapsellActivityResult(boolean success, int whichOne) {
        // On success the pending locked effect is played, if there is one. On failure a message is
        // shown.
        if (success && resumeEffectObject != null) {
            // Records the time of the ad on success.
            AdManager.registerAdTime();
            playEffect(resumeEffectObject);
        } else if (!success) {
            CommonTasks.showMessage("ویدیو تبلیغاتی موجود نیست");
        }
        // Cleared in every case, so a later ad result cannot replay an old effect.
        resumeEffectObject = null;
    }

    @Override
    public void buyGolden() {
        limitedVersionDialog.dismissDialog();
        startActivity(new Intent(this, PurchaseActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview when the screen leaves the foreground.
        if (mDBMedia != null) {
            resetStateAudio();
        }
    }

    @Override
    public void onBackPressed() {
        // Back also goes through backToHome, so in mix mode no result is set and the caller gets
        // Android's default canceled result.
        backToHome();
    }

    /**
     * Deletes the working WAV, frees the player and finishes.
     */
    private void backToHome() {
        if (!StringUtils.isEmptyString(mPathAudio)) {
            // The input WAV is deleted on every exit, including after a saved or returned result.
            new File(mPathAudio).delete();
        }
        if (mDBMedia != null) {
            mDBMedia.releaseAudio();
            // Nulled so the play handler and onPause skip the released player.
            mDBMedia = null;
        }
        TotalDataManager.getInstance().onResetState();
        limitedVersionDialog.dismissDialog();
        dismissWaitDialog();
        finish();
    }
}
