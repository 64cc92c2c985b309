/*
 * Loads a sound file on a background thread behind a cancellable progress dialog, then lets the
 * user choose a range on its waveform and play or save it. Positions are kept in waveform pixels
 * and turned into milliseconds or seconds through the WaveformView conversions. After every
 * change, updateDisplay pushes the selection, scroll offset and playback cursor into the views.
 * Marker and waveform drags reach it through the listener callbacks, and each move is computed
 * from values stored when the touch began. Saving writes the range on another thread, then opens
 * SetTagActivity or starts KitKatMain for a result, depending on the cut flag.
 */
package com.valdaro.ringdroid.kk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaro.dubsmashd.Activities.SetTagActivity;
import com.valdaro.dubsmashd.R;

import java.io.File;
import java.util.Locale;

/**
 * The sound editor. It shows the sound's waveform with a start and an end marker, plays the
 * selection and saves it in the sound's type (M4A, MP3 or WAV).
 * <p>
 * Add-sound mode (ACTION_EDIT with the file path as data): the user names the sound and the
 * trimmed copy goes on to SetTagActivity, which has the server convert one that is not an M4A.
 * <p>
 * Cut-for-mix mode (extra "cut"): the selection is a window of exactly "time" ms that the markers
 * move together. It is trimmed to DubShow/temp/audiotrim.m4a (the server's sounds are M4A) and
 * recorded over in KitKatMain, whose successful result is handed back to this editor's caller.
 */
