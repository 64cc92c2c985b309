/*
 * Shows a popup menu anchored to a view, with an arrow pointing at the anchor. Each row reports a
 * fixed menu index to an OnItemSelected callback and then closes the popup. The constructor
 * inflates the layout, wires the row clicks and keeps the arrow, help text and container views.
 * show() runs preShow() to configure the PopupWindow and notify any ShowListener, then measures
 * the content and picks a side and an x position from the anchor's screen rectangle.
 */
package com.valdaro.dubsmashd.AppUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdaro.dubsmashd.R;

public class ChromeMenu {
	protected View mView;
	protected PopupWindow mWindow;
	protected Context mContext;
	protected Drawable mBackgroundDrawable = null;
	protected WindowManager mWindowManager;

	protected ShowListener showListener;

	/**
	 * Indexes passed to OnItemSelected.itemSelected; MenuAction.doAction switches on these same
	 * numbers as literal case labels, so renumbering one needs the matching case changed there.
	 */
	public static final Integer MENU_INDEX_DOUBLE = 0;

	public static final Integer MENU_INDEX_MIX = 1;
	public static final Integer MENU_INDEX_RECORD_AUDIO = 2;
	public static final Integer MENU_INDEX_ADD_FROM_AUDIO = 3;
	public static final Integer MENU_INDEX_ADD_FROM_VIDEO = 4;
	public static final Integer MENU_INDEX_HOME = 5;
	public static final Integer MENU_INDEX_VIDEOS = 6;
	public static final Integer MENU_INDEX_RECORD_VIDEO = 7;
	public static final Integer MENU_INDEX_SING = 8;

	/**
	 * Called before dismiss() in every row handler, so a null callback throws on the first click.
	 */
	private OnItemSelected onItemSelected;
	
	private LinearLayout doubleLayout;
	private LinearLayout mixLayout;
	private LinearLayout recordAudioLayout;
	private LinearLayout fromAudioLayout;
	private LinearLayout fromVideLayout;
	private ImageView mUpImageView;
	private ImageView mDownImageView;
	private TextView mHelpTextView;
	private LinearLayout popupLayout;

