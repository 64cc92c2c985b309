/*
 * Binds one sound row of a list. It fills the title, the play status, the star state and the
 * uploader or category text from a SoundInfo and the caller's maps, then wires click listeners on
 * the row, play, star, more and effect views. Most actions are not carried out here: they are
 * packed into a Bundle whose KEY_WHICH_ONE value (an INDEX_ constant) and KEY_TASK_ fields tell
 * the AdapterInteractCallBack what to do, such as fetching a sound or toggling its star.
 * shouldGetFromInternet checks the id and path maps, keyed by sound name, to decide whether a
 * usable local file exists; when one does, play starts it through MyMPManager and a row tap opens
 * KitKatMain or GingerMain directly. Playback changes are reported through the notify callback
 * and, for other lists, through a local broadcast that carries wo.
 */
package com.valdaro.dubsmashd.Adapters.Holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaro.dubsmashd.Activities.GingerMain;
import com.valdaro.dubsmashd.Activities.MainActivity;
import com.valdaro.dubsmashd.Adapters.AdapterCallBack;
import com.valdaro.dubsmashd.Adapters.AdapterInteractCallBack;
import com.valdaro.dubsmashd.AppUtils.CommonTasks;
import com.valdaro.dubsmashd.AppUtils.FontUtil;
import com.valdaro.dubsmashd.MPManager.MyMPManager;
import com.valdaro.dubsmashd.Objects.SoundInfo;
import com.valdaro.dubsmashd.R;
import com.valdaro.ringdroid.kk.KitKatMain;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class SoundDetailHolder {

	/**
	 * Values stored under KEY_WHICH_ONE so that the AdapterInteractCallBack can tell which control
	 * produced a Bundle.
	 */
	public static final Integer INDEX_DIALOG = 0;
	public static final Integer INDEX_SET_GET_STAR = 1;
	public static final Integer INDEX_GET_SOUND = 2;
	public static final Integer INDEX_PREPARE = 3;
	public static final Integer INDEX_EFFECT = 4;
	public static final Integer INDEX_MORE = 5;

	/**
	 * Bundle keys read by the callback's receiver, so both sides must use exactly these strings.
	 */
	public static String KEY_WHICH_ONE = "whichOne";
	public static String KEY_SHOULD_GET_FROM_INTERNET = "shouldGetFromInternet";

	public static String KEY_DIALOG_TITLE = "dialogTitle";
	public static String KEY_DIALOG_CONTEXT = "dialogContext";
	public static String KEY_DIALOG_SOUND_ID = "soundID";
	public static String KEY_DIALOG_SEND_DATA = "sendData";

	public static String KEY_TASK_TYPE = "taskType";
	public static String KEY_TASK_ONRESUME = "taskOnResume";
	public static String KEY_TASK_PLAYAFTER = "taskPlayAfter";
	public static String KEY_TASK_POSITION = "taskPosition";
	public static String KEY_TASK_EFFECTAFTER = "taskEffectAfter";
	public static String KEY_TASK_URI = "taskURI";

	/**
	 * Values stored under KEY_TASK_TYPE; the star listener sends TYPE_SET_STAR when the sound is
	 * not starred and TYPE_GET_STAR when it is.
	 */
	public static final int TYPE_GET_SOUND = 1;
	public static final int TYPE_SET_STAR = 2;
	public static final int TYPE_GET_STAR = 3;

	public TextView catTitle = null;
	public TextView likeNumber = null;

	public TextView mstatus = null;
	public TextView detail = null;

	public RelativeLayout item = null;
	public ImageView play = null;
	public ImageView star = null;
	public ImageView more = null;
	public ImageView effect = null;

	Context mContext;
	/**
	 * Title colour palette; when it is null or empty, populateFrom takes its colours from
	 * CommonTasks.getRandomColor instead.
	 */
	ArrayList<String> mColors;
	/**
	 * Caches the colour first picked for each sound name, so rebinding the same sound in this
	 * holder keeps its colour instead of drawing a new one.
	 */
	HashMap<String, String> colorInfo;

	private MyMPManager mediaManager;
	/**
	 * Identifies the list this holder belongs to; it is compared with the player's which-one
	 * string to decide whether this row owns the current playback, and it is sent in broadcasts.
	 */
	String wo;

	private AdapterInteractCallBack adapterDialogCallBack;

	Typeface font;

	AdapterCallBack notify;

	/**
	 * Action of the local broadcast sent by broadCastNotify; receivers must register for exactly
	 * this string.
	 */
	final String ACTION_COLOR_RECEIVED = "com.aria.dubsmashd.action.COLORRECEIVED";

	/**
	 * Looks up each child view once, so populateFrom can rebind without searching the tree; an id
	 * missing from the row layout leaves its field null. Each holder also creates its own
	 * MyMPManager.
	 */
	public SoundDetailHolder(View v, Context context,
			ArrayList<String> mcolors, final String wo,
			AdapterInteractCallBack adapterDialogCallBack, AdapterCallBack notify) {

		this.catTitle = (TextView) v.findViewById(R.id.tvCategory);
		this.item = (RelativeLayout) v.findViewById(R.id.rlItem);

		this.play = (ImageView) v.findViewById(R.id.ivPlay);
		this.star = (ImageView) v.findViewById(R.id.ivStar);
		this.more = (ImageView) v.findViewById(R.id.ivMore);

		this.mstatus = (TextView) v.findViewById(R.id.tvStatus);
		this.detail = (TextView) v.findViewById(R.id.tvDetail);

		this.likeNumber = (TextView) v.findViewById(R.id.tvNumber);

		this.effect = (ImageView) v.findViewById(R.id.ivEffect);

		this.font = FontUtil.getFontDefault();

		this.mContext = context;
		this.adapterDialogCallBack = adapterDialogCallBack;

		this.mColors = mcolors;
		this.colorInfo = new HashMap<String, String>();

		this.mediaManager = new MyMPManager();

		this.notify = notify;

		this.wo = wo;

	}

	/**
	 * Rebinds every view and replaces every listener each time the row is reused, so the listeners
	 * always capture the current inf, position and maps. sInfo maps a sound name to an id, urlInfo
	 * maps a name to a local file path, and starInfo marks starred names with "true".
	 */
	public void populateFrom(final SoundInfo inf, final int position,
			final boolean iFlag, final HashMap<String, String> sInfo,
			final HashMap<String, String> urlInfo,
			HashMap<String, String> starInfo) {

		// Pause is shown only when the player is at this position and also belongs to this list;
		// position alone is not enough, because another list can be playing the same index.
		if (this.mediaManager.getPlayingPosition() == position) {
			if (this.mediaManager.getWhichOneString().equals(wo)) {
				play.setImageResource(R.drawable.pause_black);
				mstatus.setText("توقف");
			} else {
				play.setImageResource(R.drawable.play_black);
				mstatus.setText("پخش");
			}
		} else {
			play.setImageResource(R.drawable.play_black);
			mstatus.setText("پخش");
		}

		mstatus.setTypeface(font);

		// A sound counts as starred only when its entry is exactly "true"; a missing entry or any
		// other value shows the unselected star.
		if (starInfo.containsKey(inf.getName())
				&& starInfo.get(inf.getName()).equals("true")) {
			star.setImageResource(R.drawable.star_selected);
			likeNumber.setTextColor(mContext.getResources().getColor(
					R.color.green));
		} else {
			star.setImageResource(R.drawable.star_unselected);
			likeNumber.setTextColor(mContext.getResources().getColor(
					R.color.green));
		}

		more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean shouldGetFromInternet = shouldGetFromInternet(inf,
						iFlag, sInfo, urlInfo);

				Bundle b = new Bundle();

				b.putInt(KEY_WHICH_ONE, INDEX_MORE);
				b.putBoolean(KEY_SHOULD_GET_FROM_INTERNET,
						shouldGetFromInternet);

				// The local path is sent only when the file is usable; otherwise an empty URI
				// tells the receiver that the sound must be fetched first.
				if (!shouldGetFromInternet) {
					b.putString(KEY_TASK_URI, urlInfo.get(inf.getName()));
				} else {
					b.putString(KEY_TASK_URI, "");
				}

				adapterDialogCallBack.onAction(b, inf);

			}
		});

		// likes field has the form "<likes>-<uploader name>"
		String[] likes_uploadername = null;
		// Example: "5" has no dash and "5-0" or "5-null" have an empty-like second part, so all
		// three show the category, and in the "detail" list the last two also hide it; "5-name"
		// shows the upload prefix followed by "name". With extra dashes, only the second piece is
		// used.
		if (inf.getLikes().contains("-")) {
			likes_uploadername = inf.getLikes().split("-");
		}
		if (likes_uploadername == null || likes_uploadername.length <= 1) {
			detail.setText(inf.getCategory());
		} else {
			if (likes_uploadername[1] == null
					|| likes_uploadername[1].equals("0")
					|| likes_uploadername[1].equals("null")) {
				detail.setText(inf.getCategory());
				if (wo.equals("detail")) {
					detail.setVisibility(View.GONE);
				}
			} else {
				detail.setText("آپلود توسط " + likes_uploadername[1]);
				if (wo.equals("detail")) {
					detail.setVisibility(View.VISIBLE);
				}
			}
		}

		detail.setTypeface(font);

		star.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {

				// Toggle rule: a starred sound sends TYPE_GET_STAR and anything else sends
				// TYPE_SET_STAR; both carry the position so that the receiver can update this row.
				boolean setFlag = true;

				if (starInfo.containsKey(inf.getName())) {
					if (starInfo.get(inf.getName()).equals("true")) {
						setFlag = false;
					} else {
						setFlag = true;
					}
				} else {
					setFlag = true;
				}

				// The connection check runs before any Bundle is built, so a tap while offline
				// sends nothing and only shows a toast.
				if (!CommonTasks.isNetworkConnected()) {
					CommonTasks.ToastNoConnection();
					return;
				}

				if (setFlag) {

					Bundle b = new Bundle();

					b.putInt(KEY_WHICH_ONE, INDEX_SET_GET_STAR);
					b.putInt(KEY_TASK_TYPE, TYPE_SET_STAR);
					b.putInt(KEY_TASK_POSITION, position);

					adapterDialogCallBack.onAction(b, inf);

				} else {

					Bundle b = new Bundle();

					b.putInt(KEY_WHICH_ONE, INDEX_SET_GET_STAR);
					b.putInt(KEY_TASK_TYPE, TYPE_GET_STAR);
					b.putInt(KEY_TASK_POSITION, position);

					adapterDialogCallBack.onAction(b, inf);

				}

			}
		});

		// set title

		catTitle.setText(inf.getName());
		catTitle.setTypeface(font);

		// With a palette, colours come from getRandomColor over mColors; without one, from
		// CommonTasks. Color.parseColor throws on a malformed string, and that exception is
		// caught: the title keeps its previous colour, and a freshly drawn colour is not cached
		// because put runs after the parse.
		if (mColors != null && mColors.size() > 0) {
			// in one of featureds

			if (colorInfo.containsKey(inf.getName())) {

				try {
					String clr = colorInfo.get(inf.getName());

					catTitle.setTextColor(Color.parseColor(clr));
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {

				try {
					String clr = getRandomColor();

					catTitle.setTextColor(Color.parseColor(clr));

					colorInfo.put(inf.getName(), clr);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		} else {
			// not in featureds

			if (colorInfo.containsKey(inf.getName())) {

				try {
					String clr = colorInfo.get(inf.getName());

					catTitle.setTextColor(Color.parseColor(clr));
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				try {
					String clr = CommonTasks.getRandomColor();

					catTitle.setTextColor(Color.parseColor(clr));

					colorInfo.put(inf.getName(), clr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// With a usable local file, a row tap opens KitKatMain on Jelly Bean and later, or
		// GingerMain below it, passing the path as "sid" plus the id and name. Otherwise it asks
		// the callback for a download without a play-after flag. FLAG_ACTIVITY_NEW_TASK is
		// required whenever mContext is not an Activity.
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean shouldGetFromInternet;

				shouldGetFromInternet = shouldGetFromInternet(inf, iFlag, sInfo,
						urlInfo);

				if (!shouldGetFromInternet) {

					Intent i = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						i = new Intent(mContext, KitKatMain.class);
					} else {
						i = new Intent(mContext, GingerMain.class);
					}

					Bundle b = new Bundle();
					b.putString("sid", urlInfo.get(inf.getName()));
					b.putString("soundId", inf.getId());
					b.putString("soundName", inf.getName());

					i.putExtras(b);

					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(i);

				} else {
					// get sound and invoke

					if (CommonTasks.isNetworkConnected()) {

						Bundle b = new Bundle();

						b.putInt(KEY_WHICH_ONE, INDEX_GET_SOUND);
						b.putInt(KEY_TASK_TYPE, TYPE_GET_SOUND);
						b.putBoolean(KEY_TASK_ONRESUME, false);

						adapterDialogCallBack.onAction(b, inf);

					} else {
						CommonTasks.ToastNoConnection();
					}
				}

			}
		});

		play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// INDEX_PREPARE is sent on every tap, before any playback decision is made.
				Bundle b = new Bundle();
				b.putInt(KEY_WHICH_ONE, INDEX_PREPARE);
				adapterDialogCallBack.onAction(b, inf);

				// check if should stop any old media player

				boolean shouldGetFromInternet = shouldGetFromInternet(inf,
						iFlag, sInfo, urlInfo);

				// With a local file there are three cases. If this row is playing, it is stopped
				// when this list owns it, or restarted under this list when another list owns it.
				// If something else is playing, that is stopped and this file starts. If nothing
				// is playing, this file starts. The three callbacks given to start restore the
				// play icon, open KitKatMain or GingerMain with this sound, and switch to pause
				// and refresh; MyMPManager decides when each one fires.
				if (!shouldGetFromInternet) {

					if (mediaManager.isPlaying()
							&& mediaManager.getPlayingPosition() == position) {

						Log.e("whichOne,wo",
								mediaManager.getWhichOneString() + " * " + wo);

						// Same list and same position, so this tap means stop.
						if (mediaManager.getWhichOneString().equals(wo)) {
							play.setImageResource(R.drawable.play_black);
							mstatus.setText("پخش");

							mediaManager.stop();

						} else if (mediaManager.isPlaying()) {
							mediaManager.stop();

							shouldGetFromInternet = shouldGetFromInternet(inf,
									iFlag, sInfo, urlInfo);

							if (!shouldGetFromInternet) {

								mediaManager
										.start(mContext,
												Uri.parse(urlInfo.get(inf
														.getName())), position,
												wo,
												new AdapterCallBack() {

													@Override
													public void onAction() {
														play.setImageResource(R.drawable.play_black);
														mstatus.setText("پخش");
													}
												}, new AdapterCallBack() {
													@Override
													public void onAction() {
														Intent i = null;
														if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
															i = new Intent(
																	mContext,
																	KitKatMain.class);
														} else {
															i = new Intent(
																	mContext,
																	GingerMain.class);
														}

														Bundle b = new Bundle();
														b.putString(
																"sid",
																urlInfo.get(inf
																		.getName()));
														b.putString(
																"soundId",
																inf.getId());
														b.putString(
																"soundName",
																inf.getName());

														i.putExtras(b);

														i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														mContext.startActivity(i);
													}
												}, new AdapterCallBack() {

													@Override
													public void onAction() {
														play.setImageResource(R.drawable.pause_black);
														mstatus.setText("توقف");
														notify.onAction();

														broadCastNotify();
													}
												});
							}
						}

					} else if (mediaManager.isPlaying()) {
						// Read before stop, so the check in the start callback compares against
						// the list that owned the stopped playback.
						final String previousWo = mediaManager.getWhichOneString();
						mediaManager.stop();

						shouldGetFromInternet = shouldGetFromInternet(inf,
								iFlag, sInfo, urlInfo);

						if (!shouldGetFromInternet) {

							mediaManager
									.start(mContext,
											Uri.parse(urlInfo.get(inf.getName())),
											position, wo, new AdapterCallBack() {

												@Override
												public void onAction() {
													play.setImageResource(R.drawable.play_black);
													mstatus.setText("پخش");
												}
											}, new AdapterCallBack() {
												@Override
												public void onAction() {
													Intent i = null;
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
														i = new Intent(
																mContext,
																KitKatMain.class);
													} else {
														i = new Intent(
																mContext,
																GingerMain.class);
													}

													Bundle b = new Bundle();
													b.putString("sid",
															urlInfo.get(inf
																	.getName()));
													b.putString("soundId",
															inf.getId());
													b.putString(
															"soundName",
															inf.getName());

													i.putExtras(b);

													i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													mContext.startActivity(i);
												}
											}, new AdapterCallBack() {

												@Override
												public void onAction() {
													play.setImageResource(R.drawable.pause_black);
													mstatus.setText("توقف");
													notify.onAction();

													// Broadcasts only when the list that was playing differs
													// from this one, since this adapter is already
													// refreshed through notify.
													if (!previousWo
															.equals(wo)) {
														broadCastNotify();
													}
												}
											});

						}

					} else {
						// Nothing was playing, so no other list needs a broadcast; the start
						// callback only refreshes this adapter.
						shouldGetFromInternet = shouldGetFromInternet(inf,
								iFlag, sInfo, urlInfo);

						if (!shouldGetFromInternet) {

							mediaManager
									.start(mContext,
											Uri.parse(urlInfo.get(inf.getName())),
											position, wo, new AdapterCallBack() {

												@Override
												public void onAction() {
													play.setImageResource(R.drawable.play_black);
													mstatus.setText("پخش");
												}
											}, new AdapterCallBack() {
												@Override
												public void onAction() {

													Intent i = null;
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
														i = new Intent(
																mContext,
																KitKatMain.class);
													} else {
														i = new Intent(
																mContext,
																GingerMain.class);
													}

													Bundle b = new Bundle();
													b.putString("sid",
															urlInfo.get(inf
																	.getName()));
													b.putString("soundId",
															inf.getId());
													b.putString(
															"soundName",
															inf.getName());

													i.putExtras(b);

													i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													mContext.startActivity(i);
												}
											}, new AdapterCallBack() {

												@Override
												public void onAction() {
													play.setImageResource(R.drawable.pause_black);
													mstatus.setText("توقف");
													notify.onAction();
												}
											});

						}
					}

					// Refreshes this adapter once after the stop or start decision, in each of the
					// three local-file cases.
					notify.onAction();

				} else {
					// No usable file: any current playback is stopped first. When online, a
					// download is requested with KEY_TASK_PLAYAFTER and the position, so the
					// receiver can play the sound once it is fetched; when offline, the stop still
					// happens and a toast is shown.
					if (mediaManager.isPlaying()) {

						mediaManager.stop();
						notify.onAction();

						if (!mediaManager.getWhichOneString().equals(wo)) {
							broadCastNotify();
						}

						// get sound and invoke
						if (CommonTasks.isNetworkConnected()) {

							// Assigns a fresh Bundle to b instead of reusing the INDEX_PREPARE
							// one, so the Bundle already handed to the callback is left unchanged.
							b = new Bundle();

							b.putInt(KEY_WHICH_ONE, INDEX_GET_SOUND);
							b.putInt(KEY_TASK_TYPE, TYPE_GET_SOUND);
							b.putBoolean(KEY_TASK_ONRESUME, false);
							b.putBoolean(KEY_TASK_PLAYAFTER, true);
							b.putInt(KEY_TASK_POSITION, position);

							adapterDialogCallBack.onAction(b, inf);

						} else {
							CommonTasks.ToastNoConnection();
						}

					} else {
						// get sound and invoke
						if (CommonTasks.isNetworkConnected()) {

							b = new Bundle();

							b.putInt(KEY_WHICH_ONE, INDEX_GET_SOUND);
							b.putInt(KEY_TASK_TYPE, TYPE_GET_SOUND);
							b.putBoolean(KEY_TASK_ONRESUME, false);
							b.putBoolean(KEY_TASK_PLAYAFTER, true);
							b.putInt(KEY_TASK_POSITION, position);

							adapterDialogCallBack.onAction(b, inf);

						} else {
							CommonTasks.ToastNoConnection();
						}

					}
				}
			}
		});

		// The effect button is made visible here only when CommonTasks.isAboveJellyBean is true;
		// otherwise its layout visibility is kept, though its listener is set either way.
		if (CommonTasks.isAboveJellyBean()) {
			effect.setVisibility(View.VISIBLE);
		}

		effect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean shouldGetFromInternet = shouldGetFromInternet(inf,
						iFlag, sInfo, urlInfo);

				// With a local file this sends INDEX_EFFECT with the path. Otherwise it follows
				// the same stop-then-download path as play, but marks KEY_TASK_EFFECTAFTER instead
				// of play-after and sends no position.
				if (!shouldGetFromInternet) {

					Bundle b = new Bundle();
					b.putInt(KEY_WHICH_ONE, INDEX_EFFECT);
					b.putString(KEY_TASK_URI, urlInfo.get(inf.getName()));

					adapterDialogCallBack.onAction(b, inf);

				} else {
					if (mediaManager.isPlaying()) {

						mediaManager.stop();
						notify.onAction();

						if (!mediaManager.getWhichOneString().equals(wo)) {
							broadCastNotify();
						}

						// get sound and invoke
						if (CommonTasks.isNetworkConnected()) {

							Bundle b = new Bundle();

							b.putInt(KEY_WHICH_ONE, INDEX_GET_SOUND);
							b.putInt(KEY_TASK_TYPE, TYPE_GET_SOUND);
							b.putBoolean(KEY_TASK_ONRESUME, false);
							b.putBoolean(KEY_TASK_EFFECTAFTER, true);

							adapterDialogCallBack.onAction(b, inf);

						} else {
							CommonTasks.ToastNoConnection();
						}

					} else {
						// get sound and invoke
						if (CommonTasks.isNetworkConnected()) {

							Bundle b = new Bundle();

							b.putInt(KEY_WHICH_ONE, INDEX_GET_SOUND);
							b.putInt(KEY_TASK_TYPE, TYPE_GET_SOUND);
							b.putBoolean(KEY_TASK_ONRESUME, false);
							b.putBoolean(KEY_TASK_EFFECTAFTER, true);

							adapterDialogCallBack.onAction(b, inf);

						} else {
							CommonTasks.ToastNoConnection();
						}

					}
				}
			}
		});
	}

	/**
	 * Picks an entry of mColors at random. Example: nextInt()
	 * gives -7 and the list has 3 entries, so 7 % 3 = 1 picks the second color. An empty list
	 * gives "#1a1a1a".
	 */
	public String getRandomColor() {
		String result;
		Random rand = new Random();

		if (this.mColors.size() != 0) {
			int a = rand.nextInt();
			if (a < 0) {
				a = -1 * a;
			}
			int colorId = a % this.mColors.size();

			if (MainActivity.debug) {
				Log.e("color", this.mColors.get(colorId));
			}

			result = this.mColors.get(colorId);

		} else {
			if (MainActivity.debug) {
				Log.e("color", "#1a1a1a");
			}
			result = "#1a1a1a";
		}

		return result;
	}

	/**
	 * Returns false only when urlInfo holds a non-empty path for the name that passes exists; when
	 * iFlag is true and sInfo contains the name, the stored id must also equal inf.getId().
	 * Example: sInfo maps the name to "42" and the sound's id is "43", so the result is true even
	 * with a good file. With iFlag false, sInfo is ignored.
	 */
	public boolean shouldGetFromInternet(SoundInfo inf, boolean iFlag,
			HashMap<String, String> sInfo, HashMap<String, String> urlInfo) {

		boolean shouldGetFromInternet = true;

		if (iFlag) {

			if (sInfo.containsKey(inf.getName())) {
				if (sInfo.get(inf.getName()).equals(inf.getId())) {

					if ((urlInfo.get(inf.getName()) != null)
							&& (urlInfo.get(inf.getName()).length() > 0)) {

						if (exists(urlInfo.get(inf.getName()))) {
							shouldGetFromInternet = false;
						} else {
							shouldGetFromInternet = true;
						}
					} else {
						shouldGetFromInternet = true;
					}

				} else {
					shouldGetFromInternet = true;
				}
			} else {

				if ((urlInfo.get(inf.getName()) != null)
						&& (urlInfo.get(inf.getName()).length() > 0)) {

					if (exists(urlInfo.get(inf.getName()))) {
						shouldGetFromInternet = false;
					} else {
						shouldGetFromInternet = true;
					}
				} else {
					shouldGetFromInternet = true;
				}

			}

		} else {
			if ((urlInfo.get(inf.getName()) != null)
					&& (urlInfo.get(inf.getName()).length() > 0)) {

				if (exists(urlInfo.get(inf.getName()))) {
					shouldGetFromInternet = false;
				} else {
					shouldGetFromInternet = true;
				}
			} else {
				shouldGetFromInternet = true;
			}
		}

		return shouldGetFromInternet;
	}

	/**
	 * A file counts only when it is present and larger than 10000 bytes, so a file of exactly
	 * 10000 bytes, or a missing one (File.length() gives 0), is treated as absent.
	 */
	public boolean exists(String filePath) {
		File source = new File(filePath);

		int size = Integer.parseInt(String.valueOf(source.length()));

		boolean exist = source.exists() && (size > 10000);

		return exist;
	}

	/**
	 * Sent through LocalBroadcastManager, so it is delivered only within this process; the extras
	 * carry this holder's wo so that receivers for other lists can tell which list triggered the
	 * refresh.
	 */
	public void broadCastNotify() {

		Intent i = new Intent(ACTION_COLOR_RECEIVED);

		Bundle b = new Bundle();

		b.putString("notify", "notify");
		b.putString("wo", wo);
		i.putExtras(b);

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);

	}
}
