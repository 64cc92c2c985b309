/*
 * Builds a grid bottom sheet from the options_share menu and turns each tapped item into an Intent
 * that is handed back through MenuResponse instead of being started here. The constructor stores
 * the activity, context, file path and delegate, then calls init, so the sheet exists before show
 * is called. Each app-specific item first asks CommonTasks.isAppAvailable whether its package is
 * installed. If it is, the delegate gets true and an intent; if not, it gets false, an empty
 * Intent and a message meant for the user. The caller decides whether to start the intent.
 */
package com.valdaro.dubsmashd.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.cocosw.bottomsheet.BottomSheet;
import com.valdaro.dubsmashd.Activities.Help;
import com.valdaro.dubsmashd.R;

import java.io.File;

public class ShareMenu {

    Activity mActivity;
    Context mContext;
    String path ;
    /**
     * Receives every menu result; it must be non-null by the time an item is tapped, because each
     * case calls it without a check.
     */
    public MenuResponse responseDelegate = null;

    /**
     * The sheet is built right away through init, but the listener reads the path field only when
     * an item is tapped, so it uses whatever path holds at that moment.
     */
    public ShareMenu(Activity activity, Context context, String path, MenuResponse responseDelegate) {
        this.mActivity = activity;
        this.mContext = context;
        this.path = path;
        this.responseDelegate = responseDelegate;
        init();
    }

    /**
     * Created once in init and reused by every show call.
     */
    private BottomSheet menu;

    private void init() {
        Log.e("Share Path", "" + path);
        // The listener's which argument is matched against R.id values from options_share, so the
        // switch depends on the menu item ids and not on grid positions.
        menu = new BottomSheet.Builder(mActivity).grid().sheet(R.menu.options_share).
                listener(new DialogInterface.OnClickListener() { @Override public void onClick(@SuppressWarnings("unused") DialogInterface dialog, int which) { switch (which) {
                    case R.id.telegram:
                        // myIntent and packageName are declared in this case and reused by the
                        // later cases, which all share the switch block's scope.
                        Intent myIntent = null;
                        String packageName = "org.telegram.messenger";
                        if (CommonTasks.isAppAvailable(mContext, packageName)) {
                            myIntent = new Intent(Intent.ACTION_SEND);
                            // The wildcard audio type lets the target accept any audio format, and
                            // EXTRA_STREAM carries a file URI built from path.
                            myIntent.setType("audio/*");
                            myIntent.setPackage(packageName);
                            Log.e("path", path);
                            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                            myIntent.putExtra(android.content.Intent.EXTRA_TEXT, "@examplechannel");
                            // An empty error string goes with success; whether the intent is
                            // started is up to the delegate.
                            responseDelegate.processResponse(true, myIntent,"");
                        } else {
                            // An empty Intent is passed instead of null, so a delegate can read it
                            // without a null check.
                            responseDelegate.processResponse(false,new Intent(),"شما این برنامه را نصب نکرده اید");
                        }
                        break;
                    // Same steps as the case above, for a different package.
                    case R.id.instagram:
                        myIntent = null;
                        packageName = "com.instagram.android";
                        if (CommonTasks.isAppAvailable(mContext, packageName)) {
                            myIntent = new Intent(Intent.ACTION_SEND);
                            myIntent.setType("audio/*");
                            myIntent.setPackage(packageName);
                            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                            myIntent.putExtra(android.content.Intent.EXTRA_TEXT, "@examplechannel");
                            responseDelegate.processResponse(true, myIntent,"");
                        } else {
                            responseDelegate.processResponse(false,new Intent(),"شما این برنامه را نصب نکرده اید");
                        }
                        break;
                    case R.id.facebook:
                        myIntent = null;
                        packageName = "com.facebook.katana";
                        if (CommonTasks.isAppAvailable(mContext, packageName)) {
                            myIntent = new Intent(Intent.ACTION_SEND);
                            myIntent.setType("audio/*");
                            myIntent.setPackage(packageName);
                            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                            myIntent.putExtra(android.content.Intent.EXTRA_TEXT, "@examplechannel");
                            responseDelegate.processResponse(true, myIntent,"");
                        } else {
                            responseDelegate.processResponse(false,new Intent(),"شما این برنامه را نصب نکرده اید");
                        }
                        break;
                    case R.id.whatsapp:
                        myIntent = null;
                        packageName = "com.whatsapp";
                        if (CommonTasks.isAppAvailable(mContext, packageName)) {
                            myIntent = new Intent(Intent.ACTION_SEND);
                            myIntent.setType("audio/*");
                            myIntent.setPackage(packageName);
                            myIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                            myIntent.putExtra(android.content.Intent.EXTRA_TEXT, "@examplechannel");
                            responseDelegate.processResponse(true, myIntent,"");
                        } else {
                            responseDelegate.processResponse(false,new Intent(),"شما این برنامه را نصب نکرده اید");
                        }
                        break;
                    // There is no setPackage and no install check here, so the system chooses
                    // among apps that accept audio sends, and this case always reports success.
                    case R.id.more:
                        myIntent = null;
                        myIntent = new Intent(Intent.ACTION_SEND);
                        myIntent.setType("audio/*");
                        myIntent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(new File(path)));
                        myIntent.putExtra(android.content.Intent.EXTRA_TEXT, "@examplechannel");
                        responseDelegate.processResponse(true, myIntent,"");
                        break;
                    // Checks the same package as the first case, but returns a contact screen or
                    // view intent instead of sharing the file.
                    case R.id.dubshow:
                        myIntent = null;
                        packageName = "org.telegram.messenger";
                        if (CommonTasks.isAppAvailable(mContext, packageName)) {
                            SharedPreferences setting=CommonTasks.getDefaultSharedPreferences();
                            // firstContactUs defaults to true, so the first tap returns the Help
                            // screen; the flag is stored as false, so every later tap gets the
                            // view intent.
                            if(setting.getBoolean("firstContactUs",true)){
                                SharedPreferences.Editor edit = setting.edit();
                                edit.putBoolean("firstContactUs",false);
                                // commit writes synchronously, so the flag is saved before the
                                // Help intent is returned.
                                edit.commit();

                                myIntent = new Intent(mContext, Help.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("name", "تماس با ما در تلگرام");
                                bundle.putBoolean("confirm", true);
                                myIntent.putExtras(bundle);
                                responseDelegate.processResponse(true, myIntent,"");
                            }else {
                                myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/ExampleChannel"));
                                // setPackage limits the view intent to the checked package instead
                                // of letting any handler open it.
                                myIntent.setPackage(packageName);
                                responseDelegate.processResponse(true, myIntent,"");
                            }
                        } else {
                            responseDelegate.processResponse(false,new Intent(),"ارتباط از طریق تلگرام میباشد و شما این برنامه را نصب نکرده اید.");
                        }
                        break;
                } }
        }).build();
    }

    /**
     * Shows the sheet built in the constructor; results arrive later through responseDelegate.
     */
    public void show() {
        menu.show();
    }



    /**
     * isSuccessful tells whether intent is meant to be started; error holds a user-facing message
     * on failure and an empty string on success.
     */
    public interface MenuResponse {
        void processResponse(boolean isSuccessful,Intent intent,String error);
    }
}
