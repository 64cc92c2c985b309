/*
 * Records a camera video of up to 60 seconds and then hands the file to a result screen. Each
 * resume runs InitFirst in the background to open a camera and attach a MyCameraSurfaceView
 * preview, whose surfaceCreated callback starts the preview and prepares the MediaRecorder. The
 * start button can run an optional countdown and then begins recording; a second tap or the
 * recorder's max-duration event stops it, releases the recorder 500 ms later and calls
 * previewResult. Camera switches release the camera and recorder, then reopen both in Init. The
 * flags recording, lock, timerStarted and changeCameraInProgress are checked by the buttons so
 * these flows do not overlap.
 */
package com.valdaro.dubsmashd.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ProgressBarDeterminate;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.DialogUtil;
import com.valdaro.dubsmashd.DubShowApp;
import com.valdaro.dubsmashd.R;
import com.valdaro.dubsmashd.Tasks.SeparateVideoAudioTask;

import java.io.IOException;

/**
 * Owns one Camera and at most one MediaRecorder at a time. They are released in onPause and
 * reopened in onResume, so no camera handle is held while the activity is in the background.
 */
public class RecordingMain extends Activity {

    /**
     * Used as the analytics event name in onCreate.
     */
    public static String TAG = RecordingMain.class.getSimpleName();
    /**
     * Opens the first camera on a background thread, then builds the preview view on the UI
     * thread. onResume always passes false, so a front camera is preferred and the back camera is
     * the fallback.
     */
    private class InitFirst extends AsyncTask<Void, Void, Void>
    {
        /**
         * When true, the task toggles to the camera opposite to cameraFront instead of preferring
         * the front one.
         */
        boolean cameraChange=false;
        /**
         * Cleared when Camera.open throws, so onPostExecute can show an error and close the
         * activity.
         */
        boolean proceed=true;
        public InitFirst(boolean cameraChangeFlag) {
           cameraChange=cameraChangeFlag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... params) {

            // The find methods also overwrite cameraFront, so after this block cameraFront matches
            // the camera that was searched for.
            if(cameraChange) {
                if (cameraFront) {
                    int mcameraId = findBackFacingCamera();
                    if (mcameraId >= 0) {
                        try {
                            // The display orientation depends on the portrait value computed in
                            // onCreate: 90 degrees in portrait and 0 otherwise.
                            myCamera = Camera.open(mcameraId);
                            if (portrait)
                                myCamera.setDisplayOrientation(90);
                            else
                                myCamera.setDisplayOrientation(0);
                            mCameraId = mcameraId;
                        }catch (Exception ex)
                        {
                            proceed=false;
                        }

                    }
                } else {
                    int mcameraId = findFrontFacingCamera();
                    if (mcameraId >= 0) {
                        try {
                            myCamera = Camera.open(mcameraId);

                            if (portrait)
                                myCamera.setDisplayOrientation(90);
                            else
                                myCamera.setDisplayOrientation(0);

                            mCameraId = mcameraId;
                        }catch (Exception ex)
                        {
                            proceed=false;
                        }

                    }
                }
            }else
            {
                // Front camera first. If the device has none, findFrontFacingCamera returns -1 and
                // the back camera is tried below.
                int mcameraId = findFrontFacingCamera();
                if (mcameraId >= 0) {
                    try {
                        myCamera = Camera.open(mcameraId);

                        if (portrait)
                            myCamera.setDisplayOrientation(90);
                        else
                            myCamera.setDisplayOrientation(0);

                        mCameraId = mcameraId;
                    }catch (Exception ex)
                    {
                        proceed=false;
                    }

                }else
                {
                    mcameraId = findBackFacingCamera();

                    if (mcameraId >= 0) {
                        try {
                            myCamera = Camera.open(mcameraId);

                            if (portrait)
                                myCamera.setDisplayOrientation(90);
                            else
                                myCamera.setDisplayOrientation(0);
                            mCameraId = mcameraId;
                        }catch (Exception ex)
                        {
                            // Only this branch logs the failure; the others just clear proceed.
                            Log.e("camera","cannot connect to camera");proceed=false;
                        }
                    }
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread, which is why the surface view is created and added here
            // rather than in doInBackground.
            if(!proceed) {
                Toast.makeText(getApplicationContext(), "اشکال در اتصال به دوربین دستگاه", Toast.LENGTH_LONG).show();
                finish();
            }
            // Any previous preview view is removed first, so the FrameLayout only ever holds the
            // view bound to the newly opened camera. Adding it triggers surfaceCreated, which
            // starts the preview and prepares the recorder.
            if(myCamera!=null) {
                myCameraSurfaceView = new MyCameraSurfaceView(RecordingMain.this, myCamera);
                myCameraPreview = (FrameLayout) findViewById(R.id.videoview);
                myCameraPreview.removeAllViews();
                myCameraPreview.addView(myCameraSurfaceView);
            }else
            {
                Toast.makeText(getApplicationContext(), "اشکال در اتصال به دوربین دستگاه", Toast.LENGTH_LONG).show();
                finish();

            }
        }
    }

    /**
     * Performs a camera switch requested by the change-camera button. chooseCamera does the work
     * in the background, and the result decides whether the activity closes or the in-progress
     * flag is cleared.
     */
    private class Init extends AsyncTask<Void, Void, Void>
    {
        boolean finish =false;

        public Init()
        {

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {

            // chooseCamera returns true on failure, so finish here means the activity must close.
            finish = chooseCamera();
            return null;
        }
        @Override
        protected void onCancelled() {
            // Clearing the flag here also re-enables the start and switch buttons when onPause
            // cancels the task.
            changeCameraInProgress=false;
        }
        @Override
        protected void onPostExecute(Void result) {

            // If the switch succeeded, changeCameraInProgress is cleared so the buttons work
            // again. If it failed, the activity closes with an error toast.
            if(finish) {
                Toast.makeText(getApplicationContext(), "اشکال در اتصال به دوربين دستگاه", Toast.LENGTH_LONG).show();
                finish();
            }else{
                changeCameraInProgress=false;
            }

            if(myCamera==null)
            {
                Toast.makeText(getApplicationContext(), "اشکال در اتصال به دوربین دستگاه", Toast.LENGTH_LONG).show();
                finish();
            }

        }
    }

    /**
     * Set when the launching intent carried any extras at all.
     */
    boolean hasExtras = false;
    /**
     * True when the intent has a "mix" key. previewResult then forwards the mix data and uses
     * whichOne as the request code.
     */
    boolean isMix = false;
    Double mixTime = 0.0;
    int mixWhichOne = 0;

    /**
     * Read from the "icd" extra. When true, recording is only allowed while the current camera's
     * facing matches isFrontCamera.
     */
    boolean isCameraDefined = false;
    boolean isFrontCamera = false;
    boolean recording = false;
    /**
     * True while a front-facing camera is open. The find methods overwrite it, and it selects the
     * recorder's orientation hint.
     */
    boolean cameraFront = false;
    /**
     * Checked before starting a recording or switching cameras, and cleared after each stop.
     */
    boolean lock = false;
    /**
     * Set while a camera switch is running, so taps on start or switch are ignored until Init
     * finishes or is cancelled.
     */
    boolean changeCameraInProgress = false;
    Init changeTask;

    int numberOfCameras=0;
    int mCameraId = 0;
    /**
     * Computed once in onCreate by comparing the display's width and height.
     */
    boolean portrait = false;

    /**
     * Output path of the current recording, chosen in prepareMediaRecorder and passed on by
     * previewResult.
     */
    String videoRecord="";

    /**
     * Keeps the result screen from opening twice when both the stop tap and the max-duration event
     * fire. onResume resets it.
     */
    boolean displayInProgress = false;

    Dialog simpleDialog;

    private Camera myCamera;
    private MyCameraSurfaceView myCameraSurfaceView;
    private MediaRecorder mediaRecorder;
    ProgressBarDeterminate progreesBarDeterminate;



    FrameLayout myCameraPreview;

    CountDownTimer countDownTimer;

    ImageView startRecording;

    DialogUtil dialogUtil;

    RelativeLayout wf;

    /**
     * Read from the "justRecord" extra. It sends the finished video through SeparateVideoAudioTask
     * instead of the display screen.
     */
    boolean justRecordingFlag = false;

    SeparateVideoAudioTask separateVideoAudioTask;

    Dialog waitDialog;

    ImageView timer;

    /**
     * True from the start of the countdown until its onFinish. onPause and onResume use it to
     * cancel and restart the countdown.
     */
    boolean timerStarted = false;

    /**
     * Toggled by the timer icon. It makes the start button run a 4-second countdown before
     * recording.
     */
    boolean timerRequested = false;

    TextView count;

    FirebaseAnalytics firebaseAnalytics;
    Typeface font;

    /**
     * Wires up the views and buttons and reads the launch extras. The camera itself is opened
     * later, in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recording_main);


        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle eParams = new Bundle();
        eParams.putString("action", "open");
        firebaseAnalytics.logEvent(TAG, eParams);
        DubShowApp.seenOthers = true;

        // The same font is applied to the countdown text and to the dialog views in
        // showConfirmDialog.
        font = Typeface.createFromAsset(getAssets(), "fonts/iran_sans.ttf");

        timer = (ImageView) findViewById(R.id.ivTimer);
        timer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer can only be toggled while not recording or counting down. Blue means a
                // countdown will precede the next recording.
                if(!recording && !timerStarted) {
                    if (timerRequested) {
                        timerRequested = false;
                        timer.setImageResource(R.drawable.timer_gray);
                    } else {
                        timerRequested = true;
                        timer.setImageResource(R.drawable.timer_blue);
                    }
                }
            }
        });

        count = (TextView) findViewById(R.id.tvTimer);
        count.setTypeface(font);

        progreesBarDeterminate = (ProgressBarDeterminate)findViewById(R.id.progressDeterminate);

        dialogUtil = new DialogUtil(this);

        // The waveform strip takes the full screen width and one eighth of the height; for a
        // 1080×1920 screen it is 1080×240 pixels.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;


        wf = (RelativeLayout) findViewById(R.id.rlWaveForm);
        ViewGroup.LayoutParams params = wf.getLayoutParams();
        //Changes the height and width to the specified *pixels*
        params.height = height/8;
        params.width = width;
        wf.setLayoutParams(params);

        // A wider-than-tall display counts as landscape. For 1920×1080, portrait becomes false and
        // cameras get display orientation 0.
        WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();
        if (d.getWidth() > d.getHeight()) {
            portrait = false;
        }else {
            portrait = true;//portrait
        }


        // The "justRecord" path reads only the flag and time, so isCameraDefined stays false and
        // there is no camera-facing check for such recordings.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            if(extras.containsKey("justRecord")){
                justRecordingFlag = extras.getBoolean("justRecord");
                mixTime = extras.getDouble("time");
            }else {
                if (extras.containsKey("mix")) {
                    isMix = true;
                    mixTime = extras.getDouble("time");
                    mixWhichOne = extras.getInt("whichOne");
                }
                isCameraDefined = extras.getBoolean("icd");
                isFrontCamera = extras.getBoolean("ifc");
            }
            hasExtras = true;
        }


        // Whatever time the extras supplied, the recording limit, the progress maximum and the
        // time forwarded for mixes are all set to 60000 ms here.
        mixTime = 60000.0;

        // The bar counts milliseconds, so its maximum is 60000 and startTimer's progress values
        // fill it directly.
        progreesBarDeterminate.setMax(mixTime.intValue());

        startRecording  = (ImageView) findViewById(R.id.ivStart);
        // A single button both starts and stops. While recording, a tap stops; otherwise it
        // starts, with or without a countdown, unless a camera switch is running.
        startRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(recording)
                {
                    if(mediaRecorder!=null) {
                        try{
                            // MediaRecorder.stop throws a RuntimeException when no valid data was
                            // recorded, for example after a very short tap. The exception is
                            // caught, so the cleanup below still runs.
                            mediaRecorder.stop();
                        }catch (final RuntimeException e){e.printStackTrace();}
                        // Releasing the recorder, clearing the flags and opening the result happen
                        // 500 ms after stop. The max-duration listener in startRecording follows
                        // the same sequence.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                releaseMediaRecorder();

                                recording = false;
                                lock = false;

                                Log.e("Display","Handler StartForResult");

                                if(!displayInProgress){
                                    displayInProgress = true;
                                    previewResult();
                                }
                            }
                        }, 500);
                    }

                }else if(!changeCameraInProgress)
                {
                    // With the timer requested, a tap during a running countdown does nothing,
                    // because timerStarted is already true.
                    if(timerRequested){
                        if(!timerStarted){
                            // A 4000 ms countdown ticking every second. Because of integer
                            // division, the first tick with about 3999 ms left shows 3, and
                            // onFinish starts the recording.
                            countDownTimer = new CountDownTimer(4000,1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    count.setText(""+millisUntilFinished/1000);
                                }

                                @Override
                                public void onFinish() {
                                    // timerStarted is cleared before recording begins, so the
                                    // timer icon and switch button stay locked only during the
                                    // countdown itself.
                                    count.setVisibility(View.GONE);
                                    timerStarted = false;
                                    startRecordingProcess();
                                }
                            };
                            count.setVisibility(View.VISIBLE);
                            countDownTimer.start();
                            timerStarted = true;
                        }
                    }else{
                        startRecordingProcess();
                    }
                }
            }
        });

        // A switch closes the current camera and recorder, then runs Init to open the opposite
        // camera. It is refused while recording, counting down or already switching.
        ImageView changeCamera = (ImageView)findViewById(R.id.ivChangeCamera);
        changeCamera.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                // No switching while recording, locked, counting down, or while a previous switch
                // is still running.
                if(!recording && !lock && !changeCameraInProgress && !timerStarted) {
                    // The flag is set before the camera count check so a second tap is ignored at
                    // once. On a single-camera device it is cleared again right away.
                    changeCameraInProgress=true;
                    int camerasNumber = Camera.getNumberOfCameras();

                    if(camerasNumber>1)
                    {

                        // The recorder must be released before the camera, because
                        // releaseMediaRecorder relocks the camera it still holds.
                        releaseMediaRecorder();
                        releaseCamera();

                        changeTask = new Init();
                        // From API 11 on, the thread pool is used so this task does not wait
                        // behind other AsyncTasks on the serial executor.
                        if (Build.VERSION.SDK_INT >= 11) {
                            changeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }else {
                            changeTask.execute();
                        }
                    }else
                    {
                        changeCameraInProgress=false;
                        Toast toast = Toast.makeText(getApplicationContext(), "متاسفانه دستگاه شما تنها یک دوربین دارد.", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        });

        // Multiple-camera queries need API 9, so on older versions the switch button is hidden.
        if (Build.VERSION.SDK_INT >= 9){
            changeCamera.setVisibility(View.VISIBLE);
            numberOfCameras = Camera.getNumberOfCameras();
        }else{
            changeCamera.setVisibility(View.GONE);
        }

    }
    /**
     * Shows a two-button message dialog in the app font. With justInform set, only the cancel
     * button stays visible, relabelled as a confirmation, and either button closes the dialog
     * after 200 ms.
     */
    public void showConfirmDialog(Context context, String title, String message, boolean justInform) {
        simpleDialog = new Dialog(context);
        simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        simpleDialog.setContentView(R.layout.dialog_confirm_persian);
        TextView tvTitle = (TextView) simpleDialog.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) simpleDialog.findViewById(R.id.tvMessage);

        tvMessage.setText(message);
        tvTitle.setText(title);

        tvMessage.setTypeface(font);
        tvTitle.setTypeface(font);

        ButtonFlat okay = (ButtonFlat) simpleDialog.findViewById(R.id.bOkay);
        ButtonFlat cancel = (ButtonFlat) simpleDialog.findViewById(R.id.bCancel);

        changeFonts(okay);
        changeFonts(cancel);

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        simpleDialog.dismiss();
                    }
                }, 200);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        simpleDialog.dismiss();
                    }
                }, 200);
            }
        });

        if(justInform){
            cancel.setText("تایید");
            okay.setVisibility(View.INVISIBLE);
        }

        simpleDialog.show();
    }

    /**
     * Walks the view tree recursively, setting the app font on each text view and descending into
     * nested view groups.
     */
    protected void changeFonts(ViewGroup v) {
        for (int i = 0; i < v.getChildCount(); i++) {
            View cv = v.getChildAt(i);
            if (cv instanceof TextView)
                ((TextView) cv).setTypeface(font);
            else if (cv instanceof Button)
                ((Button) cv).setTypeface(font);
            else if (cv instanceof CheckBox)
                ((CheckBox) cv).setTypeface(font);
            else if (cv instanceof ViewGroup)
                changeFonts((ViewGroup) cv);
        }
    }

    /**
     * Opens the camera opposite to cameraFront, refreshes the existing preview with it and
     * prepares a new recorder. It returns true on failure: no camera opened, no preview view yet,
     * or the recorder failed to prepare.
     */
    @SuppressLint("NewApi")
    public boolean chooseCamera() {
        boolean finish = false;
        // The find methods set cameraFront to the facing they found, so a successful switch flips
        // the flag.
        if (cameraFront) {
            int cameraId = findBackFacingCamera();
            if (cameraId >= 0) {

                try {
                    myCamera = Camera.open(cameraId);

                    if (portrait)
                        myCamera.setDisplayOrientation(90);
                    else
                        myCamera.setDisplayOrientation(0);

                    mCameraId = cameraId;
                }catch (Exception ex)
                {
                    myCamera = null;
                }

            }
        }else {
            int cameraId = findFrontFacingCamera();
            if (cameraId >= 0) {

                try {
                    myCamera = Camera.open(cameraId);

                    if (portrait)
                        myCamera.setDisplayOrientation(90);
                    else
                        myCamera.setDisplayOrientation(0);

                    mCameraId = cameraId;
                }catch (Exception ex)
                {
                    myCamera = null;
                }
            }
        }

        // When a camera is open but the preview view does not exist yet, this still counts as
        // failure and Init closes the activity.
        if(myCamera==null || myCameraSurfaceView==null)
        {
            finish=true;
        }else{
            myCameraSurfaceView.refreshCamera(myCamera);
        }

        // Preparation only runs after the preview is refreshed, because the recorder draws its
        // preview onto the same view's surface.
        if(!finish){
            finish = !prepareMediaRecorder();
        }

        return finish;
    }

    /**
     * Returns the index of the first back-facing camera, or -1 if there is none. As a side effect
     * it sets cameraFront to false when one is found.
     */
    @SuppressLint("NewApi")
    private int findBackFacingCamera() {
        int cameraId = -1;
        //Search for the back facing camera
        //get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        //for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                cameraFront = false;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Returns the first front-facing camera index, or -1, and sets cameraFront to true on a match.
     */
    @SuppressLint("NewApi")
    private int findFrontFacingCamera() {
        int cameraId = -1;
        //Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                cameraFront = true;
                break;
            }
        }
        return cameraId;
    }



    /**
     * Builds a MediaRecorder on the open camera from its high-quality camcorder profile. It
     * returns true only if prepare succeeds; on failure the recorder is released and mediaRecorder
     * is null again.
     */
    @SuppressLint("NewApi")
    private boolean prepareMediaRecorder() {


        boolean pass = false;
        if(myCamera!=null) {
            mediaRecorder = new MediaRecorder();

            // The profile is looked up by mCameraId, so that field must already name the open
            // camera.
            CamcorderProfile camcorderProfile = CamcorderProfile.get(mCameraId,CamcorderProfile.QUALITY_HIGH);

                Camera.Parameters params = null;
                // The preview is matched to the recording frame size. If the camera rejects that
                // size, the exception is printed and preparation continues with the old preview
                // size.
                try{
                     params = myCamera.getParameters();
                    params.setPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
                    myCamera.setParameters(params);
                }catch(Exception ex)
                {ex.printStackTrace();}

            // The camera has to be unlocked before MediaRecorder can take it. releaseMediaRecorder
            // locks it again afterwards.
            myCamera.unlock();
            mediaRecorder.setCamera(myCamera);

            // MediaRecorder requires this order: sources, then output format, then encoders and
            // sizes, then prepare. Reordering these calls makes them throw IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            mediaRecorder.setOutputFormat(camcorderProfile.fileFormat);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setVideoEncoder(camcorderProfile.videoCodec);

            // The video bitrate is capped at 4 Mbps; a profile of 17,000,000 bps records at
            // 4,000,000, while 3,000,000 is kept as is.
            if(camcorderProfile.videoBitRate>4000000){
                mediaRecorder.setVideoEncodingBitRate(4000000);
            }
            else {
                mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
            }

            mediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);

            mediaRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);

            // At 60000 ms, the recorder stops producing data and sends
            // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which the listener in startRecording
            // handles.
            mediaRecorder.setMaxDuration(mixTime.intValue());
            // A fresh output path is chosen on every preparation, so each recording writes its own
            // file.
            videoRecord = CommonTasks.getOutputMediaFileUri(2).getPath();
            mediaRecorder.setOutputFile(videoRecord);
            mediaRecorder.setPreviewDisplay(myCameraSurfaceView.getHolder().getSurface());

            // The hint rotates playback metadata: 270 degrees for a front camera and 90 for a back
            // camera.
            if (cameraFront) {
                mediaRecorder.setOrientationHint(270);
            } else {
                mediaRecorder.setOrientationHint(90);
            }

            try {
                mediaRecorder.prepare() ;
                pass = true;
            } catch (IllegalStateException e) {
                releaseMediaRecorder();
                e.printStackTrace();
            } catch (IOException e) {
                releaseMediaRecorder();
                e.printStackTrace();
            }
        }
        return pass;
    }



    /**
     * Does nothing when no recorder exists. Otherwise it resets and releases the recorder, then
     * relocks the camera so the app can use it again; errors from lock are ignored.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;

            if(myCamera!=null) {
                try {
                    myCamera.lock();//lock camera for later use
                }catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Stops the preview and clears its callback, ignoring errors from either step. The camera is
     * always released and the field set to null.
     */
    private void releaseCamera() {
        if (myCamera != null) {
            try {
                myCamera.stopPreview();
                myCamera.setPreviewCallback(null);
            }catch (Exception ex)
            {
            }
            myCamera.release();
            myCamera = null;
        }
    }

    /**
     * A preview surface for the current camera that only draws inside a square band of the screen.
     * Its surface callbacks start the preview and prepare the recorder.
     */
    public class MyCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;
        private Camera mCamera;
        /**
         * Swaps a new camera into an existing surface. The preview is restarted on it, but the
         * recorder is not prepared here; chooseCamera does that afterwards.
         */
        public void refreshCamera(Camera camera) {

            // Without a surface there is nothing to preview yet; the surface callbacks will start
            // the preview once it exists.
            if (mHolder.getSurface() == null) {
                // preview surface does not exist
                return;
            }
            // stop preview before making changes
            try {
                // mCamera still refers to the camera from before the switch, which releaseCamera
                // has usually already released, so the exception is expected and ignored.
                mCamera.stopPreview();

            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }
            // start preview with new settings
            setCamera(camera);
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();

            } catch (Exception e) {
               Log.d(VIEW_LOG_TAG, "Error starting camera preview: " + e.getMessage());
            }
        }
        /**
         * Replaces the camera reference without touching the preview.
         */
        public void setCamera(Camera camera) {
            mCamera = camera;

        }

        /**
         * Registers itself as the holder's callback so the surface lifecycle drives the preview,
         * then computes the clip region.
         */
        @SuppressLint("NewApi")
        public MyCameraSurfaceView(Context context, Camera camera) {
            super(context);
            mCamera = camera;

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.

            mHolder = getHolder();
            mHolder.addCallback(this);

            // deprecated setting, but required on Android versions prior to 3.0
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // Uses the activity's window manager, which is reachable because this is an inner
            // class.
            init();
        }
        private Path clipPath;

        private void init()  {
            clipPath = new Path();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // A square as wide as the screen, starting at w/4 + w/10 from the top. For w = 1080 it
            // spans y from 378 to 1458.
            clipPath.addRect(0f, displayMetrics.widthPixels/4 + displayMetrics.widthPixels/10,
                    displayMetrics.widthPixels, displayMetrics.widthPixels + displayMetrics.widthPixels/4+displayMetrics.widthPixels/10, Path.Direction.CW);
        }

        /**
         * Clips children to the square band; if clipPath throws, drawing continues unclipped.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {

            try {

                canvas.clipPath(clipPath);

            }catch (Exception ex){

            }
            super.dispatchDraw(canvas);
        }

        /**
         * Any surface change clears the recording flag and restarts the preview on the same
         * holder, ignoring every exception.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            recording = false;
            if (mHolder.getSurface() == null) {
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try {
                mCamera.stopPreview();

            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }

            // start preview with new settings

            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();

            } catch (Exception e) {
            }
        }
        /**
         * The first available surface starts the preview and then prepares the recorder. That is
         * why recording can begin after InitFirst without any other preparation step.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {

                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
                prepareMediaRecorder();

            } catch (IOException e) {
            }
        }
        /**
         * After this the view stops receiving surface callbacks. Each resume builds a new view
         * through InitFirst.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            getHolder().removeCallback(this);

        }

    }

    /**
     * Created with the activity on the main thread, so each message updates the progress bar there
     * using the current value of progress.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progreesBarDeterminate.setProgress(progress);
            return false;
        }
    });
    int progress = 0;
    CountDownTimer prepare;

    /**
     * Restarts the progress timer from zero, cancelling any previous one first.
     */
    private void startTimer(){

        endTimer();

        // Ticks every 10 ms for the whole recording duration.
        prepare = new CountDownTimer(mixTime.longValue(),10) {
            boolean pFlag=false;
            @Override
            public void onTick(long l) {
                // Progress is elapsed time in milliseconds; with 60000 total and 45000 left it is
                // 15000.
                progress = mixTime.intValue() - (int)l;
                handler.sendMessage(new Message());
            }

            @Override
            public void onFinish() {
                // onFinish sets the bar to its maximum, because the last tick can come up to 10 ms
                // before the end.
                progress = mixTime.intValue();
                handler.sendMessage(new Message());
            }
        }.start();
    }

    /**
     * Cancels the progress timer if one exists. The reference is kept, so calling it again is
     * harmless.
     */
    private void endTimer() {
        if(prepare!=null){
            try {
                prepare.cancel();
            }catch(Exception ex){ex.printStackTrace();}

        }
    }

    /**
     * Stops both timers and waits for any camera switch, then frees the recorder and camera before
     * the activity leaves the screen.
     */
    @Override
    protected void onPause() {

        if(prepare!=null){
            endTimer();
        }

        // timerStarted stays true, so onResume restarts the countdown.
        if(timerStarted){
            countDownTimer.cancel();
        }

        // Waits for a running camera switch so the camera it opens is released below.
        if(changeTask!=null){
            // get() blocks until Init's background work has finished, so a camera it is still
            // opening gets assigned before releaseCamera runs.
            try {
                changeTask.get();
            }catch(Exception ex){ex.printStackTrace();}
            changeTask.cancel(false);
            changeTask = null;
        }

        // The recorder goes first because it relocks the camera, and only then can the camera be
        // released.
        releaseMediaRecorder();       // if you are using MediaRecorder, release it first
        releaseCamera();

        super.onPause();
    }

    /**
     * Reopens the camera for every resume, resets the progress bar to zero and allows a new result
     * screen to open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("Display","OnResumeRecord");

        if (Build.VERSION.SDK_INT >= 11) {
            new InitFirst(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
            new InitFirst(false).execute();
        }

        progress = 0;

        handler.sendMessage(new Message());

        displayInProgress = false;

        // CountDownTimer.start restarts from the full 4000 ms, not from where the countdown was
        // paused.
        if(timerStarted){
            countDownTimer.start();
        }
    }

    /**
     * Starts the progress timer and the recorder together. Nothing happens if no recorder is
     * prepared, though the progress timer still runs.
     */
    private void startRecording(){
        startTimer();
        if (mediaRecorder != null) {
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // At 60000 ms this follows the same stop, wait and preview sequence as a
                    // manual stop tap.
                    if(what== MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
                        // Checking recording and the field skips the stop if a manual tap already
                        // stopped and released the recorder.
                        if(recording && mediaRecorder!=null){
                            try {
                                mediaRecorder.stop();
                            }catch(final RuntimeException e){e.printStackTrace();}
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @SuppressLint("NewApi")
                                @Override
                                public void run() {
                                    releaseMediaRecorder();

                                    recording = false;
                                    lock = false;

                                    Log.e("Display","Handler StartForResult");
                                    if(!displayInProgress){
                                        displayInProgress = true;
                                        previewResult();
                                    }
                                }
                            }, 500);
                        }
                    }

                }
            });
            mediaRecorder.start();

        }
    }

    /**
     * Any result other than cancelled is passed back to this activity's caller, and the activity
     * closes. A cancel keeps the recording screen open for another take.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode!=Activity.RESULT_CANCELED){
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Routes the recorded file either to audio/video separation or to a result screen, depending
     * on how the activity was launched.
     */
    @SuppressLint("NewApi")
    private void previewResult(){

        // The separation task receives videoRecord and shows a wait dialog while it runs.
        if(justRecordingFlag){
            separateVideoAudioTask = new SeparateVideoAudioTask(new SeparateVideoAudioTask.SeparateTaskPrepare() {
                @Override
                public void processPrepare() {
                    waitDialog = dialogUtil.getWaitDialog();
                    waitDialog.show();
                }
            }, new SeparateVideoAudioTask.SeparateTaskResponse() {
                @Override
                public void processFinish(String result) {
                    if(waitDialog!=null && waitDialog.isShowing()){
                        waitDialog.dismiss();
                    }
                    // The result is expected as two paths joined by "-". Index 0 is used as the
                    // video path and index 1 as the audio path; any other result shows an error
                    // toast.
                    if(result!=null && result.contains("-")) {
                        Intent i = new Intent(RecordingMain.this, RecordingResultActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("videoWithAudioPath", videoRecord);
                        // The original file with sound is passed along as well as the two
                        // separated parts.
                        extras.putString("audioPath", result.split("-")[1]);
                        extras.putString("videoPath", result.split("-")[0]);
                        i.putExtras(extras);
                        startActivity(i);
                        finish();
                    }else{
                        dialogUtil.showToast("خطا در پردازش صدا و تصویر");
                    }
                }
            });

            if(CommonTasks.isExecutorPoolAvailable()) {
                separateVideoAudioTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoRecord);
            }else {
                separateVideoAudioTask.execute(videoRecord);
            }
        }
        else {
            // API 14 and later use DisplayResultActivity, and older versions use
            // DisplayResultActivityBI, with identical extras.
            if (Build.VERSION.SDK_INT >= 14) {
                Intent i = new Intent(this, DisplayResultActivity.class);
                Bundle extras = new Bundle();

                extras.putString("vl", videoRecord);
                extras.putString("sid", "-2");
                extras.putString("soundId", "-2");
                extras.putString("soundName", "record");

                extras.putBoolean("isResult", true);
                extras.putBoolean("ms", false);
                // Tells the result screen which camera recorded the clip.
                extras.putBoolean("fc", cameraFront);

                // For mixes, the time forwarded is the fixed 60000 set in onCreate.
                if (isMix) {
                    extras.putBoolean("mix", true);
                    extras.putInt("whichOne", mixWhichOne);
                    extras.putDouble("time",mixTime);

                }

                i.putExtras(extras);

                Log.e("Display","StartForResult");

                // The request code is mixWhichOne, which is 0 unless the launch extras supplied
                // one. onActivityResult does not check it.
                startActivityForResult(i, mixWhichOne);
            } else {
                Intent i = new Intent(this, DisplayResultActivityBI.class);
                Bundle extras = new Bundle();

                extras.putString("vl", videoRecord);
                extras.putString("sid", "-2");
                extras.putString("soundId", "-2");
                extras.putString("soundName", "record");

                extras.putBoolean("isResult", true);
                extras.putBoolean("ms", false);
                extras.putBoolean("fc", cameraFront);

                if (isMix) {
                    extras.putBoolean("mix", true);
                    extras.putInt("whichOne", mixWhichOne);
                    extras.putDouble("time",mixTime);
                }

                i.putExtras(extras);

                Log.e("Display","StartForResultTwo");
                startActivityForResult(i, mixWhichOne);
            }
        }
    }

    /**
     * Dismisses the wait dialog and cancels any separation still running, so its callback does not
     * show or start anything after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if(waitDialog!=null && waitDialog.isShowing()){
            waitDialog.dismiss();
        }
        if(separateVideoAudioTask!=null){
            try {
                separateVideoAudioTask.cancel(true);
            }catch(Exception ex){ex.printStackTrace();}
        }
        super.onDestroy();
    }
    /**
     * Begins recording if a recorder is prepared and the screen is not locked. A required camera
     * facing that does not match shows an explanatory dialog instead.
     */
    private void startRecordingProcess(){
        // Only in this branch does the start icon change to the red pause image.
        if (!isCameraDefined) {
            if (!lock && mediaRecorder != null) {
                startRecording();
                recording = true;
                startRecording.setImageResource(R.drawable.pause_red);
            }
        } else {
            // The facing requested at launch is compared with cameraFront, which reflects the
            // camera actually open.
            if (isFrontCamera == cameraFront) {
                if (!lock && mediaRecorder != null) {
                    startRecording();
                    recording = true;
                }
            } else {
                // The dialog is informational only; the user must switch cameras with the switch
                // button and tap start again.
                if (isFrontCamera) {
                    showConfirmDialog(this, "توجه", "از آنجایی که ویدیوهای ضبط شده قبلی برای میکس با دوربین جلویی گرفته شده اند، لطفا برای ادامه دوربین جلو را فعال کنید.", true);
                } else {
                    showConfirmDialog(this, "توجه", "از آنجایی که ویدیوهای ضبط شده قبلی برای میکس با دوربین عقبی گرفته شده اند، لطفا برای ادامه دوربین عقب را فعال کنید.", true);
                }
            }

        }
    }
}