public class RingdroidEditActivity extends Activity
        implements WaveformView.WaveformListener, MarkerView.MarkerListener {

    /**
     * Request code for KitKatMain; onActivityResult acts only on results that carry it.
     */
    private static final int REQUEST_CODE_RECORD = 1;

    private String mFilename;
    private boolean mIsCut;
    /**
     * Length of the cut window in milliseconds, taken from the "time" extra; it is 0 when the
     * extra is absent.
     */
    private double mWindowMs;
    private SoundFile mSoundFile;
    /**
     * Cleared by cancelling the load dialog or by onDestroy. The loader's progress callback
     * returns this flag, and finishOpeningSoundFile drops a result that arrives after it was
     * cleared.
     */
    private boolean mLoadingKeepGoing;
    private WaveformView mWaveformView;
    private MarkerView mStartMarker;
    private MarkerView mEndMarker;
    private TextView mInfo;
    private ImageButton mPlayButton;
    private CheckBox mPublish;
    private Handler mHandler;
    private ProgressDialog mProgressDialog;
    private MediaPlayer mPlayer;
    private boolean mIsPlaying;
    /**
     * Playback stops once the player's position reaches this many milliseconds, which is the end
     * marker's time.
     */
    private int mPlayEndMsec;
    private float mDensity;
    /**
     * Selection ends and scroll offset are in waveform pixels; mMaxPos is the last position the
     * waveform reports.
     */
    private int mMaxPos;
    private int mStartPos;
    private int mEndPos;
    private int mOffset;
    /**
     * Values captured when a touch starts, so each move is measured from the touch origin rather
     * than added up step by step.
     */
    private float mTouchStart;
    private int mTouchInitialStartPos;
    private int mTouchInitialEndPos;
    private int mTouchInitialOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ringdroid_editor);

        Intent intent = getIntent();
        Uri data = intent.getData();
        // Callers pass a plain path as the Uri.
        mFilename = data.getScheme() == null ? data.toString() : data.getPath();
        mIsCut = intent.getBooleanExtra("cut", false);
        mWindowMs = intent.getDoubleExtra("time", 0);
        mDensity = getResources().getDisplayMetrics().density;
        mHandler = new Handler();

        mWaveformView = (WaveformView) findViewById(R.id.waveform);
        mWaveformView.setListener(this);
        mStartMarker = (MarkerView) findViewById(R.id.startmarker);
        mStartMarker.setListener(this);
        mEndMarker = (MarkerView) findViewById(R.id.endmarker);
        mEndMarker.setListener(this);
        mInfo = (TextView) findViewById(R.id.info);
        mPlayButton = (ImageButton) findViewById(R.id.play);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPlay();
            }
        });
        mPublish = (CheckBox) findViewById(R.id.publish);
        // The publish choice matters only in add-sound mode, where startSetTag passes it on.
        mPublish.setVisibility(mIsCut ? View.GONE : View.VISIBLE);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Playback is paused before saving, and a press before the sound has loaded does
                // nothing.
                handlePause();
                if (mSoundFile == null) {
                    return;
                }
                if (mIsCut) {
                    saveSelection(null, null);
                } else {
                    showNamesDialog();
                }
            }
        });
        loadFromFile();
    }

    private void loadFromFile() {
        mLoadingKeepGoing = true;
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("بارگذاری");
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mLoadingKeepGoing = false;
                finish();
            }
        });
        mProgressDialog.show();
        // The listener ignores the fraction and only answers whether loading should go on.
        final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
            public boolean reportProgress(double fractionComplete) {
                return mLoadingKeepGoing;
            }
        };
        new Thread() {
            public void run() {
                CharSequence error;
                try {
                    final SoundFile soundFile = SoundFile.create(mFilename, listener);
                    // A null result is treated as an unsupported file type. Views are touched only
                    // on the main thread, so results go through mHandler, which onCreate created
                    // on that thread.
                    if (soundFile != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                finishOpeningSoundFile(soundFile);
                            }
                        });
                        return;
                    }
                    // The message is built from the lowercased name's last extension: "Song.OGG"
                    // splits into ["song","ogg"] and the message ends in "ogg", while "song" or
                    // "song." gives one component and the no-extension message.
                    String[] components = new File(mFilename).getName().toLowerCase().split("\\.");
                    error = components.length < 2
                            ? getString(R.string.no_extension_error)
                            : getString(R.string.bad_extension_error) + " " + components[components.length - 1];
                } catch (Exception e) {
                    e.printStackTrace();
                    error = getText(R.string.read_error);
                }
                final CharSequence message = error;
                mHandler.post(new Runnable() {
                    public void run() {
                        showFinalAlert(message);
                    }
                });
            }
        }.start();
    }

    private void finishOpeningSoundFile(SoundFile soundFile) {
        dismissProgress();
        // If the load was cancelled or the activity destroyed in the meantime, mLoadingKeepGoing
        // is false and the opened file is ignored.
        if (!mLoadingKeepGoing) {
            return;
        }
        mSoundFile = soundFile;
        mWaveformView.setSoundFile(soundFile);
        mWaveformView.recomputeHeights(mDensity);
        mMaxPos = mWaveformView.maxPos();
        mStartPos = 0;
        // In cut mode the selection starts as the window length in pixels, capped at the whole
        // waveform; otherwise the whole waveform is selected.
        mEndPos = mIsCut ? Math.min(mWaveformView.millisecsToPixels((int) mWindowMs), mMaxPos) : mMaxPos;
        updateDisplay();
    }

    private void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void showFinalAlert(CharSequence message) {
        dismissProgress();
        // No alert is shown once the activity is finishing, e.g. after the load dialog was
        // cancelled.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_failure)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Synchronized with onPlay and handlePause, which share the playing flag and the player. While
     * playing, this method moves the cursor to the player's position and pauses at mPlayEndMsec,
     * so it is also what ends selection playback.
     */
    private synchronized void updateDisplay() {
        if (mIsPlaying) {
            int now = mPlayer.getCurrentPosition();
            mWaveformView.setPlayback(mWaveformView.millisecsToPixels(now));
            if (now >= mPlayEndMsec) {
                handlePause();
            }
        }
        // The offset stays between 0 and half a view width before mMaxPos: with mMaxPos 1000 and a
        // 600-pixel view it is at most 700, and a waveform shorter than half the view pins it to
        // 0.
        mOffset = Math.max(0, Math.min(mOffset, mMaxPos - mWaveformView.getMeasuredWidth() / 2));
        mWaveformView.setParameters(mStartPos, mEndPos, mOffset);
        mWaveformView.invalidate();
        // Each marker is centred on its position relative to the scrolled view.
        mStartMarker.setTranslationX(mStartPos - mOffset - mStartMarker.getWidth() / 2f);
        mEndMarker.setTranslationX(mEndPos - mOffset - mEndMarker.getWidth() / 2f);
        // Locale.US keeps a dot as the decimal separator, e.g. "1.50 - 4.25 (2.75)".
        mInfo.setText(String.format(Locale.US, "%.2f - %.2f (%.2f)",
                mWaveformView.pixelsToSeconds(mStartPos), mWaveformView.pixelsToSeconds(mEndPos),
                mWaveformView.pixelsToSeconds(mEndPos - mStartPos)));
    }

    /** Plays the selection, or pauses when playing. */
    private synchronized void onPlay() {
        if (mIsPlaying) {
            handlePause();
            return;
        }
        if (mSoundFile == null) {
            return;
        }
        try {
            // The player is created and prepared on the first play and then reused, so later plays
            // only seek.
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(mFilename);
                mPlayer.prepare();
                // Reaching the end of the file before mPlayEndMsec resets the button and cursor
                // the same way.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        handlePause();
                        updateDisplay();
                    }
                });
            }
            // The end time is set before starting, so the first updateDisplay already knows where
            // to stop.
            mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndPos);
            mPlayer.seekTo(mWaveformView.pixelsToMillisecs(mStartPos));
            mPlayer.start();
            mIsPlaying = true;
            mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
            mPlayButton.setContentDescription(getText(R.string.stop));
            updateDisplay();
        } catch (Exception e) {
            // Any failure to open, prepare or start only shows a toast, and mIsPlaying stays
            // false.
            e.printStackTrace();
            Toast.makeText(this, R.string.play_error, Toast.LENGTH_SHORT).show();
        }
    }

    private synchronized void handlePause() {
        // The player is paused only when it exists and is playing, but the button and cursor are
        // reset either way.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        mIsPlaying = false;
        mWaveformView.setPlayback(-1);
        mPlayButton.setImageResource(android.R.drawable.ic_media_play);
        mPlayButton.setContentDescription(getText(R.string.play));
    }

    private void showNamesDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_Transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_set_username_uploader_new);
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText("نامی برای صدا انتخاب کنید.");
        final EditText voiceName = (EditText) dialog.findViewById(R.id.etVoiceName);
        final EditText uploaderName = (EditText) dialog.findViewById(R.id.etUploaderName);
        voiceName.setHint("نام صدا");
        dialog.findViewById(R.id.bOkay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String name = voiceName.getText().toString().trim();
                // The trimmed voice name needs at least three characters: "ab" gets the toast and
                // the dialog stays open, while "abc" closes it and saves. The uploader name may be
                // empty.
                if (name.length() > 2) {
                    dialog.dismiss();
                    saveSelection(name, uploaderName.getText().toString().trim());
                } else {
                    Toast.makeText(RingdroidEditActivity.this,
                            "نام صدا باید حداقل سه کاراکتر داشته باشد.", Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.findViewById(R.id.bCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /** Writes the selection to DubShow/temp in the background, then goes on with it. */
    private void saveSelection(final String name, final String uploader) {
        final File dir = new File(Environment.getExternalStorageDirectory(), "DubShow/temp");
        // The output keeps the sound's own file type: audiotrim.<type> in cut mode and
        // audioEdited.<type> otherwise, in DubShow/temp on external storage.
        final File out = new File(dir, (mIsCut ? "audiotrim." : "audioEdited.") + mSoundFile.getFiletype());
        // Start and length are read here on the main thread, so markers moved while the thread
        // runs do not change what is written.
        final int startFrame = mStartPos;
        // Cut mode writes exactly the window length; otherwise the selected span is converted to
        // milliseconds.
        final double lengthMs = mIsCut ? mWindowMs : mWaveformView.pixelsToMillisecs(mEndPos - mStartPos);
        // The dialog cannot be cancelled, so the user waits for the write to finish.
        mProgressDialog = ProgressDialog.show(this, null, "ذخیره", true, false);
        new Thread() {
            public void run() {
                try {
                    // The directory is created before each write, and any write failure is posted
                    // as a final alert whose button closes the editor.
                    dir.mkdirs();
                    mSoundFile.writeFile(out, startFrame, lengthMs);
                    mHandler.post(new Runnable() {
                        public void run() {
                            dismissProgress();
                            if (mIsCut) {
                                startRecording(out.getAbsolutePath());
                            } else {
                                startSetTag(out.getAbsolutePath(), name, uploader);
                            }
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        public void run() {
                            showFinalAlert("ذخیره فایل ممکن نشد");
                        }
                    });
                }
            }
        }.start();
    }

    private void startSetTag(String path, String name, String uploader) {
        Intent intent = new Intent(this, SetTagActivity.class);
        intent.putExtra("kitkat", true);
        intent.putExtra("vUri", path);
        // The extension keeps its dot: ".../audioEdited.m4a" gives ".m4a".
        intent.putExtra("ext", path.substring(path.lastIndexOf('.')));
        intent.putExtra("vName", name);
        intent.putExtra("uName", uploader);
        intent.putExtra("publish", mPublish.isChecked());
        // The separated and mix flags are forwarded only when this editor's caller set them.
        if (getIntent().hasExtra("separated")) {
            intent.putExtra("separated", true);
        }
        if (getIntent().hasExtra("mix")) {
            intent.putExtra("mix", true);
        }
        startActivity(intent);
        // The editor finishes, so going back from SetTagActivity skips it.
        finish();
    }

    private void startRecording(String path) {
        // The caller's sound details and flags are handed on to KitKatMain, together with the
        // trimmed path and the window length.
        Intent in = getIntent();
        Intent intent = new Intent(this, KitKatMain.class);
        intent.putExtra("sid", path);
        intent.putExtra("ms", true);
        intent.putExtra("soundId", in.getStringExtra("soundId"));
        intent.putExtra("soundName", in.getStringExtra("soundName"));
        intent.putExtra("mix", true);
        // When missing, whichOne defaults to 0 and icd and ifc default to false.
        intent.putExtra("whichOne", in.getIntExtra("whichOne", 0));
        intent.putExtra("time", mWindowMs);
        intent.putExtra("icd", in.getBooleanExtra("icd", false));
        intent.putExtra("ifc", in.getBooleanExtra("ifc", false));
        startActivityForResult(intent, REQUEST_CODE_RECORD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful recording is passed back, after which the editor closes; any other
        // result leaves the editor open for another cut.
        if (requestCode == REQUEST_CODE_RECORD && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * While playing, each waveform draw callback refreshes the display, which keeps the cursor
     * moving and pauses at the selection end.
     */
    public void waveformDraw() {
        if (mIsPlaying) {
            updateDisplay();
        }
    }

    /**
     * The offset at touch start is kept so the scroll follows the finger from where it started.
     */
    public void waveformTouchStart(float x) {
        mTouchStart = x;
        mTouchInitialOffset = mOffset;
    }

    /** Dragging the waveform scrolls it. */
    public void waveformTouchMove(float x) {
        // Dragging left scrolls forward: offset 100 with a touch moving from 300 to 250 gives 150,
        // and updateDisplay then clamps it.
        mOffset = mTouchInitialOffset + (int) (mTouchStart - x);
        updateDisplay();
    }

    public void waveformTouchEnd() {
    }

    public void markerTouchStart(MarkerView marker, float x) {
        mTouchStart = x;
        // Both ends are saved because cut mode moves them together.
        mTouchInitialStartPos = mStartPos;
        mTouchInitialEndPos = mEndPos;
    }

    /** In cut mode either marker moves the whole window; otherwise each moves its own end. */
    public void markerTouchMove(MarkerView marker, float x) {
        int delta = (int) (x - mTouchStart);
        if (mIsCut) {
            // The window length stays fixed and its start is clamped to [0, mMaxPos - length]:
            // with mMaxPos 1000, length 300 and start 600, a 200-pixel drag right stops at 700,
            // ending at 1000.
            int length = mTouchInitialEndPos - mTouchInitialStartPos;
            mStartPos = Math.max(0, Math.min(mTouchInitialStartPos + delta, mMaxPos - length));
            mEndPos = mStartPos + length;
        } else if (marker == mStartMarker) {
            // The start can reach the end but not pass it, and the end likewise, so a zero-length
            // selection is possible.
            mStartPos = Math.max(0, Math.min(mTouchInitialStartPos + delta, mEndPos));
        } else {
            mEndPos = Math.max(mStartPos, Math.min(mTouchInitialEndPos + delta, mMaxPos));
        }
        updateDisplay();
    }

    public void markerTouchEnd(MarkerView marker) {
    }

    @Override
    protected void onDestroy() {
        // After the flag is cleared, a load still running gets false from its progress callback
        // and finishOpeningSoundFile ignores its result. The dialog is then dismissed and the
        // player released.
        mLoadingKeepGoing = false;
        dismissProgress();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }
}