	/**
	 * The layout must contain llDouble, llMix, llRecord, llAddAudio, llAddAudioVideo, text,
	 * arrow_up, arrow_down and llPopup, or the calls on the looked-up views below throw
	 * NullPointerException.
	 */
	public ChromeMenu(Context context, String description, int resource, OnItemSelected onItemSelected) {
		mContext = context;
		mWindow = new PopupWindow(context);

		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.onItemSelected = onItemSelected;

		// Sets mView, which every findViewById below reads from.
		setContentView(inflater.inflate(resource, null));

		doubleLayout = (LinearLayout) mView.findViewById(R.id.llDouble);
		mixLayout = (LinearLayout) mView.findViewById(R.id.llMix);
		recordAudioLayout = (LinearLayout) mView.findViewById(R.id.llRecord);
		fromAudioLayout = (LinearLayout) mView.findViewById(R.id.llAddAudio);
		fromVideLayout = (LinearLayout) mView.findViewById(R.id.llAddAudioVideo);
		// When CommonTasks.isAboveJellyBean() is false the record and double rows are hidden, so
		// those indexes cannot be chosen from this menu.
		if (!CommonTasks.isAboveJellyBean()) {
			recordAudioLayout.setVisibility(View.GONE);
			doubleLayout.setVisibility(View.GONE);
		}
		mHelpTextView = (TextView) mView.findViewById(R.id.text);

		mUpImageView = (ImageView) mView.findViewById(R.id.arrow_up);
		mDownImageView = (ImageView) mView.findViewById(R.id.arrow_down);
		
		popupLayout = (LinearLayout)mView.findViewById(R.id.llPopup);
		FontUtil.changeFonts(mContext, popupLayout);
		
		// Each row reports its index first and then dismisses, so the callback runs while the
		// popup is still showing.
		doubleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onItemSelected.itemSelected(MENU_INDEX_DOUBLE);
				dismiss();
			}
		});
		mixLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onItemSelected.itemSelected(MENU_INDEX_MIX);
				dismiss();
			}
		});
		recordAudioLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onItemSelected.itemSelected(MENU_INDEX_RECORD_AUDIO);
				dismiss();
			}
		});

		fromAudioLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onItemSelected.itemSelected(MENU_INDEX_ADD_FROM_AUDIO);
				dismiss();
			}
		});

		fromVideLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				onItemSelected.itemSelected(MENU_INDEX_ADD_FROM_VIDEO);
				dismiss();
			}
		});

		mHelpTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		// The movement method lets the help text scroll once show() caps its height with
		// setMaxHeight.
		mHelpTextView.setSelected(true);
		
	}

	/**
	 * Uses the default menu_chrome layout.
	 */
	public ChromeMenu(Context context, String description, OnItemSelected onItemSelected) {
		this(context, description, R.layout.menu_chrome, onItemSelected);

	}

	/**
	 * NewApi is suppressed because setBackground is only reached on Jelly Bean and later, behind
	 * the SDK check below.
	 */
	@SuppressLint("NewApi")
	public void show(View anchor) {

		preShow();

		int xPos, yPos;

		int arrowPos;

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		// Anchor bounds in screen pixels, the same coordinates showAtLocation uses with
		// NO_GRAVITY.
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
				+ anchor.getHeight());

		// Gives the popup and arrow sizes read below; the arrow width depends on this pass too.
		mView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = mView.getMeasuredHeight();

		int rootWidth = mView.getMeasuredWidth();

		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();

		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		boolean onTop = true;

		// Defaults to above the anchor; an anchor whose top is in the upper half puts the popup
		// below, e.g. screen height 1920, anchor top 300 and bottom 400: 300 < 960, so yPos = 400
		// and the up arrow shows.
		yPos = anchorRect.top - (rootHeight);
		if (anchorRect.top < screenHeight / 2) {
			yPos = anchorRect.bottom;
			onTop = false;
		}

		if (onTop) {
			arrowPos = R.id.arrow_down;
		} else {
			arrowPos = R.id.arrow_up;
		}

		int xCenter = anchorRect.centerX();

		View showArrow = (arrowPos == R.id.arrow_up) ? mUpImageView : mDownImageView;

		boolean isUp = (arrowPos == R.id.arrow_up) ? true : false;

		// Only the below-anchor case swaps in the popup_up background; the above case keeps
		// popupLayout's existing background.
		if (isUp) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				popupLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_up));
			}

			else {
				popupLayout.setBackground(mContext.getResources().getDrawable(R.drawable.popup_up));
			}
		}

		View hideArrow = (arrowPos == R.id.arrow_up) ? mDownImageView : mUpImageView;

		int arrowWidth = showArrow.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

		// INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
		hideArrow.setVisibility(View.INVISIBLE);

		// E.g. screen width 1080, popup width 600: anchor left 700 overflows (1300 > 1080) so xPos
		// = 480; anchor left 200 would cross 0 when centred (200 - 300 < 0) so xPos = 200; anchor
		// left 400, width 200 centres at 500 - 300 = 200.
		if (anchorRect.left + rootWidth > screenWidth) {
			xPos = screenWidth - rootWidth;

		}

		else {
			if (anchorRect.left - (rootWidth / 2) < 0) {
				xPos = anchorRect.left;

			}

			else {
				xPos = anchorRect.centerX() - (rootWidth / 2);

			}

		}

		// Puts the arrow under the anchor's centre relative to the popup's left edge, e.g. xCenter
		// 500, xPos 200, arrow width 40 gives a margin of 280.
		param.leftMargin = (xCenter - xPos) - (arrowWidth / 2);
		// Caps the help text to the room on the chosen side; below the anchor that is screen
		// height minus yPos, e.g. 1920 - 400 = 1520.
		if (onTop)
			mHelpTextView.setMaxHeight(anchorRect.top - anchorRect.height());
		else
			mHelpTextView.setMaxHeight(screenHeight - yPos);
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

		mView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.float_anim));
	}

	/**
	 * Runs on every show, so a background given to setBackgroundDrawable takes effect on the next
	 * show().
	 */
	protected void preShow() {
		if (mView == null) {
			throw new IllegalStateException("view undefined");
		}

		// onPreShow and onShow are called back to back, both before the window appears.
		if (showListener != null) {
			showListener.onPreShow();
			showListener.onShow();
		}

		// With no background set, an empty BitmapDrawable keeps the window's background non-null.
		if (mBackgroundDrawable == null) {
			mWindow.setBackgroundDrawable(new BitmapDrawable());

		} else {
			mWindow.setBackgroundDrawable(mBackgroundDrawable);
		}

		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		// With focus and outside touch on, a touch outside closes the popup through PopupWindow
		// itself, bypassing dismiss() and ShowListener.onDismiss.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);

		mWindow.setContentView(mView);
	}

	public void setBackgroundDrawable(Drawable background) {
		mBackgroundDrawable = background;
	}

	/**
	 * The row, arrow and text fields found in the constructor are not looked up again here.
	 */
	public void setContentView(View root) {
		mView = root;
		mWindow.setContentView(root);
	}

	public void setContentView(int layoutResID) {
		LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setContentView(inflator.inflate(layoutResID, null));
	}

	/**
	 * Fires on any PopupWindow dismissal, including outside touches, unlike
	 * ShowListener.onDismiss.
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	/**
	 * Closes the window first, then notifies the ShowListener.
	 */
	public void dismiss() {
		mWindow.dismiss();

		if (showListener != null) {
			showListener.onDismiss();
		}
	}

	public interface OnItemSelected {
		void itemSelected(Integer index);
	}

	public interface ShowListener {
		void onPreShow();

		void onShow();

		void onDismiss();
	}

	public void setShowListener(ShowListener showListener) {
		this.showListener = showListener;
	}

}
