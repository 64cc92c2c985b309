package com.valdaro.voicechanger.voicechanger;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaro.dubsmashd.AppUtils.FontUtil;
import com.valdaro.dubsmashd.R;
import com.valdaro.voicechanger.voicechanger.basseffect.WavFile;
import com.valdaro.voicechanger.voicechanger.constants.IVoiceChangerConstants;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Records the user's voice from the microphone to a WAV in DubShow/temp, then opens
 * EffectActivity on it. The record button starts and stops the recording.
 */
public class RecordActivity extends Activity implements IVoiceChangerConstants {

    public static final String TAG = RecordActivity.class.getSimpleName();
    private static final int SAMPLE_RATE = 44100;
    private final Handler handler = new Handler();
    private AudioRecord recorder;
    private Thread recordThread;
    private volatile boolean isRecording;
    private volatile boolean recordFailed;
    private File recordFile;
    private long startTime;
    private ImageView ivRecord;
    private TextView tvTimer;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long sec = (System.currentTimeMillis() - startTime) / 1000;
            tvTimer.setText(String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_record);
        FontUtil.changeFonts((ViewGroup) findViewById(R.id.root), FontUtil.getFontDefault());
        tvTimer = (TextView) findViewById(R.id.tvTimer);
        findViewById(R.id.ivback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivRecord = (ImageView) findViewById(R.id.ivRecord);
        ivRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording) {
                    stopRecording(true);
                } else {
                    startRecording();
                }
            }
        });
    }

    private void startRecording() {
        File dir = new File(Environment.getExternalStorageDirectory(), "DubShow/temp");
        dir.mkdirs();
        recordFile = new File(dir, "record_" + System.currentTimeMillis() / 1000 + ".wav");
        final int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            recorder = null;
            Toast.makeText(getApplicationContext(), "خطا در دسترسی به میکروفون", Toast.LENGTH_LONG).show();
            return;
        }
        recorder.startRecording();
        isRecording = true;
        recordFailed = false;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeRecording(bufferSize / 2);
            }
        }, TAG);
        recordThread.start();
        startTime = System.currentTimeMillis();
        handler.post(tick);
        ivRecord.setImageResource(R.drawable.pause_red);
    }

    /**
     * Writes the microphone's samples to recordFile until recording stops, then fills in the
     * header's sizes.
     */
    private void writeRecording(int chunk) {
        short[] samples = new short[chunk];
        ByteBuffer bytes = ByteBuffer.allocate(chunk * 2).order(ByteOrder.LITTLE_ENDIAN);
        int dataBytes = 0;
        try {
            RandomAccessFile out = new RandomAccessFile(recordFile, "rw");
            try {
                out.setLength(0);
                out.write(WavFile.header(0, SAMPLE_RATE, 1));
                while (isRecording) {
                    int n = recorder.read(samples, 0, chunk);
                    if (n < 0) {
                        recordFailed = true;
                        break;
                    }
                    bytes.clear();
                    bytes.asShortBuffer().put(samples, 0, n);
                    out.write(bytes.array(), 0, n * 2);
                    dataBytes += n * 2;
                }
                out.seek(0);
                out.write(WavFile.header(dataBytes, SAMPLE_RATE, 1));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + recordFile, e);
            recordFailed = true;
        }
    }

    /**
     * Stops the microphone; with openEffects the recording goes on to EffectActivity, otherwise
     * it is deleted.
     */
    private void stopRecording(boolean openEffects) {
        isRecording = false;
        handler.removeCallbacks(tick);
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        ivRecord.setImageResource(R.drawable.ic_action_microphone);
        if (!openEffects) {
            recordFile.delete();
        } else if (recordFailed) {
            Toast.makeText(getApplicationContext(), "خطا در ضبط صدا", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, EffectActivity.class);
            intent.putExtra(KEY_PATH_AUDIO, recordFile.getAbsolutePath());
            intent.putExtra("soundId", "-1");
            intent.putExtra("soundName", "rcrd");
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (isRecording) {
            stopRecording(false);
        }
        super.onPause();
    }
}
