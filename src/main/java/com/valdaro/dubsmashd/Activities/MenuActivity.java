/*
 * Routes media the user picks to the next screen. An audio file goes straight to a Ringdroid
 * editor. An MP4 video either has its audio split off on a background task and then opened in the
 * editor, or is handed to VideoDouble. The video pickers are launched by proceedUnlimited, which
 * tapsellActivityResult calls with the stored whichOne after a successful ad, so setWhichOne must
 * run first for the right picker to open. SeparateTask shares the waitDialog and chooseDialog
 * fields with the activity, so onStop can dismiss the wait dialog and cancel a running separation.
 */
package com.valdaro.dubsmashd.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.valdaro.dubsmashd.AppUtils.AdManager;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.DialogUtil;
import com.valdaro.dubsmashd.AppUtils.VideoUtil;
import com.valdaro.ringdroid.kk.RingdroidEditActivity;

import java.io.IOException;

public class MenuActivity extends BaseTapsellFragmentActivity {

    /**
     * Path of the most recently picked file, starting empty and overwritten by each successful
     * lookup for request codes 200, 300 and 400.
     */
    String fileUri = "";
    DialogUtil dialogUtil;
    SeparateTask separateTask;
    Dialog waitDialog, chooseDialog;
    /**
     * Picker choice used by proceedUnlimited after an ad: 3 opens the picker for request 400, 4
     * opens the one for 300, and any other value opens nothing.
     */
    private int whichOne;
    /**
     * Set to true by setWhichOne and reset at the start of every onActivityResult, so it is true
     * only between choosing an action and receiving any activity result.
     */
    private boolean superRequested = false;

    public void setWhichOne(int whichOne) {
        this.whichOne = whichOne;
        setSuperRequested(true);
    }

