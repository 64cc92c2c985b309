/*
 * Plays back a recorded video, lets the user preview voice effects on its audio and saves or
 * shares the result. onResume starts video playback and runs the audio pipeline. SaveAsM4ATask
 * converts audioPath, CommonTasks turns that result into a WAV at mPathAudio, and initEffects
 * loads the effect list and sets up BASS and a DBMediaPlayer for previews. Sharing an effect
 * renders an effected WAV, converts it to M4A and muxes it with videoPath in AppendTask; the
 * result replaces effectedVideoPath, which playback, the share sheet and SaveTask all read.
 * Premium effects for non-golden users go through LimitedVersionDialog and a rewarded video, whose
 * result resumes the pending action in onActivityResult.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdaro.dubsmashd.Adapters.PreviewEffectsAdapter;
import com.valdaro.dubsmashd.AppUtils.AdManager;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.DialogUtil;
import com.valdaro.dubsmashd.AppUtils.FontUtil;
import com.valdaro.dubsmashd.AppUtils.IAdAvailable;
import com.valdaro.dubsmashd.AppUtils.RectSurface;
import com.valdaro.dubsmashd.Dialogs.LimitedVersionDialog;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.Objects.VideoInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.Tasks.AppendTask;
import com.valdaro.dubsmashd.Tasks.SaveAsM4ATask;
import com.valdaro.voicechanger.voicechanger.basseffect.DBMediaPlayer;
import com.valdaro.voicechanger.voicechanger.basseffect.IDBMediaListener;
import com.valdaro.voicechanger.voicechanger.constants.IVoiceChangerConstants;
import com.valdaro.voicechanger.voicechanger.dataMng.JsonParsingUtils;
import com.valdaro.voicechanger.voicechanger.dataMng.TotalDataManager;
import com.valdaro.voicechanger.voicechanger.object.EffectObject;
import com.valdaro.voicechanger.voicechanger.soundMng.SoundManager;
import com.valdaro.voicechanger.voicechanger.task.DBTask;
import com.valdaro.voicechanger.voicechanger.task.IDBCallback;
import com.valdaro.voicechanger.voicechanger.task.IDBTaskListener;
import com.valdaro.voicechanger.voicechanger.utils.DBLog;
import com.valdaro.voicechanger.voicechanger.utils.IOUtils;
import com.valdaro.voicechanger.voicechanger.utils.StringUtils;
import com.un4seen.bass.BASS;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is its own surface callback for the video view, its own row listener for
 * PreviewEffectsAdapter and its own option listener for LimitedVersionDialog, so all of these
 * callbacks run on the shared fields below.
 */
public class RecordingResultActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, PreviewEffectsAdapter.OnEffectListener, IVoiceChangerConstants, LimitedVersionDialog.SelectOption {

