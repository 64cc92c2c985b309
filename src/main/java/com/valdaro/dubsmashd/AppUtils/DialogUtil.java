/*
 * Builds title-less dialogs and toasts on a stored Context: wait dialogs with a fixed or given
 * text, and a confirm dialog whose two buttons run Confirm or Reject delegates after a short
 * delay. Every dialog builder returns the Dialog without showing it, so the caller calls show()
 * and dismiss(). Fonts come from FontUtil.
 */
package com.valdaro.dubsmashd.AppUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.valdaro.dubsmashd.R;

public class DialogUtil {

	Context mContext;
	/**
	 * Read once from FontUtil.getFontDefault() at construction and reused by the instance wait
	 * dialogs.
	 */
	Typeface font;
	

	public DialogUtil(Context c) {
		mContext = c;
		font = FontUtil.getFontDefault();

	}

	public Dialog getWaitDialog() {

		Dialog waitDlg = new Dialog(mContext);
		waitDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDlg.setContentView(R.layout.dialog_wait);
		TextView titleTextView = (TextView) waitDlg.findViewById(R.id.tvTitle);
		// The second setTypeface call below is the one in effect, so the title ends up in the
		// default font.
		titleTextView.setTypeface(FontUtil.getFont(FontUtil.FONT_NAME));
		titleTextView.setText("لطفا صبر کنید");

		titleTextView.setTypeface(font);
	
		return waitDlg;

	}
	
	
	
	/**
	 * Same dialog as the instance version, for callers without a DialogUtil; the default font is
	 * read on each call.
	 */
	public static Dialog getWaitDialog(Context context) {

		Dialog waitDlg = new Dialog(context);
		waitDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDlg.setContentView(R.layout.dialog_wait);
		TextView titleTextView = (TextView) waitDlg.findViewById(R.id.tvTitle);
		titleTextView.setTypeface(FontUtil.getFont(FontUtil.FONT_NAME));
		titleTextView.setText("لطفا صبر کنید");
		Typeface font = FontUtil.getFontDefault();;
		titleTextView.setTypeface(font);
	
		return waitDlg;

	}


	/**
	 * Like getWaitDialog() but with caller-supplied text.
	 */
	public Dialog getWaitDialog(String str) {

		Dialog waitDlg = new Dialog(mContext);
		waitDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDlg.setContentView(R.layout.dialog_wait);
		TextView titleTextView = (TextView) waitDlg.findViewById(R.id.tvTitle);
		titleTextView.setTypeface(FontUtil.getFont(FontUtil.FONT_NAME));
		titleTextView.setText(str);

		titleTextView.setTypeface(font);
	
		return waitDlg;

	}

	public void showToast(String msg) {
		Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
		// Centred on both axes with no offset.
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	// ******************* SHOW CONFIRM DIALOG *************
	public Confirm confirmDeligate;
	/**
	 * Both delegate fields are overwritten by each showConfirmDialog call, so they hold only the
	 * latest dialog's delegates.
	 */
	public Reject rejectDeligate;

	public interface Confirm {
		public void processConfirm();
	}

	public interface Reject {
		public void processReject();
	}

	/**
	 * Neither button dismisses the dialog, and a null delegate throws when its button is pressed.
	 */
	public Dialog showConfirmDialog(String title, String message, boolean justInform, final Confirm confirmdelegate, final Reject rejectdelegate) {
		{
			Dialog simpleDialogConfirm = new Dialog(mContext);
			simpleDialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
			simpleDialogConfirm.setContentView(R.layout.dialog_confirm_persian);
			confirmDeligate = confirmdelegate;
			rejectDeligate = rejectdelegate;

			TextView tvTitle = (TextView) simpleDialogConfirm.findViewById(R.id.tvTitle);
			TextView tvMessage = (TextView) simpleDialogConfirm.findViewById(R.id.tvMessage);

			tvMessage.setText(message);
			tvTitle.setText(title);
			Typeface font = FontUtil.getFontDefault();;
			
			tvMessage.setTypeface(font);
			tvTitle.setTypeface(font);


			ButtonFlat doneButton = (ButtonFlat) simpleDialogConfirm.findViewById(R.id.bOkay);

			ButtonFlat closeButton = (ButtonFlat) simpleDialogConfirm.findViewById(R.id.bCancel);
			
			FontUtil.changeFonts(mContext, doneButton);	
			FontUtil.changeFonts(mContext, closeButton);		
			doneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The Handler binds to the looper of the thread handling the click, so the
					// delegate runs there 100 ms later; the cancel button waits 200 ms.
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							confirmdelegate.processConfirm();

						}
					}, 100);


				}
			});

			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							rejectdelegate.processReject();

						}
					}, 200);

				}
			});

			// Leaves the relabelled cancel button and its reject delegate as the only action;
			// INVISIBLE keeps the confirm button's space.
			if (justInform) {
				closeButton.setText("تایید");
				doneButton.setVisibility(View.INVISIBLE);
			}
			return simpleDialogConfirm;

		}
	}

}