    public int getWhichOne() {
        return whichOne;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every dialog in this class, including the wait dialog built by SeparateTask, comes from
        // this helper, so it must exist before any result arrives.
        dialogUtil = new DialogUtil(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        // The wait dialog is dismissed here because a cancelled task never reaches onPostExecute,
        // which is its other dismissal point.
        if (waitDialog != null) {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }
        // cancel(true) interrupts doInBackground if it is running. Once a task is cancelled,
        // AsyncTask skips onPostExecute, so neither the editor nor the error dialog opens after
        // the user has left.
        if (separateTask != null) {
            try {
                separateTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onStop();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * An inner, non-static class, so it can reach the activity's dialogs and startRingdroidEditor.
     * The Boolean result is ignored; onPostExecute decides from resultUri alone.
     */
    public class SeparateTask extends AsyncTask<String, Void, Boolean> {
        String resultUri = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the activity field so that both onStop and onPostExecute can dismiss it.
            waitDialog = dialogUtil.getWaitDialog();
            waitDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // params[0] is the video path passed to execute. An IOException is only logged,
                // which leaves resultUri empty and leads to the retry dialog.
                resultUri = VideoUtil.separateAudioFromVideo(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (waitDialog != null) {
                if (waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }

            // A non-empty path opens the editor with separated set to true, which selects the dg
            // editor on every API level. A null or empty path shows the retry dialog.
            if (resultUri != null && resultUri.length() > 0) {
                startRingdroidEditor(resultUri, true);
            }
            else {
                // Both buttons only dismiss. The callbacks read the chooseDialog field when
                // tapped, so it has to be assigned before show is called.
                chooseDialog = dialogUtil.showConfirmDialog("خطا", "خطا در جداسازی صدا از کلیپ، دوباره تلاش کنید.", true, new DialogUtil.Confirm() {
                    @Override
                    public void processConfirm() {
                        chooseDialog.dismiss();
                    }
                }, new DialogUtil.Reject() {
                    @Override
                    public void processReject() {
                        chooseDialog.dismiss();
                    }
                });
                chooseDialog.show();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,int resultCode, Intent dataIntent) {
        // Cleared first, so every result, including cancelled picks and unknown request codes,
        // ends the pending state set by setWhichOne.
        setSuperRequested(false);
        Log.e("onActivityResult", "MenuActivity");
        // Request 200 is an audio pick. A null dataIntent or a failed path lookup throws inside
        // the try and is only logged, with no message to the user.
        if (requestCode == 200){
            if (resultCode == RESULT_OK) {
                try {
                    Uri uri = dataIntent.getData();
                    fileUri = CommonTasks.getFilePathByUri(this, uri);
                    startRingdroidEditor(fileUri, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode != RESULT_CANCELED) {
                CommonTasks.showMessage("خطا در دریافت اطلاعات فایل");
            }
        }
        else if (requestCode == 300){
            if (resultCode == RESULT_OK) {
                try {
                    Uri uri = dataIntent.getData();
                    fileUri = CommonTasks.getFilePathByUriVideos(this,
                            uri);
                    Log.e("video", fileUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonTasks.showMessage("خطا در دریافت اطلاعات فایل");
                    return;
                }
                // If the lookup above threw, an error message is shown and nothing else runs, so
                // the extension check only sees the newly picked path.
                String videoFileName = fileUri;
                String extVideo = CommonTasks.getExtensionFromFilename(videoFileName);
                // The helper's result must include the leading dot to match. The comparison
                // ignores case, so ".MP4" passes while ".mov" gets the format dialog.
                if (extVideo.equalsIgnoreCase(".mp4")) {

                    // From API 11, plain execute runs AsyncTasks one at a time on a shared serial
                    // executor, and the thread pool lets separation start without waiting behind
                    // other tasks. Both branches store the task so onStop can cancel it.
                    if (Build.VERSION.SDK_INT >= 11)
                    {
                        separateTask = new SeparateTask();
                        separateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUri);
                    }
                    else
                    {
                        separateTask = new SeparateTask();
                        separateTask.execute(fileUri);
                    }
                }
                else {

                    chooseDialog = dialogUtil.showConfirmDialog("خطای فرمت فایل", "تنها فایل های با فرمت ام پی فور پشتیبانی میشود", true, new DialogUtil.Confirm() {
                                @Override
                                public void processConfirm() {
                                    chooseDialog.dismiss();
                                }
                            }, new DialogUtil.Reject() {
                                @Override
                                public void processReject() {
                                    chooseDialog.dismiss();
                                }
                            }
                    );
                    chooseDialog.show();
                }
            } else if (resultCode != RESULT_CANCELED) {
                CommonTasks.showMessage("خطا در دریافت اطلاعات فایل");
            }
        }

        else if (requestCode == 400){
            // Repeats the path lookup and MP4 check of request 300, but passes the path to
            // VideoDouble under the key "video" instead of separating the audio.
            if (resultCode == RESULT_OK) {
                try {
                    Uri uri = dataIntent.getData();
                    fileUri = CommonTasks.getFilePathByUriVideos(this,
                            uri);
                    Log.e("video", fileUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonTasks.showMessage("خطا در دریافت اطلاعات فایل");
                    return;
                }
                String videoFileName = fileUri;
                String extVideo = CommonTasks.getExtensionFromFilename(videoFileName);
                if (extVideo.equalsIgnoreCase(".mp4")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("video",fileUri);
                    Intent intent = new Intent(MenuActivity.this, VideoDouble.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                }
                else {

                    chooseDialog = dialogUtil.showConfirmDialog("خطای فرمت فایل", "تنها فایل های با فرمت ام پی فور پشتیبانی میشود", true, new DialogUtil.Confirm() {
                                @Override
                                public void processConfirm() {
                                    chooseDialog.dismiss();
                                }
                            }, new DialogUtil.Reject() {
                                @Override
                                public void processReject() {
                                    chooseDialog.dismiss();
                                }
                            }
                    );
                    chooseDialog.show();
                }
            } else if (resultCode != RESULT_CANCELED) {
                // Unlike the other branches, this one reports the error through a Toast built
                // directly here rather than CommonTasks.showMessage.
                Toast.makeText(
                        getApplicationContext(),
                        "خطا در دریافت اطلاعات فایل", Toast.LENGTH_LONG).show();
            }
        }else if (requestCode == 36) {
            // Request 36 is the only code passed to the superclass handler. The editor's request
            // code 1, like any other unmatched code, stops after superRequested is cleared.
            super.onActivityResult(requestCode, resultCode, dataIntent);}}

    @Override
    public void tapsellActivityResult(boolean success, int requestCode) {
        // Called after an ad attempt. On success the ad time is recorded before proceedUnlimited
        // opens the picker chosen through setWhichOne.
        if (!success) {
            CommonTasks.showMessage("ویدیو تبلیغاتی موجود نیست");
        }
        else {
            AdManager.registerAdTime();
            proceedUnlimited(whichOne);
        }
    }

    private void startRingdroidEditor(String uri, boolean separated) {
        try {
            // The file path becomes the data Uri of an EDIT intent, and the "separated" extra is
            // added only when it is true.
            Intent intent = new Intent(
                    "android.intent.action.EDIT",
                    Uri.parse(uri));
            intent.putExtra("was_get_content_intent", false);
            if (separated)
                intent.putExtra("separated", true);
            // For example, a direct audio pick on API 21 opens the kk editor, while the same pick
            // on API 15, or any separated audio, opens the dg editor.
            if (Build.VERSION.SDK_INT >= 16 && !separated) {
                intent.setClass(MenuActivity.this,
                        RingdroidEditActivity.class);
            }
            else {
                intent.setClass(MenuActivity.this,
                        com.valdaro.ringdroid.dg.RingdroidEditActivity.class);
            }
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            // Any failure while building or starting the intent is only logged, and the user gets
            // no message.
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    public boolean isSuperRequested() {
        return superRequested;
    }

    public void setSuperRequested(boolean superRequested) {
        this.superRequested = superRequested;
    }

    public void proceedUnlimited(int whichProceed) {
        // Both cases open a chooser over the external video store. The request code then decides
        // in onActivityResult whether the pick is split for audio (300) or sent to VideoDouble
        // (400).
        switch (whichProceed){

            case 3:
                Intent doubleVideoIntent = Intent.createChooser(
                        new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
                        "انتخاب کلیپ");
                startActivityForResult(doubleVideoIntent, 400);
                break;
            case 4:
                Intent videoIntent = Intent.createChooser(
                        new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
                        "انتخاب کلیپ");
                startActivityForResult(videoIntent, 300);
                break;
        }
    }

}