    public static final String TAG = RecordingResultActivity.class.getSimpleName();
    FirebaseAnalytics firebaseAnalytics;
    SurfaceHolder holder;
    MediaPlayer player;
    RectSurface surface;
    RelativeLayout effect;
    ImageView play;
    SaveAsM4ATask saveAsM4ATask;
    AppendTask appendTask;
    Typeface font;
    boolean lipSyncFlag = false;
    /**
     * Effect IDs whose version of the video has already been saved. An empty list is what makes
     * leaving the screen ask whether to save.
     */
    ArrayList<String> savedOnes;
    Dialog confirmDialog;
    DialogUtil dialogUtil;
    Dialog waitDialog;
    /**
     * Defaults until initPath runs; with an empty soundId, SaveTask stores no sound ID on the
     * saved video.
     */
    public String soundId = "";
    public String soundName = "";
    public boolean isMix = false;
    String tag = "RecordingResultActivity";
    /**
     * Request code whose OK result carries uri, id, name and eid extras, which are passed to
     * doAppend.
     */
    private final Integer RESULT_MIX = 1001;
    /**
     * Lets surfaceCreated start playback by itself only on the first showing. onPause and
     * onRestart clear it, so after returning to the screen the video waits for a tap.
     */
    boolean automatedStart = true;
    /**
     * Starts true because the first surfaceCreated starts playback; both tap handlers toggle on
     * this flag.
     */
    boolean isPlaying = true;
    /**
     * audioPath, videoPath and videoWithAudioPath come from the intent. effectedVideoPath is the
     * video currently played, shared and saved: it starts as videoWithAudioPath and each
     * successful append replaces it.
     */
    String audioPath = "", resultAudioPath = "", videoPath = "", videoWithAudioPath = "", effectedVideoPath = "";
    /**
     * videoTime is set in surfaceCreated from the player's duration; doAppend uses it as the
     * fallback audio length and passes it to AppendTask.
     */
    Integer videoTime = 0, audioTime = 0;
    /**
     * ID of the effect baked into effectedVideoPath. "0" marks the unmodified recording, and this
     * is the key stored in savedOnes.
     */
    String currentEffectID = "0";
    /**
     * Once set, audioPathFlag skips the conversion step in saveTask.
     */
    boolean audioPathFlag = false;
    /**
     * Set when BASS is initialised; it keeps initEffects from running again, and failures clear it
     * so the effect button can retry.
     */
    boolean effectFlag = false;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Guards BASS_Init in onInitAudioDevice against a second call.
     */
    private boolean isInit;
    /**
     * Preview player built on mPathAudio by createDBMedia. It stays null until the pipeline
     * completes, and both previewing and sharing effects check it first.
     */
    private DBMediaPlayer mDBMedia;
    public SoundManager mSoundMng;
    public TotalDataManager mTotalMng;
    /**
     * WAV produced from audioPath. It is the source for previews and exports, and deleteMainFile
     * removes it.
     */
    private String mPathAudio;
    /**
     * File name of the effected WAV that startSaveEffect writes next to mPathAudio.
     */
    private String mNameExportVoice;
    private RecyclerView mListViewEffects;
    private PreviewEffectsAdapter mEffectApdater;
    private ArrayList<EffectObject> mListEffectObjects;
    private TextView mTvHeader;
    public Typeface mTypefaceDefault;
    LimitedVersionDialog limitedVersionDialog;
    EffectObject resumeEffectObject;
    /**
     * whichOne records which gated action waits for the ad reward: playAfter, shareAfter, or -1
     * for none. resumeEffectObject holds the effect that the action applies to.
     */
    int shareAfter = 0, playAfter = 1, whichOne = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recording_result);

        // The activity is the dialog's option listener, so watchVideo and buyGolden below receive
        // the user's choice.
        limitedVersionDialog = new LimitedVersionDialog(this);
        limitedVersionDialog.setSelectPicListener(this);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);

        DubShowApp.seenOthers = true;
        font = FontUtil.getFontDefault();
        RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        FontUtil.changeFonts(root, font);
        dialogUtil = new DialogUtil(RecordingResultActivity.this);
        savedOnes = new ArrayList<String>();

        CommonTasks.scanMoviesDirectory(DubShowApp.getAppContext());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            audioPath = extras.getString("audioPath");
            videoPath = extras.getString("videoPath");
            videoWithAudioPath = extras.getString("videoWithAudioPath");
        }
        // The shown video starts as the recording with its own audio; doAppend later points this
        // field at effected versions.
        effectedVideoPath = videoWithAudioPath;
        CommonTasks.scanFile(videoWithAudioPath);

        mListViewEffects = (RecyclerView) findViewById(R.id.rvEffects);
        mListViewEffects.setHasFixedSize(true);
        // Effect previews scroll horizontally; with setStackFromEnd the items are laid out from
        // the end of the row.
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        llm.setStackFromEnd(true);
        mListViewEffects.setLayoutManager(llm);

        RelativeLayout share = (RelativeLayout) findViewById(R.id.rlShare);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped grid index picks the share target in CommonTasks.getShareIntent.
                // effectedVideoPath is read at tap time, so the latest effected version is the one
                // shared.
                new BottomSheet.Builder(RecordingResultActivity.this).grid()
                        .sheet(R.menu.options_share)
                        .listener(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent mIntent = CommonTasks.getShareIntent(which, effectedVideoPath);
                                startActivity(mIntent);
                            }
                        }).show();
            }
        });

        ImageView back = (ImageView) findViewById(R.id.ivback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RelativeLayout save = (RelativeLayout) findViewById(R.id.rlSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second save of the same version is refused. For example, after the original is
                // saved savedOnes is ["0"]; after effect 3 is shared, currentEffectID is "3" and
                // the save goes ahead.
                if (savedOnes != null && savedOnes.contains(currentEffectID)) {
                    Toast.makeText(getApplicationContext(), "این ویدئو قبلا ذخیره شده است!", Toast.LENGTH_LONG).show();
                } else {
                    // executeOnExecutor is only available from API 11, so older devices fall back
                    // to plain execute.
                    if (Build.VERSION.SDK_INT >= 11) {
                        new SaveTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new SaveTask(false).execute();
                    }
                }
            }
        });

        play = (ImageView) findViewById(R.id.ivPlayPause);
        play.setVisibility(View.GONE);
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // stopPlaying releases the player, so resuming creates a new one from
                // effectedVideoPath that starts from the beginning instead of continuing.
                if (isPlaying) {
                    stopPlaying();
                    ((ImageView) view).setImageResource((R.drawable.play_blue));
                    isPlaying = false;
                } else {
                    stopPlaying();
                    player = MediaPlayer.create(RecordingResultActivity.this, Uri.fromFile(new File(effectedVideoPath)));
                    if (player != null) {
                        player.setDisplay(holder);
                        // Each newly created player has no completion handler, so one is attached
                        // before start.
                        listenForCompletion();
                        player.start();
                        ((ImageView) view).setImageResource((R.drawable.pause_blue));
                        isPlaying = true;
                    } else {
                        if (MainActivity.debug) {
                            Log.e("DisplayResultActivity", "MediaPlayer is Null");
                        }
                    }
                }
            }
        });

        effect = (RelativeLayout) findViewById(R.id.rlEffect);
        effect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continues only for a non-null, non-empty audioPath. This button retries the
                // pipeline that onResume starts, and the flags inside saveTask skip the steps that
                // have already finished.
                if (audioPath != null && (audioPath == null || audioPath.length() >= 1)) {
                    try {
                        saveTask(audioPath);
                    } catch (Exception e) {
                        dialogUtil.showToast("خطا در پردازش صدا");
                        e.printStackTrace();
                    }
                } else {
                    dialogUtil.showToast("خطا در پردازش صدا");
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Surface taps toggle playback the same way as the play button, but they leave the
        // button's icon unchanged.
        surface = (RectSurface) findViewById(R.id.surface);
        surface.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isPlaying) {
                    stopPlaying();
                    isPlaying = false;
                } else {
                    stopPlaying();
                    player = MediaPlayer.create(RecordingResultActivity.this, Uri.fromFile(new File(effectedVideoPath)));
                    if (player != null) {
                        player.setDisplay(holder);
                        listenForCompletion();
                        player.start();
                        isPlaying = true;
                    } else {
                        if (MainActivity.debug) {
                            Log.e("DisplayResultActivity", "MediaPlayer is Null");
                        }
                    }
                }
            }
        });
        // Registering the callback means surfaceCreated attaches the player created below to this
        // surface and may start it.
        holder = surface.getHolder();
        holder.addCallback(this);
        // A fresh player is built on every resume because onPause released the previous one.
        player = MediaPlayer.create(this, Uri.fromFile(new File(effectedVideoPath)));
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopPlaying();
                    play.setImageResource((R.drawable.play_blue));
                    isPlaying = false;
                }
            });
        } else {
            Log.e(tag, "MediaPlayer is Null");
        }
        // Runs the audio pipeline automatically. If saveTask throws, the effect button is revealed
        // as a manual retry.
        try {
            saveTask(audioPath);
        } catch (Exception e) {
            e.printStackTrace();
            effect.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops and releases the player and clears the field, so every later start has to go through
     * MediaPlayer.create. With no player it does nothing.
     */
    private void stopPlaying() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * When playback ends, the player is released and the button shows play again, so the next tap
     * rebuilds the player from the start. player must already be assigned before this is called.
     */
    private void listenForCompletion() {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopPlaying();
                play.setImageResource((R.drawable.play_blue));
                isPlaying = false;
            }
        });
    }

    /**
     * Releases video playback and clears automatedStart so the video will not auto-play on return.
     * Any running effect preview is paused while the screen is hidden.
     */
    @Override
    protected void onPause() {
        stopPlaying();
        play.setImageResource((R.drawable.play_blue));
        isPlaying = false;
        automatedStart = false;
        super.onPause();
        if (mDBMedia != null) {
            resetStateAudio();
        }
    }

    @Override
    protected void onRestart() {
        // Coming back from the stopped state must not auto-start the video when the surface is
        // recreated.
        automatedStart = false;
        Log.e("OnRestart", "automatedStart:" + automatedStart);
        super.onRestart();
    }

    /**
     * Dismisses dialogs while the window still exists and cancels the conversion and append tasks.
     * It then frees both players and BASS and deletes the intermediate WAV; the copy saved in
     * Movies is not touched.
     */
    @Override
    protected void onDestroy() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        if (limitedVersionDialog != null) {
            limitedVersionDialog.dismissDialog();
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        if (appendTask != null) {
            try {
                appendTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (saveAsM4ATask != null) {
            try {
                saveAsM4ATask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stopPlaying();
        onDestroyMedia();
        deleteMainFile();
        super.onDestroy();
    }

    /**
     * Attaches the current player to the new surface and records its length in videoTime for
     * AppendTask. videoTime stays 0 if the surface appears while player is null.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null && holder != null) {
            player.setDisplay(holder);
            if (automatedStart) {
                player.start();
            }
            videoTime = player.getDuration();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * First stage of the audio pipeline. Once audioPathFlag is set the WAV already exists and only
     * initEffects runs. Otherwise SaveAsM4ATask converts uri, CommonTasks.saveSongAsWAV turns the
     * result into a WAV, and initPath records that WAV before initEffects builds the effect list.
     * The checks use audioPath, and both callers pass audioPath as uri.
     */
    @SuppressLint("NewApi")
    private void saveTask(final String uri) throws Exception {
        if (audioPath != null && (audioPath == null || audioPath.length() >= 1)) {
            if (audioPathFlag) {
                initEffects();
            } else {
                saveAsM4ATask = new SaveAsM4ATask(new SaveAsM4ATask.SaveAsTaskResponse() {
                    @Override
                    public void processFinish(String result) {
                        // A null or empty result from either conversion ends the pipeline with an
                        // error toast and no effect list.
                        if (result != null && !result.equals("")) {
                            final CommonTasks commonTasks = new CommonTasks(getApplicationContext());
                            commonTasks.saveSongAsWAV(result, new CommonTasks.OnStart() {
                                @Override
                                public void onAction() {
                                    Log.e("saveSong", "start");
                                }
                            }, new CommonTasks.OnFinish() {
                                @Override
                                public void onAction(String path) {
                                    Log.e("saveSong", "end. path:" + path);
                                    if (path != null && !path.equals("")) {
                                        initPath(path);
                                        initEffects();
                                    } else {
                                        dialogUtil.showToast("خطا در پردازش صدا");
                                    }
                                }
                            });
                        } else {
                            if (waitDialog != null && waitDialog.isShowing()) {
                                waitDialog.dismiss();
                            }
                            dialogUtil.showToast("خطا در پردازش صدا");
                        }
                    }
                }, new SaveAsM4ATask.SaveAsTaskPrepare() {
                    @Override
                    public void processPrepare() {
                    }
                });

                // Uses the parallel thread-pool executor when CommonTasks reports it is available,
                // otherwise the default execute.
                if (CommonTasks.isExecutorPoolAvailable()) {
                    saveAsM4ATask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
                } else {
                    saveAsM4ATask.execute(uri);
                }
            }
        } else {
            dialogUtil.showToast("خطا در پردازش صدا");
            mListViewEffects.setVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        if (resultCode == RESULT_OK && requestCode == RESULT_MIX) {
            Bundle extras = dataIntent.getExtras();
            if (extras != null && extras.containsKey("uri")) {
                String uri = extras.getString("uri");
                String id = extras.getString("id");
                String name = extras.getString("name");
                String eid = extras.getString("eid");
                doAppend(uri, id, name, eid);
            }
        } else if (requestCode == 36) {
            // All three response extras must be present; otherwise the ad result is ignored.
            if (dataIntent != null
                    && dataIntent.hasExtra("TAPSELL_DIRECT_CONNECTED_RESPONSE")
                    && dataIntent.hasExtra("TAPSELL_DIRECT_AVAILABLE_RESPONSE")
                    && dataIntent.hasExtra("TAPSELL_DIRECT_AWARD_RESPONSE")) {
                boolean connected = dataIntent.getBooleanExtra("TAPSELL_DIRECT_CONNECTED_RESPONSE", false);
                boolean available = dataIntent.getBooleanExtra("TAPSELL_DIRECT_AVAILABLE_RESPONSE", false);
                int award = dataIntent.getIntExtra("TAPSELL_DIRECT_AWARD_RESPONSE", -1);
                // Cases are checked in order: no connection, then no ad, then a positive award. An
                // award of 0, or the -1 default, does nothing and leaves whichOne pending.
                if (!connected) {
                    Toast.makeText(getApplicationContext(), "خطا در اتصال به سرور", Toast.LENGTH_LONG).show();
                } else if (!available) {
                    Log.e("addAvailable", "false");
                    CommonTasks.showMessage("ویدیو تبلیغاتی موجود نیست");
                } else if (award > 0) {
                    // The reward records the ad time and replays the action the user tried before
                    // the dialog opened, using the saved effect.
                    AdManager.registerAdTime();
                    try {
                        if (whichOne == playAfter) {
                            playUnlimitedTask(resumeEffectObject);
                        } else if (whichOne == shareAfter) {
                            shareUnlimitedTask(resumeEffectObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared so that a later ad result cannot replay the same action.
                    whichOne = -1;
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void doAppend(final String uri, final String id, final String name, final String effectID) {
        if (savedOnes == null) {
            savedOnes = new ArrayList<String>();
        }
        SoundInfo soundInfo = new SoundInfo();
        soundInfo.setUri(uri);
        soundInfo.setId(id);
        soundInfo.setName(name);
        // Fallback if the audio cannot be opened or measured: AppendTask then receives equal audio
        // and video lengths.
        audioTime = videoTime;
        try {
            final MediaPlayer mutePlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(uri));
            audioTime = mutePlayer.getDuration();
            if (mutePlayer != null) {
                try {
                    mutePlayer.stop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mutePlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        appendTask = new AppendTask(audioTime, videoTime, new AppendTask.OrdinaryTaskResponse() {
            @Override
            public void processFinish(String result) {
                // The wait dialog opened by startSaveEffect is closed here whether or not the
                // append worked.
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                // A result of length 0 or 1 counts as failure and leaves the current video and
                // effect ID unchanged.
                if (result != null && result.length() > 1) {
                    effectedVideoPath = result;
                    // A new effect ID makes this version saveable even if an earlier version was
                    // already saved.
                    currentEffectID = effectID;
                    stopPlaying();
                    player = MediaPlayer.create(RecordingResultActivity.this, Uri.fromFile(new File(effectedVideoPath)));
                    if (player != null) {
                        player.setDisplay(holder);
                        listenForCompletion();
                        player.start();
                        play.setImageResource((R.drawable.pause_blue));
                        isPlaying = true;
                    } else {
                        Log.e(tag, "MediaPlayer is Null");
                    }
                } else {
                    dialogUtil.showToast("خطا در ترکیب صدا و تصویر");
                }
            }
        }, new AppendTask.OrdinaryTaskPrepare() {
            @Override
            public void processPrepare() {
            }
        });

        if (CommonTasks.isExecutorPoolAvailable()) {
            appendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri, videoPath);
        } else {
            appendTask.execute(uri, videoPath);
        }
    }

    /**
     * Records the WAV path only once and marks the session as a mix. isMix lets shared effects be
     * appended, SaveTask stores soundId "-4" as the video's sound ID, and soundName "rcrd" begins
     * the saved file's name.
     */
    private void initPath(String path) {
        if (!audioPathFlag) {
            mTotalMng = TotalDataManager.getInstance();
            mPathAudio = path;
            soundId = "-4";
            soundName = "rcrd";
            isMix = true;
            lipSyncFlag = true;
            audioPathFlag = true;
            Log.e(tag, "initPath:" + path);
        }
    }

    /**
     * mPathAudio must point at an existing file; if the path is empty or the file is missing, the
     * screen closes through backToHome. Exceptions from setupInfo clear effectFlag so that the
     * effect button can retry.
     */
    private void initEffects() {
        if (!effectFlag) {
            Log.e(tag, "initEffects");

            mTotalMng = TotalDataManager.getInstance();
            mSoundMng = SoundManager.getInstance();
            if (!StringUtils.isEmptyString(mPathAudio)) {
                File mFile = new File(mPathAudio);
                if (mFile.exists() && mFile.isFile()) {
                    try {
                        setupInfo();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        effectFlag = false;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "File not found exception", Toast.LENGTH_LONG).show();
                    backToHome();
                }
            } else {
                backToHome();
            }
        }
    }

    /**
     * Uses the shared effect list only when it holds exactly seven entries. Otherwise startLoad
     * reloads the list from assets and calls back into setupInfo to check it again.
     */
    private void setupInfo() throws Exception {
        Log.e(tag, "setUpInfo");
        mListEffectObjects = TotalDataManager.getInstance().getListEffectObjects();
        if (mListEffectObjects == null || mListEffectObjects.size() <= 0 || mListEffectObjects.size() != 7) {
            startLoad(new IDBCallback() {
                @Override
                public void onAction() {
                    try {
                        setupInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                        effectFlag = false;
                    }
                }
            });
        } else {
            // setupInfo is reached from task and conversion callbacks, so the adapter and view
            // changes are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEffectApdater = new PreviewEffectsAdapter(RecordingResultActivity.this, mListEffectObjects);
                    mEffectApdater.setOnEffectListener(RecordingResultActivity.this);
                    mListViewEffects.setAdapter(mEffectApdater);
                    mListViewEffects.setVisibility(View.VISIBLE);

                    Log.e(tag, "setUpInfo Done");
                    // BASS is initialised here first, and the preview player on mPathAudio is
                    // built afterwards.
                    onInitAudioDevice();
                    createDBMedia();
                }
            });
        }
    }

    /**
     * Reads effectslip.dat from assets and parses it with JsonParsingUtils in the DBTask's
     * background step, storing a non-empty list in mTotalMng. mTotalMng is assigned in initPath
     * and initEffects before this runs. Afterwards, a null or empty list closes the screen;
     * otherwise mCallback runs.
     */
    private void startLoad(final IDBCallback mCallback) {
        final DBTask mDBTask = new DBTask(new IDBTaskListener() {
            public ArrayList<EffectObject> mListEffects;

            @Override
            public void onPreExcute() {
            }

            @Override
            public void onDoInBackground() {
                String fileName = "effectslip.dat";
                String data = IOUtils
                        .readStringFromAssets(
                                RecordingResultActivity.this,
                                fileName);
                mListEffects = JsonParsingUtils
                        .parsingListEffectObject(data);
                DBLog.d(TAG, "===============>Size=" + mListEffects.size());
                if (mListEffects != null
                        && mListEffects.size() > 0) {
                    mTotalMng
                            .setListEffectObjects(mListEffects);
                }
            }

            @Override
            public void onPostExcute() {
                // This method opens no dialog itself; it closes any wait dialog that is already
                // showing.
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                if (mListEffects == null
                        || mListEffects.size() == 0) {
                    backToHome();
                } else {
                    if (mCallback != null) {
                        mCallback.onAction();
                    }
                }
            }
        });
        mDBTask.execute();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Removes the intermediate WAV at mPathAudio; with no path set it does nothing.
     */
    private void deleteMainFile() {
        if (!StringUtils.isEmptyString(mPathAudio)) {
            try {
                File file = new File(mPathAudio);
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the preview player, unloads the BASS plugins, frees BASS and resets the shared
     * effect state in TotalDataManager. It is reached from both onDestroy and backToHome, and the
     * null check on mDBMedia covers the second call.
     */
    private void onDestroyMedia() {
        try {
            if (mDBMedia != null) {
                mDBMedia.releaseAudio();
                mDBMedia = null;
            }
            BASS.BASS_PluginFree(0);
            BASS.BASS_Free();
            TotalDataManager.getInstance().onResetState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (savedOnes != null && savedOnes.size() == 0) {
                confirmDialog = dialogUtil.showConfirmDialog("ذخیره ویدئو", "می خوای ویدئو رو ذخیره کنی؟",
                        false, new DialogUtil.Confirm() {

                            @Override
                            public void processConfirm() {
                                if (Build.VERSION.SDK_INT >= 11) {
                                    new SaveTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new SaveTask(true).execute();
                                }
                                confirmDialog.dismiss();
                            }
                        }, new DialogUtil.Reject() {

                            @Override
                            public void processReject() {
                                confirmDialog.dismiss();
                                finish();
                            }
                        });
                confirmDialog.show();
            } else {
                backToHome();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Deletes the WAV and frees audio before finishing; onDestroy then runs the same cleanup
     * again.
     */
    private void backToHome() {
        deleteMainFile();
        onDestroyMedia();
        finish();
    }

    @Override
    public void onPlayEffect(EffectObject mEffectObject) {
        if (!CommonTasks.isGolden(getApplicationContext())
                && AdManager.shouldDisplayAd()
                && Integer.valueOf(mEffectObject.getId()) > 1) {
            whichOne = playAfter;
            resumeEffectObject = mEffectObject;
            limitedVersionDialog.showDialog();
        } else {
            playUnlimitedTask(mEffectObject);
        }
    }

    @Override
    public void onShareEffect(EffectObject mEffectObject) {
        if (!CommonTasks.isGolden(getApplicationContext())
                && AdManager.shouldDisplayAd()
                && Integer.valueOf(mEffectObject.getId()) > 1) {
            whichOne = shareAfter;
            resumeEffectObject = mEffectObject;
            limitedVersionDialog.showDialog();
        } else {
            shareUnlimitedTask(mEffectObject);
        }
    }

    /**
     * Resets the shared effect state, redraws the effect rows and pauses the preview if it is
     * playing.
     */
    private void resetStateAudio() {
        TotalDataManager.getInstance().onResetState();
        if (mEffectApdater != null) {
            mEffectApdater.notifyDataSetChanged();
        }
        if (mDBMedia != null && mDBMedia.isPlaying()) {
            mDBMedia.pauseAudio();
        }
    }

    /**
     * Renders the effect onto the WAV with a separate DBMediaPlayer, leaving the preview player
     * alone, and writes the output as mNameExportVoice next to mPathAudio. The settings are
     * applied in the background step before saveToFile. If initMediaToSave fails, nothing is
     * written but the callback still runs. The wait dialog shown here stays up until the append
     * finishes or an error path dismisses it.
     */
    private void startSaveEffect(final EffectObject mEffectObject, final IDBCallback mDBCallback) {
        File file = new File(mPathAudio);
        final File mDir = file.getParentFile();
        final File mTempOutPutFile = new File(mDir, mNameExportVoice);
        final DBMediaPlayer mDBExportMedia = new DBMediaPlayer(mPathAudio);
        final DBTask mDBTask = new DBTask(new IDBTaskListener() {
            @Override
            public void onPreExcute() {
                waitDialog = dialogUtil.getWaitDialog();
                waitDialog.show();
            }

            @Override
            public void onDoInBackground() {
                if (mDBExportMedia != null) {
                    boolean b = mDBExportMedia.initMediaToSave();
                    if (b) {
                        mDBExportMedia.setReverse(mEffectObject.isReverse());
                        mDBExportMedia.setAudioPitch(mEffectObject.getPitch());
                        mDBExportMedia.setAudioRate(mEffectObject.getRate());
                        mDBExportMedia
                                .setAudioReverb(mEffectObject.getReverb());
                        mDBExportMedia
                                .setFlangerEffect(mEffectObject.isFlanger());
                        mDBExportMedia.setAudioEcho(mEffectObject.isEcho());
                        mDBExportMedia.setAudioEQ(mEffectObject.getEq());
                        //Start Record
                        mDBExportMedia.saveToFile(mTempOutPutFile
                                .getAbsolutePath());
                        //Finish Record
                        mDBExportMedia.releaseAudio();
                    }
                }
            }

            @Override
            public void onPostExcute() {
                if (mDBCallback != null) {
                    mDBCallback.onAction();
                }
            }
        });
        mDBTask.execute();
    }

    /**
     * Initialises BASS once at 44100 Hz and loads four plugin libraries from the app's native
     * library directory. effectFlag is set together with isInit, and both are cleared if init
     * fails so that initEffects can try again.
     */
    public void onInitAudioDevice() {
        if (!isInit) {
            isInit = true;
            effectFlag = true;
            if (!BASS.BASS_Init(-1, 44100, 0)) {
                new Exception(TAG + " Can't initialize device").printStackTrace();
                isInit = false;
                effectFlag = false;
            } else {
                String libpath = this.getApplicationInfo().nativeLibraryDir;
                try {
                    BASS.BASS_PluginLoad(libpath + "/libbass_fx.so", 0);
                    BASS.BASS_PluginLoad(libpath + "/libbassenc.so", 0);
                    BASS.BASS_PluginLoad(libpath + "/libbassmix.so", 0);
                    BASS.BASS_PluginLoad(libpath + "/libbasswv.so", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the preview player on mPathAudio. When a preview finishes, the shared state is reset
     * and the rows are redrawn to match the stopped player.
     */
    private void createDBMedia() {
        Log.e(tag, "createDBMedia, path:" + mPathAudio);
        if (!StringUtils.isEmptyString(mPathAudio)) {
            mDBMedia = new DBMediaPlayer(mPathAudio);
            mDBMedia.prepareAudio();
            mDBMedia.setOnDBMediaListener(new IDBMediaListener() {
                @Override
                public void onMediaError() {
                }

                @Override
                public void onMediaCompletion() {
                    TotalDataManager.getInstance().onResetState();
                    mEffectApdater.notifyDataSetChanged();
                }
            });
        }
    }

    private Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Builds Movies/DubShow/<soundName>_<yyyyMMdd_HHmmss>.mp4 in public storage and creates the
     * folder if needed. It returns null if the folder cannot be created or type is not
     * MEDIA_TYPE_VIDEO, and SaveTask treats null as failure.
     */
    private File getOutputMediaFile(int type) {
        File file = null;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DubShow");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) return file;
        }

        Date date = new Date();
        // Locale.US keeps the timestamp digits ASCII whatever the device locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.US).format(date.getTime());

        if (type == MEDIA_TYPE_VIDEO) {
            file = new File(mediaStorageDir.getPath() + File.separator
                    + soundName + "_" + timeStamp + ".mp4");
        }

        return file;
    }

    @Override
    public void watchVideo() {
        if (limitedVersionDialog != null) {
            limitedVersionDialog.dismissDialog();
        }
        watchVideoProcess();
    }

    @Override
    public void buyGolden() {
        if (limitedVersionDialog != null) {
            limitedVersionDialog.dismissDialog();
        }
        Intent intent = new Intent(this, PurchaseActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() { // The save dialog
        if (savedOnes != null && savedOnes.size() == 0) {
            confirmDialog = dialogUtil.showConfirmDialog("ذخیره ویدئو", "می خوای ویدئو رو ذخیره کنی؟",
                    false, new DialogUtil.Confirm() {

                        @Override
                        public void processConfirm() {
                            if (Build.VERSION.SDK_INT >= 11) {
                                new SaveTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new SaveTask(true).execute();
                            }
                            confirmDialog.dismiss();
                        }
                    }, new DialogUtil.Reject() {

                        @Override
                        public void processReject() {
                            confirmDialog.dismiss();
                            finish();
                        }
                    });
            confirmDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Export pipeline for one effect. It pauses any preview and names the output
     * voice_<seconds>.wav; startSaveEffect renders it, the WAV is converted to M4A, and doAppend
     * puts it onto the video. For example, at 1500000123456 ms the file is voice_1500000123.wav.
     * Without mDBMedia nothing happens.
     */
    private void shareUnlimitedTask(final EffectObject mEffectObject) {
        if (mDBMedia != null) {
            resetStateAudio();
        }
        mNameExportVoice = String.format("voice_%1$s.wav", String.valueOf(System.currentTimeMillis() / 1000));
        if (mDBMedia != null) {
            startSaveEffect(mEffectObject, new IDBCallback() {
                @Override
                public void onAction() {
                    File file = new File(mPathAudio);
                    File mDir = file.getParentFile();
                    File mOutPutFile = new File(mDir, mNameExportVoice);
                    // startSaveEffect calls back even when rendering failed, so the existence of
                    // the output file is the success test.
                    if (mOutPutFile.exists() && mOutPutFile.isFile()) {

                        final CommonTasks commonTasks = new CommonTasks(getApplicationContext());
                        commonTasks.saveSongAsM4A(mOutPutFile.getAbsolutePath(), new CommonTasks.OnStart() {
                            @Override
                            public void onAction() {
                                Log.e("saveSong", "start");
                            }
                        }, new CommonTasks.OnFinish() {
                            @Override
                            public void onAction(String path) {
                                Log.e("saveSong", "end. path:" + path);
                                if (path != null && !path.equals("")) {
                                    // initPath sets isMix before the effect list is built, so
                                    // shared effects reach doAppend.
                                    if (isMix) {
                                        doAppend(path, soundId, soundName,
                                                mEffectObject.getId());
                                    }
                                } else {
                                    if (waitDialog != null && waitDialog.isShowing()) {
                                        waitDialog.dismiss();
                                    }
                                    dialogUtil.showToast("خطا در پردازش صدا");
                                }
                            }
                        });

                    } else {
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        dialogUtil.showToast("خطا در پردازش صدا");
                    }
                }
            });
        }
    }

    /**
     * Toggles a preview. Tapping the playing effect pauses it. Otherwise the shared state is
     * reset, this effect is marked playing, all its settings are applied to mDBMedia and playback
     * starts. If audio is already running, it is first moved to the start, or to the end for
     * reverse effects.
     */
    private void playUnlimitedTask(EffectObject mEffectObject) {
        // This local is the effect's own playing flag, not the activity's video isPlaying field.
        boolean isPlaying = mEffectObject.isPlaying();
        if (isPlaying) {
            mEffectObject.setPlaying(false);
            if (mDBMedia != null) {
                mDBMedia.pauseAudio();
            }
        } else {
            TotalDataManager.getInstance().onResetState();
            mEffectObject.setPlaying(true);
            if (mDBMedia != null) {
                mDBMedia.setReverse(mEffectObject.isReverse());
                mDBMedia.setAudioPitch(mEffectObject.getPitch());
                mDBMedia.setAudioRate(mEffectObject.getRate());
                mDBMedia.setAudioReverb(mEffectObject.getReverb());
                mDBMedia.setAudioEQ(mEffectObject.getEq());
                mDBMedia.setFlangerEffect(mEffectObject.isFlanger());
                mDBMedia.setAudioEcho(mEffectObject.isEcho());
                if (mDBMedia.isPlaying()) {
                    if (!mEffectObject.isReverse()) {
                        mDBMedia.seekTo(0);
                    } else {
                        mDBMedia.seekTo(mDBMedia.getDuration());
                    }
                }
                mDBMedia.startAudio();
            }
        }
        mEffectApdater.notifyDataSetChanged();
    }

    /**
     * Copies effectedVideoPath into public storage, makes a thumbnail and records the video in the
     * app database. With end set, the activity finishes after a successful save, as the back
     * prompt needs. destination stays empty on any failure, and onPostExecute checks for that.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {
        boolean end = false;
        String destination = "", destinationPic = "";

        public SaveTask(boolean e) {
            end = e;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reuses a wait dialog that is already showing instead of opening a second one.
            if (waitDialog == null || (waitDialog != null && !waitDialog.isShowing())) {
                waitDialog = dialogUtil.getWaitDialog();
                waitDialog.show();
            }
        }

        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... URL) {
            File outFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
            if (outFile == null) {
                return null;
            }
            destination = Uri.fromFile(outFile).getPath();
            CommonTasks.copyFile(effectedVideoPath, destination);
            // copyFile only logs its errors, so a missing or short copy is caught here.
            if (!new File(destination).isFile() || new File(destination).length() != new File(effectedVideoPath).length()) {
                new File(destination).delete();
                destination = "";
                return null;
            }
            destinationPic = CommonTasks.saveBitmap(ThumbnailUtils.createVideoThumbnail(destination, 1), "", false, "i");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Failure path: the activity stays open even when end is set, so the user can retry or
            // leave.
            if (destination.equals("")) {
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                dialogUtil.showToast("خطا در ذخیره ویدئو");
                return;
            }
            // The database is opened and closed around this single insert.
            DubShowApp.database.open();
            String mdatetime = CommonTasks.getDatetime();
            VideoInfo video = new VideoInfo();
            // soundId is parsed only when it is non-empty; the "-4" set by initPath is stored as
            // -4.
            if (!StringUtils.isEmptyString(soundId)) {
                video.setSoundId(Integer.valueOf(soundId));
            }
            video.setSoundName(soundName);
            video.setVideoUri(destination);
            video.setThumbnailUri(destinationPic);
            video.setDateTime(mdatetime);
            DubShowApp.database.insertVideo(video);
            DubShowApp.database.close();

            // Marking the effect saved blocks duplicate saves and stops the back prompt from
            // appearing.
            if (savedOnes != null && !savedOnes.contains(currentEffectID)) {
                savedOnes.add(currentEffectID);
            }
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), "ویدئو در قسمت ویدئوهای من ذخیره شد", Toast.LENGTH_LONG).show();
            Log.e("videoUri", destination);
            try {
                // Asks the media scanner to index the new file; the completion callback only logs.
                MediaScannerConnection.scanFile(RecordingResultActivity.this, new String[]{destination}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.e("Result", "Path:" + path);
                                Log.e("Result", "Uri:" + uri);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Finishing here, after the database insert, is how a save started from the back
            // prompt closes the screen.
            if (end) {
                finish();
            }
        }
    }

    /**
     * Requires a network connection; without one it shows a toast and requests no ad. A wait
     * dialog shows while availability is checked. If an ad exists it is shown with request code
     * 36, which onActivityResult matches to resume the pending action.
     */
    private void watchVideoProcess() {
        if (!CommonTasks.isNetworkConnected()) {
            Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید.", Toast.LENGTH_LONG).show();
            return;
        }

        DialogUtil dialogUtil = new DialogUtil(this);
        waitDialog = dialogUtil.getWaitDialog();
        waitDialog.show();

        CommonTasks.adAvailable(this, CommonTasks.KEY_TAPSELL_MIN_VALUE, true, new IAdAvailable() {
            @Override
            public void isAvailable(boolean isAvailable) {
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                if (isAvailable) {
                    Log.e("adAvailable", "" + isAvailable);
                    DeveloperInterface.getInstance(RecordingResultActivity.this).showNewVideo(RecordingResultActivity.this, 36, CommonTasks.KEY_TAPSELL_MIN_VALUE, 32);
                } else {
                    Log.e("adAvailable", "" + isAvailable);
                    CommonTasks.showMessage("ویدیو تبلیغاتی موجود نیست");
                }
            }
        });
    }
}
