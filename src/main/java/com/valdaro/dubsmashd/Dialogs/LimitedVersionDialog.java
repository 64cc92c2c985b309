/*
 * Wraps a transparent, title-less Dialog built from dialog_limited_version that offers two
 * choices, watching a video or buying golden. The tapped choice is forwarded to a SelectOption
 * listener. The constructor builds the dialog and wires both rows once, and showDialog and
 * dismissDialog only toggle its visibility.
 */
package com.valdaro.dubsmashd.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.valdaro.dubsmashd.AppUtils.FontUtil;
import com.valdaro.dubsmashd.R;

public class LimitedVersionDialog {

    private Dialog sDialog;
    Context mContext;
    Typeface font;

    /**
     * Read at click time, so it may be set after construction; while it is null, taps on either
     * row do nothing.
     */
    SelectOption selectOption;

    public void setSelectPicListener(SelectOption selectPicListener) {
        this.selectOption = selectPicListener;
    }

    public LimitedVersionDialog (Context mContext) {
        this.mContext = mContext;
        sDialog = new Dialog(mContext, R.style.Theme_Transparent);
        sDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sDialog.setContentView(R.layout.dialog_limited_version);
        font = FontUtil.getFontDefault();

        LinearLayout llRoot = (LinearLayout)sDialog.findViewById(R.id.root);
        // Applies the default font to the whole view tree under the root layout.
        FontUtil.changeFonts(llRoot,font);

        LinearLayout llWatchVideo = (LinearLayout) sDialog.findViewById(R.id.llWatchVideo);
        LinearLayout llBuyGolden = (LinearLayout) sDialog.findViewById(R.id.llBuyGolden);
        llWatchVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectOption != null){
                    selectOption.watchVideo();
                }
            }
        });
        llBuyGolden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectOption != null){
                    selectOption.buyGolden();
                }
            }
        });
    }

    /**
     * Dismisses any showing instance first, so calling this repeatedly just shows the one dialog
     * again.
     */
    public void showDialog() {
        dismissDialog();

        if (sDialog != null) {
            sDialog.show();
        }
    }

    public void dismissDialog() {
        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }
    }

    /**
     * watchVideo is called for the llWatchVideo row and buyGolden for the llBuyGolden row.
     */
    public interface SelectOption{
        void watchVideo();
        void buyGolden();
    }
}
