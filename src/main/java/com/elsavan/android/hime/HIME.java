/*
 * Implements the input method service. It builds one reusable keyboard view, routes soft-key,
 * long-press, popup and hardware key events to a single ImsComposer, and reports touch and content
 * insets so that only the keyboard area takes touches. The constructor stores the live service in
 * the static msInstance, which lets static helpers such as isInputAvail, getComposer and the
 * user-dictionary functions reach the composer; when no service exists they fall back to
 * preference-based paths. Every onStartInput refreshes subscription state through BillingProcessor
 * and re-derives trial mode from encrypted shared preferences. That step may start device
 * registration or auto-login, and their results come back through mHandler. The field id and
 * package recorded across onStartInput and onStartInputView let a restart on the same field skip
 * full re-initialisation.
 */
package com.elsavan.android.hime;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.method.MetaKeyKeyListener;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatDelegate;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.elsavan.android.composer.ImsComposer;
import com.elsavan.android.composer.ImsInput;
import com.elsavan.android.composer.ImsInputHangul;
import com.elsavan.android.composer.ImsSoftKeyboard;
import com.elsavan.android.composer.ImsSoftKeyboardView;
import com.elsavan.android.composer.ImsSuggestStripVertical;
import com.elsavan.android.composer.PopupViewContainer;
import com.elsavan.android.composer.PopupViewSpell;
import com.elsavan.android.composer.PopupViewWord;
import com.elsavan.android.skbs.Keyboard;
import com.elsavan.android.skbs.SkbContainer;
import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.Int;
import com.elsavan.android.utils.ViewLayoutUtils;
import com.elsavan.android.utils.ViewOutlineProviderCompatUtils;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Besides key actions from ImsSoftKeyboardView, it also listens for shared-preference and billing
 * events, but those callbacks further down have empty bodies.
 */
public class HIME extends InputMethodService
implements ImsSoftKeyboardView.OnKeyboardActionListener,
		SharedPreferences.OnSharedPreferenceChangeListener, BillingProcessor.IBillingHandler{

	//-------------------------------------------------------------------------------
//	Public factory data section
	public static class Factory {
		/**
		 * Index 0 holds an empty string, so the labels are read one-based: index 1 is "1", index 9
		 * is "9", index 10 is "F1" and index 21 is "F12".
		 */
		static public final String[] HARDWARE_KEYBOARD_WORD_Indexs = { "",
				"1", "2", "3", "4", "5", "6", "7", "8", "9", "F1", "F2",
				"F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11",
				"F12" };

		/**
		 * Uses the same one-based layout as the word table: index 0 is empty and indexes 1 to 6
		 * hold "^1" to "^6".
		 */
		static public final String[] HARDWARE_KEYBOARD_EMOJI_Indexs = { "", "^1",
				"^2", "^3", "^4", "^5", "^6"};

		/**
		 * Four dictionary file names; mPCDictGUID just below also holds four entries in the same
		 * position order.
		 */
		public static final String[] mPCDictName = { "zh_cn_jg_hangul.dic",
				"zh_cn_jg_hunmin.dic", "zh_cn_jg_merged.dic",
				"zh_cn_jg_pinyin.dic" };

		public static final String[] mPCDictGUID = { "DCD2F0744376495DA2F79AA3CB1AE7BF",
				"270CDFA530404CAC8B9CA934658043C1", "60F002BE0A1249A4B615AD1817CA7F24",
				"6D322D31344049519C83AD99E10978FA" };

		/**
		 * Five mobile dictionary names, while mMobileDictGUID below holds four entries, so a loop
		 * over both arrays must bound itself by the shorter one.
		 */
		public static final String[] mMobileDictName = { "zh_cn_jg_hangul-m.dic",
				"zh_cn_jg_hunmin-m.dic", "zh_cn_jg_merged-m.dic", "zh_cn_jg_pinyin-m.dic", "ko_kr_jg_hangul.dic" }; //hunmin mobile

		public static final String[] mMobileDictGUID = { "6FDBE3F6E7554AE5B8224574C1BA5765",
				"A8CAD208A9E646D1A5D21D86B3E72463", "CEC14E00EE9D46029D215E5EE887E449",
				"78EEEFBADFDE4143B1EA447EEAE08213"}; //hunmin mobile

		/**
		 * Has five entries, the same count as mMobileDictName.
		 */
		public static final int[] mDictVer = { 5, 5, 5, 4, 2}; // hunmin mobile

		/**
		 * Several of the mFs defaults that follow are numeric values kept as Strings ("1", "2",
		 * "0"), so any reader that needs an int has to parse them; the others are plain ints or
		 * booleans.
		 */
		public static final String mFsKeyboardLayout_eng = "1";
		public static final String mFsKeyboardLayout_han = "1";
		public static final String mFsKeyboardLayout_sym = "1";
		public static final int mFsHardWareKeypad = 0;
		public static final String mFsChnSimpTrad = "0";
		public static final String mFsKeyboardHeight = "2";
		public static final String mFsKeyboardTheme = "0";
		public static final int mFsVibStrength = 60;
		public static final int mFsWordCompletion = 2; // select Word Completion

		public static final boolean mFsAutoPunc = false;
		public static final boolean mFsSpellCorrection = false;
		public static final boolean mFsAutoCap = true;
		public static final boolean mFsAutoWord = true;
		public static final boolean mFsUseCapsLock = false;

		public static final boolean mFsCorrection = true;
		public static final boolean mFsShowPopupOn = true;
		public static final String mFsHwrTransparency = "1";
		public static final String mFsHwrPenColor = "1";
		public static final String mFsHwrPenWidth = "2";
		public static final String mFsHwrDelayTime = "2";
		public static final String mFsSelectInputLanguage = "0";
		public static final boolean mFsVoiceInput = false;

		public static final String mFsCandidateSymbols = "!100 ?100 ~100 ^100 (100 )100 +10 -10 *10 /10 =5 #5 $5 %5 &5 _1";
		public static final String mFsCandidateSymbolsChinese = "\uff01100 \uff1f100 ~100 ^100 \uff08100 \uff09100 +10 -10 *10 /10 =5 #5 \uffe55 %5 &5 \u20141";

		public static final boolean mFsSoundOn = true;
		public static final boolean mFsVibrateOn = false;
		public static final boolean mFsShowSuggestion = true;
		public static final boolean mFsAutoJosa = true;
		public static final boolean mFsAutoSpace = true;
		public static final boolean mFsFontMMS = false;
		public static final boolean mFsSwapping = true;
		// Allow "ㄱ, ㄴ, ㄷ, ..." and "ㅏ, ㅑ, ㅓ, ..." input in VK Mode.
		public static final boolean mFsAllowAllJamo = false;
		public static final int mFsEmojiWhat = 0;
		public static final int mFsEmojiSkinColorIndex = 0;
		public static final String mFsSelectDict = "6FDBE3F6E7554AE5B8224574C1BA5765";
		public static final boolean mFsAutoContact = true;
		public static final boolean mFsKeypadCHeonJiIn = true;
		public static final int mFsLastLang = 1;
		public static final String mFsHanjaConvFormat = "2";
		public static final boolean mShowExtHanja = false;
		public static final int mHangulSpellOfPinyinDef = 2;
		public static final boolean mFsAllowNullTypeField = true;
		public static final boolean mFsActionSendAsEnter = true;
		public static final int mFsSyncTime = 0;
		/**
		 * Both values are computed once, when Factory is first loaded, so they hold the clock
		 * reading from that moment and not from each read.
		 */
		public static final long mFsSyncTimeAtTime = System.currentTimeMillis();
		public static final long mFsSyncTimePeriod = System.currentTimeMillis();
		public static final String mFsKoreanInputMethod = "2";
		public static final int mFsLatestSyncTime = 0;

		public static final String IME_AUTHOR1 = "Jungle System";
		public static final String IME_AUTHOR2 = "";

		public static final boolean USE_SECRET_CAPSULE = true;

		public static final boolean USE_PLAY_STORE = true;

		public static final boolean LICENSE_EXPIRE_TEST = false;

		public static final String EXPIRE_DATE = "2019/3/31 23:59:59";
		public static final String EXPIRE_DATE_SIMPLE = "2019-03-31";

		/**
		 * dayOrg stores the day of the last update notice or check. onCreate seeds it, and
		 * showUpdateNotification and doUpdateCheck compare its yyyyMMdd form with today's to
		 * re-arm their once-a-day flags.
		 */
		public static Date dayToday;
		public static Date dayOrg;
		/**
		 * Both flags are static, so they are shared by every service instance in the process and
		 * survive recreation of the service for as long as the process lives.
		 */
		public static boolean gAlreadyUpdateNoti = false; // 날짜 변경 나올때까지 Updat Noti 안나오게 하기
		public static boolean gAlreadyUpdateCheck = false; // 날짜 변경 나올때까지 dictUpdate 하루 한번!

		static void Init(Context context) {
		}

		/**
		 * The private constructor blocks instantiation; Factory only carries static defaults and
		 * feature switches.
		 */
		private Factory(){};
		/**
		 * Each feature switch returns a fixed literal, so a feature is turned on or off here only
		 * by changing the returned value.
		 */
		public static boolean isSupportCheonJiin() {return true;}
		public static boolean isSupportCheonJiinSky() {return false;}
		public static boolean isSupportHandwriting() {return false;}
		public static boolean isThunderBuild() { return false; }
		public static boolean isSupportFillDefCandidate() {return true;}
		public static boolean useSystemFont() { return true; }
		public static boolean isSupportSubString() { return true; } 	// Substring 지원 설정
		public static boolean isSupportLongPressPlus() { return true; }
	}

	//Public class and interface
//-------------------------------------------------------------------------------
	static final class HideSoftInputReceiver extends BroadcastReceiver {
		private final InputMethodService mIms;

		public HideSoftInputReceiver(InputMethodService ims) {
			mIms = ims;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only ACTION_HIDE_SOFT_INPUT hides the keyboard, through requestHideSelf(0). onCreate
			// registers this receiver with PERMISSION_HIDE_SOFT_INPUT, so only senders that hold
			// that permission reach this point, and any other action is just logged.
			if (ACTION_HIDE_SOFT_INPUT.equals(intent.getAction())) {
				mIms.requestHideSelf(0);
			} else {
				Glog.e("Unexpected intent " + intent);
			}
		}
	}

	//-------------------------------------------------------------------------------
// Private class and interface
	private class PopupTimer extends Handler implements Runnable {
		/**
		 * A reused output buffer for getLocationInWindow: index 0 gets the suggestion strip
		 * container's x and index 1 its y, both in window coordinates.
		 */
		private int[] mParentLocation = new int[2];

		/**
		 * Sizes the popup to its measured content before scheduling run 500 ms later, and run then
		 * uses that height to place it. Earlier pending runs are not removed here, so repeated
		 * calls can queue several runs; cancelShowing drops all of them.
		 */
		void postShowFloatingWindow() {
			if (mFloatingWindow == null) return;

			Glog.d("HIME.PopupTimer.postShowFloatingWindow:");
			mFloatingContainer.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mFloatingWindow.setWidth(mFloatingContainer.getMeasuredWidth());
			mFloatingWindow.setHeight(mFloatingContainer.getMeasuredHeight());
			postDelayed(this, 500);
		}

		/**
		 * Dismisses a visible popup and removes every pending run, so a delayed show cannot reopen
		 * it after the composing view was hidden. It calls mFloatingWindow without a null check,
		 * so it may only be called after onCreateCandidatesView has built the window.
		 */
		void cancelShowing() {
			Glog.d("HIME.PopupTimer.cancelShowing: x=" + mParentLocation[0] + ", y=" +mParentLocation[1]);
			if (mFloatingWindow.isShowing())
				mFloatingWindow.dismiss();
			removeCallbacks(this);
		}

		@Override
		public void run() {
			Glog.d("HIME.PopupTimer.run: x=" + mParentLocation[0] + ", y=" + mParentLocation[1]);

			// The location is read fresh on every run so the popup follows the strip if it moved.
			// Its bottom edge is placed on the strip's top edge: y = stripY - popupHeight, so a
			// strip at y=1200 with a 90 px popup puts the popup's top at 1110.
			mAlphaWordListViewContainer.getLocationInWindow(mParentLocation);
			if (!mFloatingWindow.isShowing()) {
				// A view can belong to only one parent, so the container is detached from any
				// earlier parent before the popup window attaches it again.
				final ViewGroup group = (ViewGroup)mFloatingContainer.getParent();
				if (group != null)
					group.removeView(mFloatingContainer);

				Glog.d("### run: h=" + mFloatingWindow.getHeight());
				mFloatingWindow.showAtLocation(mAlphaWordListViewContainer, Gravity.NO_GRAVITY,
						mParentLocation[0], mParentLocation[1] - mFloatingWindow.getHeight());
			} else {
				Glog.d("### run: w=" + mFloatingWindow.getWidth() + ", h=" +
						mFloatingWindow.getHeight() + ", view w=" + mComposingView.getWidth());
				// When the popup is already showing, update only moves it to the new anchor
				// position and keeps its current width and height.
				mFloatingWindow.update(mParentLocation[0], mParentLocation[1] - mFloatingWindow.getHeight(),
						mFloatingWindow.getWidth(), mFloatingWindow.getHeight());
			}
		}
	}

	/**
	 * Decides whether the soft input view may appear for an editor. Only below API 21, for number
	 * or date/time fields in the PACKAGE_NAME_GMAIL package, does it look at the top running task
	 * and answer false when that task's top activity is CLASS_NAME_GMAIL. Every other case returns
	 * true.
	 */
	private static class RestrictedInput {
		private static final String PACKAGE_NAME_GMAIL = "com.google.android.gm";
		private static final String CLASS_NAME_GMAIL = "com.google.android.gm.LabelsSynchronizationSettings";

		static boolean isInputViewAvail(EditorInfo attribute) {
			if(Build.VERSION.SDK_INT < 21){
				// TYPE_MASK_CLASS keeps only the class bits of inputType, so variation and flag
				// bits do not change the comparison below.
				int inputClass = (attribute.inputType &
						android.text.InputType.TYPE_MASK_CLASS);
				if ((inputClass == android.text.InputType.TYPE_CLASS_NUMBER
						|| inputClass == android.text.InputType.TYPE_CLASS_DATETIME) &&
						msInstance != null){
					if(attribute.packageName.compareTo(PACKAGE_NAME_GMAIL) == 0){
						List<ActivityManager.RunningTaskInfo> runningTask;
						ActivityManager am = (ActivityManager)
								msInstance.getSystemService(Context.ACTIVITY_SERVICE);
						// Asks for at most one task, the one in front; the msInstance null check
						// above is needed because the system service is fetched through it.
						runningTask = am.getRunningTasks(1);
						for(int index = 0; index < runningTask.size(); index++)	{
							ActivityManager.RunningTaskInfo task = runningTask.get(index);
							if(task!=null && attribute.packageName.compareTo(task.topActivity.getPackageName())==0){
								if(CLASS_NAME_GMAIL.compareTo(task.topActivity.getClassName()) == 0){
									return false;
								}
							}
						}
					}
				}
			}
			return true;
		}
	}
	//-------------------------------------------------------------------------------
// Global data section
	//notification
	private static String gChannelId = "jungle_hunmin_noti_channel";
	private static String gChannelName = "Hummin IME Channel";
	private Notification.Builder mNoti;
	/**
	 * onCreate assigns nm before it calls createNotificationBuilder, because on API 26 and later
	 * that method uses nm to register the channel.
	 */
	private NotificationManager nm;

	/**
	 * Recomputed on every onStartInputView from the editor's IME_FLAG_NO_EXTRACT_UI bit; it starts
	 * each call as false.
	 */
	public boolean mNoExtractUI = false;

	/**
	 * The action and the permission use the same string. The receiver registered in onCreate
	 * requires this permission from whoever sends this action.
	 */
	static final String ACTION_HIDE_SOFT_INPUT = "com.elsavan.android.hime.HIDE_SOFT_INPUT";
	static final String PERMISSION_HIDE_SOFT_INPUT = "com.elsavan.android.hime.HIDE_SOFT_INPUT";

	/**
	 * Inflated once by onCreateInputView and reused after that. Later calls only refresh its
	 * theme, so state kept in the view survives across input sessions.
	 */
	public InputView mInputView;
	public View mExtractTextView;
	private PopupViewSpell mComposingView;

	private ImsComposer mComposer;

	public CompletionInfo[] mCompletions;

	/**
	 * Assigned in the constructor and cleared in onDestroy. Every static helper reads it, so each
	 * one has to handle null once the service is gone.
	 */
	private static HIME msInstance;

	/**
	 * Set when a configuration change reports a visible hardware keyboard. The next onKeyDown that
	 * takes the show-window branch clears it, so it acts once.
	 */
	private boolean mHardkeyboardHiddenNoAction;
	private HIMPreference mPreference;
	/**
	 * True from onStartInputView until onFinishInputView. It gates onDisplayCompletions and
	 * decides whether onDestroy sends the HIDE broadcast.
	 */
	private boolean mbShowKeyboard;
	private static boolean msUserDicMode;
	/**
	 * The package of the editor that last went through a full onStartInputView; it is compared
	 * with the next editor to spot a restart within the same app.
	 */
	private String mPackageName;

	public PopupViewWord mSuggestStrip;
	public PopupViewContainer mAlphaWordListViewContainer;
	public PopupViewWord mAlphaWordListView;


	//Private Data section
	private ImsSuggestStripVertical mSuggestStripVertical;
	/**
	 * The container and its popup window are built in onCreateCandidatesView and stay null until
	 * then; showComposing and setCandidatesViewShown check for that.
	 */
	private LinearLayout mFloatingContainer;
	private PopupWindow mFloatingWindow;
	/**
	 * Created as a field, so the no-argument Handler constructor binds it to the thread that
	 * builds the service, and its delayed runs execute on that thread.
	 */
	private PopupTimer mFloatingWindowTimer = new PopupTimer();
	private ViewOutlineProviderCompatUtils.InsetsUpdater mInsetsUpdater;
	private PrivateCommandBR mPrivateCommandBR;
	/**
	 * The view last handed to setInputView. onComputeInsets and
	 * updateSoftInputWindowLayoutParameters skip their view work while it is still null.
	 */
	private View mSettedInputView;

	/**
	 * These keys form the bundle format exchanged with editors through performPrivateCommand and
	 * onAppPrivateCommand; both sides have to use the same strings.
	 */
	private static final String msJIMEPrivateAction = "com.elsavan.android.hime.privateIMECommand.action";
	private static final String msJIMECommandKey = "JIMECommandKey";
	private static final String msJIMESubCommandKey = "JIMESubCommandKey";
	private static final String msJIMETextViewKey = "JIMETextViewKey";
	private static final String APP_PRIVATE_COMMAND = "TEXT.VIEW.PRIVATE.COMMAND";
	private static final String APP_PRIVATE_TOUCH_EVENT_ACTION = "TOUCH.EVENT.ACTION";

	private static final int INVALID_FIELD_ID = -1;
	/**
	 * Both ids start as INVALID_FIELD_ID. mCurFieldId goes back to invalid on finish and on
	 * configuration change, which forces full re-initialisation next time. mPreFieldId is never
	 * reset, so only a move to a different field resets the default language.
	 */
	private int mCurFieldId;
	private int mPreFieldId;

	/**
	 * Command codes go under msJIMECommandKey. Subcommand values are read only together with their
	 * command, which is why PRIVATE_SUBCMD_SHOW_IME_OPTION and PRIVATE_SUBCMD_LANGDIR_R2L can both
	 * be 1.
	 */
	private static final int PRIVATE_COMMAND_INVALID = 0;
	private static final int PRIVATE_COMMAND_INPUT_PICKER = 1;
	private static final int PRIVATE_COMMAND_GET_TEXT_VIEW = 2;
	private static final int PRIVATE_COMMAND_GET_META_STATE = 3;
	private static final int PRIVATE_COMMAND_SET_LANG_DIRECTION = 4;

	private static final int PRIVATE_SUBCMD_SHOW_IME_OPTION = 1;
	private static final int PRIVATE_SUBCMD_SHOW_KEYBOARD_LAYOUT = 2;
	private static final int PRIVATE_SUBCMD_LANGDIR_L2R = 0;
	private static final int PRIVATE_SUBCMD_LANGDIR_R2L = 1;
	private static final int PRIVATE_SUBCMD_SHOW_SYM_PICKER = 4;
	/**
	 * Recomputed on each full onStartInput from the dictionary support checks; while it is true,
	 * onKey drops every soft key before routing.
	 */
	private static boolean mIllegalUse;

	private BillingProcessor mBillingProcessor;
	/**
	 * Locale tags separated by spaces, and the string ends with a trailing space.
	 */
	public static final String DEFAULT_VOICE_INPUT_SUPPORTED_LOCALES = "ko en en_US en_GB en_AU en_CA en_IE en_IN en_NZ en_SG en_ZA ";

	private SharedPreferences loginPreferences;
	/**
	 * Holds the encrypted strings under deviceIdEx, expiryDateEx and expireDate. The one shared
	 * editor is committed synchronously after each batch of writes.
	 */
	private SharedPreferences trialPreferences;
	private SharedPreferences.Editor trialPreferencesEditor;

	private LoginHandler mLoginHandler;
	private DeviceRegHandler mDeviceRegHandler;

	private Context mDisplayContext;
	/**
	 * -1 means no display is known yet. On API 23 and later, onCreate and onInitializeInterface
	 * rebuild mDisplayContext only when the default display's id differs from this value.
	 */
	private int mCurDisplayId = -1;

	// Receives login and device registration results
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A missing RESULT key leaves gLogin as it was; any value other than "success" sets it
			// to false.
			String result = msg.getData().getString("RESULT");
			HIMEManager imeManager = HIMEManager.getInstance(HIME.this);
			if (result != null) {
				if (result.equals("success")) {
					imeManager.gLogin = true;
				} else {
					imeManager.gLogin = false;
				}
			}
			String trialUse = msg.getData().getString("TRIAL_USE");
			String expireDate = msg.getData().getString("EXPIRE_DATE");
			// A registration reply must carry both keys. The encrypted device id and the received
			// expiry are committed before doCheckTrialExpire runs, because that method reads them
			// back from trialPreferences; with both now present it compares them instead of
			// registering again.
			if (trialUse != null && expireDate != null) {
				trialPreferencesEditor.putString("deviceIdEx",
						imeManager.getEncryptedString(imeManager.getDeviceId(HIME.this)));
				trialPreferencesEditor.putString("expiryDateEx", expireDate);
				trialPreferencesEditor.commit();
				doCheckTrialExpire();
			}
		}
	};

	public HIME() {
		this.msInstance = this;
	}

	/**
	 * Both expiry notices post under id 4321, so a later one replaces the earlier one instead of
	 * stacking; tapping the notice opens HIMSettings. The shared builder mNoti is refilled with
	 * title, text and intent on every call.
	 */
	public void showTrialExpiredNotification(){
		CharSequence title = "";
		CharSequence msg = "";
		title = getResources().getString(R.string.tiral_expired_title);
		msg = getResources().getString(R.string.tiral_expired_msg);

		Notification notification = null;
		Intent notificationIntent = new Intent(this, HIMSettings.class);
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		mNoti.setContentTitle(title).setContentText(msg).setTicker("")
				.setSmallIcon(R.drawable.icon_hunmin).setContentIntent(intent);
		notification = mNoti.build();
		nm.notify(4321, notification);
	}

	/**
	 * Uses the same title, id and target as the trial notice and only changes the message text.
	 */
	public void showAppExpiredNotification(){
		CharSequence title = "";
		CharSequence msg = "";
		title = getResources().getString(R.string.tiral_expired_title);
		msg = getResources().getString(R.string.time_expired);
		Notification notification = null;
		Intent notificationIntent = new Intent(this, HIMSettings.class);
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		mNoti.setContentTitle(title).setContentText(msg).setTicker("")
				.setSmallIcon(R.drawable.icon_hunmin).setContentIntent(intent);
		notification = mNoti.build();
		nm.notify(4321, notification);
	}

	/**
	 * Posts at most once per calendar day. It compares dayOrg and now as yyyyMMdd strings, and a
	 * different day re-arms gAlreadyUpdateNoti. For example, if dayOrg still formats to yesterday,
	 * the flag clears and the notice posts; a second call on the same day returns early. Posting
	 * moves dayOrg to now, and tapping opens HIMSettingsUpdateDict under id 1234.
	 */
	public void showUpdateNotification(){
		Date today = Calendar.getInstance().getTime();
		SimpleDateFormat outFormat = new SimpleDateFormat("yyyyMMdd");
		String todayFormat = outFormat.format(today);
		String orgautoDay			= outFormat.format(Factory.dayOrg);
		if(orgautoDay.compareTo(todayFormat) != 0){
			Factory.gAlreadyUpdateNoti = false;
		}
		if(Factory.gAlreadyUpdateNoti)
			return;

		CharSequence title = "";
		CharSequence msg = "";
		title = getResources().getString(R.string.update_dict);
		msg = getResources().getString(R.string.update_noti_msg);
		Notification notification = null;
		Intent notificationIntent = new Intent(this, HIMSettingsUpdateDict.class);
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		mNoti.setContentTitle(title).setContentText(msg).setTicker("")
				.setSmallIcon(R.drawable.icon_hunmin).setContentIntent(intent);
		notification = mNoti.build();
		nm.notify(1234, notification);
		Factory.gAlreadyUpdateNoti = true;
		Factory.dayOrg = Calendar.getInstance().getTime();
	}
	/**
	 * Despite the name, returns the composer object itself and not a word.
	 */
	public ImsComposer getCurrentWord(){
		return mComposer;
	}

	/**
	 * On API 26 and later a builder must name an existing channel, so the channel is created first
	 * with low importance. Creating a channel id that already exists does not add a second one.
	 */
	protected Notification.Builder createNotificationBuilder() {
		Notification.Builder builder;

		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(gChannelId, gChannelName, NotificationManager.IMPORTANCE_LOW);

			nm.createNotificationChannel(channel);

			builder = new Notification.Builder(this, gChannelId);
		} else {
			builder = new Notification.Builder(this);
		}

		return builder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Glog.i("HIME.onCreate:");

		if(Build.VERSION.SDK_INT < 21)
			AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		// Seeds the day marker so the first update check this session counts as today;
		// doUpdateCheck still runs once because gAlreadyUpdateCheck starts false.
		Factory.dayOrg = Calendar.getInstance().getTime();

		// 알림 메시지 설정
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNoti = createNotificationBuilder();

		mBillingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
		mBillingProcessor.initialize();

		// Preferences and the saved login id are loaded before the composer is created, so that
		// HIMEManager already knows the login id when input starts.
		mPreference = HIMPreference.Create(this);
		loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
		trialPreferences = getSharedPreferences("trialPrefs", MODE_PRIVATE);
		trialPreferencesEditor = trialPreferences.edit();
		HIMEManager imeManager = HIMEManager.getInstance(this);
		String loginID = loginPreferences.getString("LoginID", "");
		imeManager.setLoginID(loginID);

		// On API 23 and later a context tied to the default display is kept and refreshed later in
		// onInitializeInterface; older levels use the service itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			WindowManager wm = getSystemService(WindowManager.class);
			mDisplayContext = createDisplayContext(wm.getDefaultDisplay());
			mCurDisplayId = wm.getDefaultDisplay().getDisplayId();
		} else {
			mDisplayContext = this;
		}
		// The composer has to exist before the vertical strip, which takes it as its suggestion
		// handler, and before any input callback reaches it.
		mComposer = ImsComposer.Create(this);

		//hangul_gui_list version
		imeManager.refreshGUIDList(this, ImsInputHangul.getHanInput());
		mSuggestStripVertical =  new ImsSuggestStripVertical(this);
		mSuggestStripVertical.setSuggestStripHandler(mComposer);
		mSuggestStripVertical.showBadge(false);

		// Starting both ids as invalid makes the first onStartInput take the full initialisation
		// path and reset the default language.
		mCurFieldId = INVALID_FIELD_ID;
		mPreFieldId = INVALID_FIELD_ID;

		// Registered only once per instance; onDestroy unregisters it under the same null check.
		if (mPrivateCommandBR == null) {
			IntentFilter itf = new IntentFilter("com.elsavan.android.db.sync");
			mPrivateCommandBR = new PrivateCommandBR();
			registerReceiver(mPrivateCommandBR, itf);
		}

//    	Register receiver for ACTION_HIDE_SOFT_INPUT
		IntentFilter hideSoftInputFilter = new IntentFilter();
		hideSoftInputFilter.addAction(ACTION_HIDE_SOFT_INPUT);
		// mHideSoftInputReceiver is declared further down, but as a field initialiser it is
		// already built when the constructor runs, so it is non-null here.
		registerReceiver(mHideSoftInputReceiver, hideSoftInputFilter, PERMISSION_HIDE_SOFT_INPUT, null);

		// Add Background Sync Timer
		imeManager.setSyncTimer(this);
	}

	@Override
	public boolean onShowInputRequested(int flags, boolean configChange) {
		Glog.i("HIME.onShowInputRequested: flag=" + flags + ", configChange=" + configChange);
		return super.onShowInputRequested(flags, configChange);
	}

	public void showWindow(boolean showInput) {
		Glog.i("HIME.showWindow: showInput="+showInput);
		super.showWindow(showInput);
	}

	public boolean isShowInputRequested() {
		boolean ret = super.isShowInputRequested();
		Glog.i("HIME.isShowInputRequested: requested=" + ret);
		return ret;
	}

	public boolean isInputViewShown() {
		boolean ret = super.isInputViewShown();
		Glog.i("HIME.isInputViewShown: shown=" + ret);
		return ret;
	}

	public void updateInputViewShown() {
		Glog.i("HIME.updateInputViewShown:");
		super.updateInputViewShown();
	}
	/**
	 * Derives trial mode from stored encrypted strings. If an expireDate is stored and decrypts to
	 * a date before a fixed floor, both expireDate and expiryDateEx are raised to that floor;
	 * szIds was read earlier, so the raised value applies from the next call. Without a stored
	 * device id or expiry, trial is switched off and registration starts. Otherwise trial is on
	 * only for a matching device id whose expiry is not yet past.
	 */
	private void doCheckTrialExpire(){
		HIMEManager imeManager = HIMEManager.getInstance(msInstance);

		String deviceszIds 		= trialPreferences.getString("deviceIdEx", "");
		String szIds 			= trialPreferences.getString("expiryDateEx", "");
		SimpleDateFormat df 	= new SimpleDateFormat("yyyyy-MM-dd");

		/* 유효기간이 결정되어 있을 경우, 유효기간이 2019.03.31 보다 앞서있으면 2019.03.31로 세팅 */
		String expDate = trialPreferences.getString("expireDate", "");
		// An empty string means nothing is stored. Parse failures are logged and leave the stored
		// values unchanged.
		if(expDate.length() > 0) {
			/* 기존에 있는 유효기간 가져오기 */
			expDate 		= imeManager.getDecryptedString(expDate);
			Date dateObj 	= null, maxObj = null;
			try {
				dateObj = df.parse(expDate);
				maxObj 	= df.parse("2019-03-31");
				if(dateObj.getTime() < maxObj.getTime()) {
					trialPreferencesEditor.putString("expireDate", 		imeManager.getEncryptedString("2019-03-31"));
					trialPreferencesEditor.putString("expiryDateEx", 	imeManager.getEncryptedString("2019-03-31"));
					trialPreferencesEditor.commit();
				}
			} catch (ParseException e) { e.printStackTrace(); }
		}

		String mDeviceID    = imeManager.getDeviceId(msInstance);
		Date dateObj = null;
		// If either stored string is missing, trial is turned off in both the manager and the
		// composer right away, so input never runs in trial mode while registration is pending;
		// the reply arrives in mHandler.
		if ((deviceszIds.length() == 0) || (szIds.length() == 0) ) {
			Glog.i("HIME.doCheckTrialExpire: Android ID=" + mDeviceID);
			imeManager.setTrialMode(false);
			mComposer.setTrialMode(false);
			mDeviceRegHandler = new DeviceRegHandler(imeManager.getEncryptedString(mDeviceID));
			mDeviceRegHandler.doDeviceReg(mHandler, this);
		} else {
			szIds 				= imeManager.getDecryptedString(szIds);
			deviceszIds         = imeManager.getDecryptedString(deviceszIds);

			// A decrypted id that is null or belongs to another device takes the else branch, and
			// trial stays off.
			if (deviceszIds != null && deviceszIds.equals(mDeviceID)) {
				SimpleDateFormat lastDf = new SimpleDateFormat("yyyyy-MM-dd");
				try {
					// A parse failure leaves dateObj null; if getExpireDate then returns null, the
					// branch at the bottom turns trial off and notifies.
					dateObj = lastDf.parse(szIds);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				{
					imeManager.setExpireDate(dateObj);
					Date date = imeManager.getExpireDate();
					if (date != null) {
						Date today = new Date();
						long expire = date.getTime();
						long now = today.getTime();
						Glog.d("HIME.doCheckTrialExpire: expire" + expire + ", now=" + now);
						// The trial ends only when now is strictly past the expiry millisecond;
						// subscribers lose trial mode but get no notice.
						if (now > expire){
							imeManager.setTrialMode(false);
							if (!imeManager.isSubscribed())
								showTrialExpiredNotification(); //트라이얼이니까 만료되었다고 알림만 한다
						}
						else {
							imeManager.setTrialMode(true);
						}
					} else {
						// With no known expiry date, trial is turned off and the notice is shown
						// without checking the subscription.
						imeManager.setTrialMode(false);
						showTrialExpiredNotification(); //트라이얼이니까 만료되었다고 알림만 한다
					}
				}
				// The composer mirrors whatever final trial state the manager holds after the
				// branches above.
				mComposer.setTrialMode(imeManager.isTrialMode());
			} else { //등록하지 않는 device이므로 트라이얼 모드로 진행해서는 안된다.
				imeManager.setTrialMode(false);
				mComposer.setTrialMode(false);
			}
		}
	}
	public boolean onUnbind(Intent intent) {

		// Hides the vertical strip when the last client unbinds, so it does not stay on screen
		// without a connection.
		if (mSuggestStripVertical != null) {
			if (mSuggestStripVertical.isShown()) {
				mSuggestStripVertical.hide();
			}
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Glog.i("HIME.onDestroy:");

		// Sends HIDE only while the keyboard is still marked as shown, to pair with the SHOW
		// broadcast from onStartInputView.
		if (mbShowKeyboard) {
			sendBroadcast(new Intent("android.softkeypad.intent.HIDE"));
		}
		if (mSuggestStripVertical != null) {
			if (mSuggestStripVertical.isShown()) {
				mSuggestStripVertical.hide();
			}
		}
		mSuggestStripVertical = null;

		// Composer timers are removed before ImsComposer.Destroy. The hide receiver is
		// unregistered unconditionally because onCreate always registers it.
		if (mComposer != null) mComposer.removeTimerCallbacks();
		unregisterReceiver(mHideSoftInputReceiver);
		if(mPrivateCommandBR!=null)
			unregisterReceiver(mPrivateCommandBR);
		if(mBillingProcessor!=null)
			mBillingProcessor.release();
		ImsComposer.Destroy(mComposer);
		HIMPreference.Destroy();
		mPreference = null;
		// Clearing the static instance makes isInputAvail, getComposer and the user-dictionary
		// helpers take their no-service paths.
		msInstance = null;
		super.onDestroy();
	}

	/**
	 * Built during construction, before onCreate, which is why onCreate can register it.
	 */
	final HideSoftInputReceiver mHideSoftInputReceiver = new HideSoftInputReceiver(this);

	public void onWritingLanguageChanged(SkbContainer skbCon, int languageId) {
		mComposer.setSkbContainer(skbCon, languageId);
	}

	public void onKeyboardLayoutChanged(int keyboardId) {
		mComposer.setSkbLayout(keyboardId);
	}

	public void onPreferenceChanged() {
		Glog.i("HIME.onPreferenceChanged:");
		mComposer.changePreference();
	}

	/**
	 * Invalidates mCurFieldId so the next start is treated as new. mInputView is detached before
	 * super runs because onCreateInputView hands back the same instance, and a view cannot be
	 * added to a new parent while it still has one.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		Glog.i("HIME.onConfigurationChanged:");
		mCurFieldId = INVALID_FIELD_ID;

		mPreference.configurationChanged(newConfig);
		mComposer.configurationChanged(newConfig);
		closeSettingsPopup();

		if (mInputView != null) {
			ViewParent parent = mInputView.getParent();
			if (parent != null && parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(mInputView);
			}
		}
		super.onConfigurationChanged(newConfig);
		// A visible hardware keyboard arms the one-time flag that onKeyDown reads to bring up the
		// window.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			mHardkeyboardHiddenNoAction = true;
		}
	}

	@Override
	public View onCreateInputView() {
		Glog.i("HIME.onCreateInputView:");

		if (mInputView == null) {
			mInputView = (InputView)getLayoutInflater().inflate(R.layout.input_view, null);
		} else {
			mInputView.refreshTheme(this);
		}
		mInputView.setOnKeyboardActionListener(this);

		return mInputView;
	}

	/**
	 * Logs the label with the boolean, then throws on false so that isInitializedInput stops at
	 * the first failed condition.
	 */
	private void isValid(boolean term, String comment) throws Exception{
		Glog.sis(comment + term);
		if (!term)
			throw new Exception();
	}

	/**
	 * All four conditions must hold; the first false one throws and skips the rest. mInputView
	 * must be non-null before this is called.
	 */
	private boolean isInitializedInput(EditorInfo attribute) {
		try {
			isValid(mInputView.isShown(), "### inputView.isShown=");
			isValid(isInputViewShown(), "### inputViewShown=");
			isValid(isInputViewAvail(attribute), "### inputView avail=");
			isValid(isInputAvail(), "### input avail=");
		} catch ( Exception e) {
			Glog.i("### THE Input not initialized");
			return false;
		}
		Glog.i("### THE Input initialized");
		return true;
	}

	public void onStartInput(EditorInfo attribute, boolean restarting) {
		Glog.i  ("HIME.onStartInput:");
		HIMEManager imeManager = HIMEManager.getInstance(this);
		boolean isSubscribe = true;
		// Owned purchases are reloaded on every input start, so subscription state follows
		// purchases and expirations made elsewhere.
		mBillingProcessor.loadOwnedPurchasesFromGoogle();
		if (mBillingProcessor.isSubscribed("hunmin_android_1year_license"))
		{
			isSubscribe = true;
		}else
		{
			isSubscribe = false;
		}

		if(isSubscribe)	Glog.d("### Subscribed !!");
		imeManager.setSubscribedState(isSubscribe);

		// Trial state is re-derived on every start, before the composer receives setSubscribed and
		// startInput below.
		doCheckTrialExpire();
		onCreateInputView();
		loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
		// Auto-login runs only when SaveLogin is set and the manager is not yet logged in. The
		// stored password is decrypted first, a failure is only logged, and the result arrives
		// later in mHandler.
		if(loginPreferences.getBoolean("SaveLogin",false) && !imeManager.isLoginState() ) {
			String loginID = loginPreferences.getString("LoginID", "");
			String passWd = loginPreferences.getString("Password", "");
			try {
				passWd = imeManager.getDecryptedString(passWd);
				mLoginHandler = new LoginHandler(loginID, passWd);
				mLoginHandler.doLogin(mHandler, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Skips re-initialisation only when the field id is valid, input is restarting, the field
		// is the current one, the package matches the last full start and the view is fully
		// initialised. Even then, composing is finished and suggestions are cleared first.
		if (attribute.fieldId != INVALID_FIELD_ID && restarting && mCurFieldId == attribute.fieldId) {
			Glog.i("### onStartInput: restart on same field");
			if (mComposer != null) {
				mComposer.finishComposing();
				mComposer.clearSuggestions();
			}
			if (mPackageName != null && attribute.packageName.compareTo(mPackageName) == 0) {
				if (isInitializedInput(attribute)) {
					Glog.i("onStartInput: no initializing...");
					return;
				}
			}
		}

		Glog.i("### onStartInput: package name="+attribute.packageName+", restarting="+restarting+", id="+attribute.fieldId);
		// The default language is reset only when moving to a different field. Returning to the
		// same field after a finish keeps the language, because mPreFieldId is never invalidated.
		if (mPreFieldId != attribute.fieldId) {
			if (mComposer != null) mComposer.setDefaultLang();	// 이전 Id와 다르면, Reset
		}
		mCurFieldId = attribute.fieldId;
		mPreFieldId = attribute.fieldId;
		mComposer.setSubscribed(isSubscribe);
		mComposer.startInput(mSuggestStrip, mSuggestStripVertical, attribute, restarting);

		// Use counts as legal when dictionary support is confirmed for either author constant;
		// otherwise onKey ignores every soft key.
		if (imeManager.isSupportDict(this, ImsInputHangul.getHanInput(), Factory.IME_AUTHOR1)){
			mIllegalUse = false;
		} else if (imeManager.isSupportDict(this, ImsInputHangul.getHanInput(), Factory.IME_AUTHOR2)){
			mIllegalUse = false;
		} else
			mIllegalUse = true;

		super.onStartInput(attribute, restarting);
	}

	public void onDisplayCompletions(CompletionInfo[] completions) {
		Glog.i("HIME.onDisplayCompletions: " + completions);
		// Acts only in fullscreen mode, with the keyboard shown and the composer in completion
		// mode. Null completions clear the word list and return. If there is no list view, the
		// method falls through with length zero and only updates candidate visibility.
		if (isFullscreenMode() &&
				mbShowKeyboard && mComposer != null) {
			Int extraCount = new Int();

			if(mComposer != null && mComposer.mCompletionOn) {

				if(mInputView == null) return;
				mCompletions = completions;
				if (completions == null) {
					if (mAlphaWordListView != null) {
						mAlphaWordListView.setSuggestions(null, false, extraCount.getVal());
						return;
					}
				}

				List<CharSequence> stringList = new ArrayList<CharSequence>();
				int length = completions != null ? completions.length: 0;
				// Null entries are skipped; an array holding only nulls leaves the previous
				// suggestions in place.
				for (int i = 0; i < length; i++) {
					CompletionInfo ci = completions[i];
					if (ci != null) stringList.add(ci.getText());
				}
				if (stringList.size()>0 && mAlphaWordListView != null) {
					mAlphaWordListView.setSuggestions(stringList, false, extraCount.getVal());
				}
				setCandidatesViewShown(mComposer.mCompletionOn);
			}
		}
	}

	/**
	 * Display.getSize reports the area apps can use, which excludes the navigation bar;
	 * getNavigationBarSize compares it with the real size.
	 */
	public static Point getAppUsableScreenSize(Context context) {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
		Glog.d("HIME.getAppUsableScreenSize: SDK>=17, x=" + size.x + ", y=" + size.y);
			return size;
		}

	/**
	 * API 17 and later use getRealSize; levels 14 to 16 call the hidden getRawWidth and
	 * getRawHeight by reflection, where any failure leaves that side at 0; older levels return (0,
	 * 0).
	 */
	public static Point getRealScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			display.getRealSize(size);
			Glog.d("HIME.getRealScreenSize: SDK>=17, x=" + size.x + ", y=" + size.y);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
			Glog.d("HIME.getRealScreenSize: SDK>=14, x=" + size.x + ", y=" + size.y);
		}
		return size;
	}

	/**
	 * Checks width first. With a real size of 1080x1920 and a usable size of 1080x1794, the widths
	 * match, so it returns (1080, 126) for a bottom bar. With a usable width of 1794 out of a real
	 * 1920, it returns (126, usable height) for a side bar. Equal sizes give (0, 0).
	 */
	public static Point getNavigationBarSize(Context context){
		Point appUsableSize = getAppUsableScreenSize(context);
		Point realScreenSize = getRealScreenSize(context);
		Point navigationSize = new Point();
		// navigation bar on the right
		if (appUsableSize.x < realScreenSize.x) {
			navigationSize.x = (realScreenSize.x - appUsableSize.x);
			navigationSize.y = appUsableSize.y;

			Glog.d("HIME.getNavigationBarSize: ");
			return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
		}

		// navigation bar at the bottom
		if (appUsableSize.y < realScreenSize.y) {
			navigationSize.x = appUsableSize.x;
			navigationSize.y = (realScreenSize.y - appUsableSize.y);

			return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
		}

		// navigation bar is not present
		return navigationSize;
	}
	/**
	 * Counts the strip height only while the container is shown; otherwise the result is 0.
	 */
	public int getSuggestionHeight(){
		int suggestionsHeight = 0;

		if(mAlphaWordListViewContainer!=null && mAlphaWordListViewContainer.isShown()){
			int	consumedVerticalSpace = mAlphaWordListViewContainer.getHeight();
			suggestionsHeight += consumedVerticalSpace;
		}
		Glog.d("HIME.getSuggestionHeight: suggestionsHeight=" + suggestionsHeight);
		return suggestionsHeight;
	}
	/**
	 * Gives the y offset within the set input view where the shown area begins: set view height
	 * minus keyboard view height minus any visible strip. For example, 2000 - 700 - 120 = 1180.
	 * Both mSettedInputView and mInputView must be non-null.
	 */
	public int getKeyboardVisibleTop(){
		Point navigationSize = getNavigationBarSize(msInstance);

		int	screenHeight = mSettedInputView.getHeight();
		int	inputHeight = mInputView.getInputView().getHeight();
		int	inputviewtop = screenHeight - inputHeight;
		Glog.d("HIME.getKeyboardVisibleTop: navigationBarSize.x="+ navigationSize.x+", navigationBarSize.y="+navigationSize.y);
		Glog.d("HIME.getKeyboardVisibleTop: screenHeight=" + screenHeight + ", inputHeight=" + inputHeight + ", inputViewtop=" + inputviewtop);

		inputviewtop -= getSuggestionHeight();

		Glog.d("HIME.getKeyboardVisibleTop: visibleTopY=" + inputviewtop);
		return inputviewtop;
	}

	public void onComputeInsets(Insets outInsets) {
		super.onComputeInsets(outInsets);

		if(mSettedInputView==null)	return;

		// Nothing is done until setInputView has stored a view. After that, the touchable region
		// runs from Keyboard.getStartX to the input view width, and from the visible top to the
		// bottom, so touches above it go to the app.
		int screenHeight = mSettedInputView.getHeight( );
		int visibleTopY = getKeyboardVisibleTop();

		if (mInputView.isShown()) {
			int left = Keyboard.getStartX();
			int right = mInputView.getWidth();
			int top = visibleTopY;
			int bottom = screenHeight;

			outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION;
			outInsets.touchableRegion.set(left, top, right, bottom);
			Glog.d("### onComputeInsets: left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
		}
		Glog.i("HIME.onComputeInsets: visibleTopY=" + visibleTopY);
		// The content and visible insets get the same value, so the app is resized to end exactly
		// where the strip or keyboard begins.
		outInsets.contentTopInsets = visibleTopY;
		outInsets.visibleTopInsets = visibleTopY;

		// The insets updater receives the same insets so that the view's outline follows them.
		if (mInsetsUpdater != null) {
			mInsetsUpdater.setInsets(outInsets);
		}
	}

	/*
	 * fullscreen을 제한하는 함수, 리소스의 bool flag로 관리한다.
	 */
	public boolean onEvaluateFullscreenMode() {
	   // Fullscreen is allowed only when both the framework and the resource flag agree and the
	   // editor does not set IME_FLAG_NO_EXTRACT_UI; a null EditorInfo counts as no such request.
	   Glog.i("HIME.onEvaluateFullscreenMode:");
	   boolean useFullscreen = getResources().getBoolean(R.bool.config_use_fullscreen_mode);
	   boolean isFullscreen = super.onEvaluateFullscreenMode();
	   if (isFullscreen && useFullscreen) {
		   EditorInfo attribute = getCurrentInputEditorInfo();
	       if (attribute != null &&
	               (attribute.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0) {
	           return false;
	       } else {
	           return true;
	       }
	   } else {
	       return false;
	   }
	 }


	@Override
	public void updateFullscreenMode() {
		// The layout is reapplied after the framework changes mode, because fullscreen switches
		// the input area between wrapping its content and filling the window.
		super.updateFullscreenMode();
		updateSoftInputWindowLayoutParameters();
	}

	public void onConfigureWindow(Window win, boolean isFullscreen,
			boolean isCandidatesOnly) {
		super.onConfigureWindow(win, isFullscreen, isCandidatesOnly);
	}

	private void updateSoftInputWindowLayoutParameters() {
    	Window window = getWindow().getWindow();
    	// Override layout parameters to expand {@link SoftInputWindow} to the entire screen.
    	ViewLayoutUtils.updateLayoutHeightOf(window, LayoutParams.MATCH_PARENT);
    	// This method may be called before {@link #setInputView(View)}.
    	if (mSettedInputView != null) {
        	// In fullscreen the extract view needs room above, so the input area wraps its
        	// content. Otherwise the area fills the window with bottom gravity, and
        	// onComputeInsets limits touches to the keyboard part.
        	final int layoutHeight = isFullscreenMode() ? LayoutParams.WRAP_CONTENT:LayoutParams.MATCH_PARENT ;
        	final View inputArea = window.findViewById(android.R.id.inputArea);
        	ViewLayoutUtils.updateLayoutHeightOf(inputArea, layoutHeight);
        	ViewLayoutUtils.updateLayoutGravityOf(inputArea, Gravity.BOTTOM);
        	ViewLayoutUtils.updateLayoutHeightOf(mSettedInputView, layoutHeight);
		}
    }

	/**
	 * Starts at most one dictUpdateCheck per calendar day. The flag is set right after start and
	 * not when the check finishes, so a failed check is not retried until the day changes.
	 */
	private void doUpdateCheck() {
		Date today = Calendar.getInstance().getTime();
		SimpleDateFormat outFormat = new SimpleDateFormat("yyyyMMdd");
		String todayFormat = outFormat.format(today);
		String orgautoDay = outFormat.format(Factory.dayOrg);
		if (orgautoDay.compareTo(todayFormat) != 0) {
			// A new day: one check, and at most one notification, until the next.
			Factory.gAlreadyUpdateCheck = false;
			Factory.gAlreadyUpdateNoti = false;
			Factory.dayOrg = today;
		}
		if(Factory.gAlreadyUpdateCheck)
			return;
		dictUpdateCheck updateCheck = new dictUpdateCheck();
		updateCheck.start();
		Factory.gAlreadyUpdateCheck = true;
	}
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		Glog.i("HIME.onStartInputView: sendBroadcast key=android.softkeypad.intent.SHOW");
		// SHOW is sent on every call, including restarts that skip initialisation;
		// onFinishInputView sends the matching HIDE.
		sendBroadcast(new Intent("android.softkeypad.intent.SHOW"));
		mNoExtractUI = false;
		if((attribute.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0){
			mNoExtractUI = true;
		}
		doUpdateCheck();

		mbShowKeyboard = true;
		mCompletions = null;

		// The same skip test as in onStartInput, except that mPackageName is compared directly
		// here, before it is updated below.
		if (attribute.fieldId != INVALID_FIELD_ID && restarting && mCurFieldId == attribute.fieldId &&
				attribute.packageName.compareTo(mPackageName) == 0 && isInitializedInput(attribute)) {

			Glog.i("onStartInputView: no initializing...");
			return;
		}

		mPackageName = attribute.packageName;
		mCurFieldId = attribute.fieldId;
		/**	hide any Settings view **/
		closeSettingsPopup();

		// When the view is not available, the composer starts with a null EditorInfo and the
		// window closes right away through handleClose.
		if (isInputViewAvail(attribute)) {
			mComposer.startInputView(mInputView.getInputView(), mSuggestStrip, mSuggestStripVertical, attribute, restarting);
		} else {
			mComposer.startInputView(mInputView.getInputView(), mSuggestStrip, mSuggestStripVertical, null, restarting);
			handleClose(false);
		}
		if (mComposingView != null) mComposingView.refreshTheme();

		// Fullscreen mode is re-evaluated for the new editor before the framework finishes
		// starting the view.
		updateFullscreenMode();
		super.onStartInputView(attribute, restarting);
	}

	public void onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd,
			int candidatesStart, int candidatesEnd) {
		Glog.i("HIME.onUpdateSelection:");
		// Selection changes reach the composer only while input is live; the framework is told in
		// every case.
		if (isInputAvail()) {

			mComposer.updateSelection(oldSelStart, oldSelEnd,
					newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		}
		super.onUpdateSelection(oldSelStart, oldSelEnd,
				newSelStart, newSelEnd, candidatesStart, candidatesEnd);
	}

	@Override
	public void onUpdateCursorAnchorInfo(CursorAnchorInfo cursorAnchorInfo) {
		super.onUpdateCursorAnchorInfo(cursorAnchorInfo);

		Glog.i("onUpdateCursorAnchorInfo: " + cursorAnchorInfo.toString());
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
		Glog.i("HIME.onFinishInputView: " + finishingInput);

		Glog.d("### sendBroadcast : android.softkeypad.intent.HIDE ");
		// Sent unconditionally, to pair with the SHOW broadcast from onStartInputView.
		sendBroadcast(new Intent("android.softkeypad.intent.HIDE"));

		if(isInputAvail()) mComposer.finishInputView(finishingInput);
		mInputView.closing();
		// Invalidating the field id makes the next onStartInputView run a full initialisation.
		mCurFieldId = INVALID_FIELD_ID;
		mbShowKeyboard = false;
		super.onFinishInputView(finishingInput);
	}

	@Override
	public void onFinishInput() {
		Glog.i("HIME.onFinishInput:");
		super.onFinishInput();
		if(isInputAvail()) mComposer.finishInput();
		mCurFieldId = INVALID_FIELD_ID;
	}

	@Override
	public void hideWindow() {
		Glog.i("HIME.hideWindow:");

		// Pending composer input is reset before the framework hides the window.
		if(mComposer != null) mComposer.resetInput();

		super.hideWindow();
	}

	public void onPress(Keyboard.Key key) {
		// mPreference gets the Keyboard.Key object, and the composer gets only its primary code.
		mPreference.keyPress(key);
		if (mComposer != null) {
			mComposer.pressKey(ImsSoftKeyboard.getPrimaryCode(key));
		}
	}

	public void onRelease(final Keyboard.Key key) {
		if (mComposer != null) {
			mComposer.releaseKey(ImsSoftKeyboard.getPrimaryCode(key));
		}
	}

	public void onText(CharSequence chars) {
		try {
			if (isInputAvail()) mComposer.onText(chars);
		} catch (Exception e) {
			Glog.e("onText error:" + e);
		}
	}

	public void onKey(int primaryCode, int[] keyCodes, int x, int y) {
		try {
			// With mIllegalUse set, every soft key is dropped. Otherwise the key is marked as
			// coming from the soft keyboard, then routed as a function key, an alias key or
			// another valid key; any other code is ignored. getMicToFNforChn may first replace the
			// code with 39, and setMicToFNforChn runs after routing even when there is no
			// connection.
			if(mIllegalUse) return;
			mComposer.onKeyFromHard(false);

			if (isInputAvail()) {
				if(mComposer.getMicToFNforChn(primaryCode)) primaryCode=39;
				if (ImsSoftKeyboard.isFunctionKey(primaryCode)) {
					mComposer.onSoftFunctionKey(primaryCode);
				} else if (ImsSoftKeyboard.isAliasKey(primaryCode)) {
					mComposer.onAliasKey(primaryCode);
				} else if (ImsSoftKeyboard.isValidInputKey(primaryCode)) {
					mComposer.onKey(primaryCode, keyCodes, x, y);
				}
			}
			mComposer.setMicToFNforChn();
		} catch (Exception e) {
			Glog.e("onKey error:" + e);
			e.printStackTrace();
		}
	}

	public static boolean isHardKeyboard(){
		ImsComposer composer = HIME.getComposer();
		if(composer == null) return false;
		return composer.isHardKeyboard();
	}

	/**
	 * Mode 5 or any Korean phone pad mode (6, 16, 17) counts as Korean without qwerty.
	 */
	public static boolean isKoreanNoQwerty(int keyboard){
		if( HIME.isKoreanPhonePad(keyboard) ) return true;
		return (keyboard == 5);
	}

	/**
	 * Adds modes 2 and 4, so the Korean modes are 2, 4, 5, 6, 16 and 17.
	 */
	public static boolean isKoreanMode(int keyboard){
		if( HIME.isKoreanNoQwerty(keyboard) ) return true;
		return (keyboard == 2 ||
				keyboard == 4);
	}

	/**
	 * Returns true when the long press is consumed. On a phone pad (the composer's phone pad, mode
	 * 10 or a Korean phone pad), digits, '#' and '*' are never consumed. FN opens the composer
	 * settings, VOICE launches HIMSettings, MODE_CHANGE opens the system picker, SKB_LANGUAGE
	 * switches to the next input method, and SPACE is consumed only in Hangul input.
	 */
	public boolean onKeyLong(int primaryCode, final int[] keyCodes, final int x, final int y) {
		int keyboard=mComposer.getCurrentMode();
		mComposer.onKeyFromHard(false);

		Glog.i("HIME.onKeyLong: code="+primaryCode);
		if( (mComposer.isPhonePad()
				|| keyboard == 10
				|| isKoreanPhonePad(keyboard)) &&
				(primaryCode >= '0' && primaryCode <= '9' ||
				primaryCode == '#' ||
				primaryCode == '*' ) ){
			return false;
		}
		// For an '@' key with alternates, the second code (index 1) is used; keyCodes must be
		// non-null.
		if(keyCodes.length>1 && primaryCode=='@') { primaryCode = keyCodes[1]; }
		if (primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_FN) {
			if (isInputAvail()) {
				mPreference.keyPress();
				mComposer.showSettings();
			}
			return true;
		}
		else if (primaryCode == ImsSoftKeyboard.IM_KEYCODE_VOICE) {
			if (isInputAvail()) {
				mPreference.keyPress();
				launchSettings();
			}
			return true;
		}
		else if (primaryCode == ImsSoftKeyboard.IM_KEYCODE_MODE_CHANGE
				|| primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_LANGUAGE) {
			if (isInputAvail()) {
				mPreference.keyPress();
				if(primaryCode == ImsSoftKeyboard.IM_KEYCODE_MODE_CHANGE)
					showInputMethodPicker(true);
				else
					showInputMethodPicker(false);
			}
			return true;
		}
		else if (primaryCode == ImsSoftKeyboard.IM_KEYCODE_SPACE) {
			if (getComposer().isHangulInput()) {
				if (isInputAvail()) {
					mPreference.keyPress();
					mComposer.onSoftSpaceLong();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Alias codes take the alias path, as in onKey; every other code goes to onPopKey with the
	 * touch coordinates.
	 */
	public void onPopKey(int primaryCode, int[] keyCodes, int x, int y) {
		try {
			if (isInputAvail()) {
				mComposer.onKeyFromHard(false);
				if (ImsSoftKeyboard.isAliasKey(primaryCode)) {
					mComposer.onAliasKey(primaryCode);
				} else {
					mComposer.onPopKey(primaryCode, x, y);
				}
			}
		} catch (Exception e) {
			Glog.e("onPopKey error:" + e);
		}
	}

	public void onPopText(CharSequence text) {
		// The current composition is finished first, so the chosen text is committed after it and
		// does not replace it.
		mComposer.finishComposing();
		mComposer.commitSuggestion(text.toString());
	}

	public void onMultiTapKey(int primaryCode, int[] keyCodes, int x, int y, int index) {
		try {
			if (isInputAvail()) {
				if (ImsSoftKeyboard.isFunctionKey(primaryCode)) {
					mComposer.onSoftFunctionKey(primaryCode);
				} else if (ImsSoftKeyboard.isAliasKey(primaryCode)) {
					mComposer.onAliasKey(primaryCode);
				} else if (ImsSoftKeyboard.isValidInputKey(primaryCode)) {
					mComposer.onMultiTapKey(primaryCode, keyCodes, x, y, index);
				}
			}
		} catch (Exception e) {
			Glog.e("onMultiTapKey error:" + e);
		}
	}

	public void onMultiTapReset(int primaryCode, int state) {
		try {
			if (isInputAvail()) {
				mComposer.onMultiTapReset(primaryCode);
			}
		} catch (Exception e) {
			Glog.e("onMultiTapReset error:" + e);
		}
	}

	public void swipeRight() {}

	public void swipeLeft() {}

	public void swipeUp() {
	}

	public void swipeDown() {
	}

	public void onSymbolText(CharSequence text) {
		try {
			if (isInputAvail()) mComposer.onSymbolText(text);
		} catch (Exception e) {
			Glog.e("onSymbolText failed:" + e);
		}
	}

	public View onCreateExtractTextView() {
		Glog.i("HIME.onCreateExtractTextView:");
		return mExtractTextView = super.onCreateExtractTextView();
	}

	@Override
	public void onUpdateExtractingVisibility(EditorInfo ei) {
		Glog.i("HIME.onUpdateExtractingVisibility:");
		super.onUpdateExtractingVisibility(ei);
	}

	@Override
	public void onUpdateExtractingViews(EditorInfo ei) {
		Glog.i("HIME.onUpdateExtractingViews:");
		super.onUpdateExtractingViews(ei);
	}

	//================ ComposingView Part ===================
	public View onCreateCandidatesView() {
		// Builds the floating composing popup but returns null, so the framework shows no
		// candidate area of its own. initCandidatesView needs mComposingView, so the inflation
		// comes first. A popup still showing from before is cancelled and dismissed before being
		// replaced.
		Glog.i("HIME.onCreateCandidatesView:");
		if (mComposer != null) {
			final LayoutInflater inflater = getLayoutInflater();
			mFloatingContainer = (LinearLayout)inflater.inflate(
				R.layout.composing_floating, null);
			mComposingView = (PopupViewSpell)mFloatingContainer.getChildAt(0);
			initCandidatesView(mComposer);

			if (mFloatingWindow != null && mFloatingWindow.isShowing()) {
				mFloatingWindowTimer.cancelShowing();
				mFloatingWindow.dismiss();
			}
			// The content passed to the constructor is replaced at once by setContentView.
			// INPUT_METHOD_NOT_NEEDED keeps the popup from interacting with the input method, and
			// disabled clipping lets the popup extend past the screen edges.
			mFloatingWindow = new PopupWindow(
					mAlphaWordListViewContainer, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mFloatingWindow.setBackgroundDrawable(null);
			mFloatingWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			mFloatingWindow.setContentView(mFloatingContainer);
			mFloatingWindow.setClippingEnabled(false);
		}
		return null;
	}

	@Override
	public void onStartCandidatesView(EditorInfo attribute, boolean restarting) {
		Glog.i("HIME.onStartCandidatesView:");
		super.onStartCandidatesView(attribute, restarting);
	}

	@Override
	public void onFinishCandidatesView(boolean finishingInput) {
		Glog.i("HIME.onFinishCandidatesView:");
		super.onFinishCandidatesView(finishingInput);
	}

	@Override
	public void setCandidatesViewShown(boolean shown) {
		Glog.i("HIME.setCandidatesViewShown:");
		// Hiding dismisses the popup and cancels pending shows; showing is left to showComposing.
		// Exceptions are caught so that super always runs.
		try {
			if (mFloatingWindow != null) {
				if (!shown){
					mFloatingWindowTimer.cancelShowing(); // force timer cancel
					mFloatingWindow.dismiss();
				}
			}
		} catch (Exception e) {
			Glog.e("Fail to show the PopupWindow.");
		}
		super.setCandidatesViewShown(shown);
	}

	@Override
	public boolean onEvaluateInputViewShown() {
		Glog.i("HIME.onEvaluateInputViewShown:");
		// The framework's answer is ignored, so the soft keyboard is shown even when a hardware
		// keyboard is attached.
		super.onEvaluateInputViewShown();
		return true;
	}

	@Override
	public void setInputView(View view) {
		Glog.i("HIME.setInputView:");
		super.setInputView(view);
		// The view is stored before the layout update below, which sizes mSettedInputView only
		// when it is non-null.
		mSettedInputView = view;

		mInsetsUpdater = ViewOutlineProviderCompatUtils.setInsetsOutlineProvider(view);
		updateSoftInputWindowLayoutParameters();
	}

	public boolean onKeyDown(int keyCode, KeyEvent key) {
		Glog.d("HIME.onKeyDown: keyCode="+keyCode+", evnet="+key+", numLock="+key.isNumLockOn());

		try {
			if (isInputAvail()) {
				// The back key is not counted as hardware typing; every other key marks input as
				// coming from a hardware keyboard.
				mComposer.onKeyFromHard( (keyCode==KeyEvent.KEYCODE_BACK)?false:true);

				// Brings up the window when the soft view is hidden and either a configuration
				// change armed mHardkeyboardHiddenNoAction or the key produces a character with no
				// meta state. Numpad digits bring it up whatever the view state.
				if((!isInputViewShown() && (mHardkeyboardHiddenNoAction || (key.getUnicodeChar(MetaKeyKeyListener.getMetaState(0L)) != 0))) ||
						(keyCode>=KeyEvent.KEYCODE_NUMPAD_0 && keyCode<=KeyEvent.KEYCODE_NUMPAD_9)){
					mHardkeyboardHiddenNoAction = false;
					if(mComposer.getInputType() != 0) { // This is important to avoid showWindow when field does not support ime.
						if (keyCode != KeyEvent.KEYCODE_BACK) {
							try {
								showWindow(true);
								setCandidatesViewShown(true);
							}catch(Exception e){
								Glog.e("HIME.onKeyDown: " + e);
							}
						}
					}
				}

				// While the input view stays hidden the key is not consumed, so the app receives
				// it.
				if(!isInputViewShown()) {
					return false;
				}
				// The meta state shows locks before this key acts, so a CAPS_LOCK or NUM_LOCK
				// press flips the reading to the state that follows. For example, with caps off, a
				// CAPS_LOCK press yields isCapsLock true.
				int meta 		= key.getMetaState();
				boolean isCapsLock = ((meta&KeyEvent.META_CAPS_LOCK_ON) !=0);
				boolean isNumLock  = ((meta&KeyEvent.META_NUM_LOCK_ON)  !=0);
				if(keyCode==KeyEvent.KEYCODE_CAPS_LOCK) isCapsLock = !isCapsLock;
				if(keyCode==KeyEvent.KEYCODE_NUM_LOCK) isNumLock = !isNumLock;
				mInputView.setHwMetaStatus(true,isCapsLock,isNumLock);
				// Only the composer's special keys are consumed; everything else falls through to
				// super, and setMicToFNforChn runs on both paths.
				if (mComposer.onKeyDown(keyCode,key)) {        // special keys only
					mComposer.setMicToFNforChn();
					return true;
				}
				mComposer.setMicToFNforChn();
			}
		} catch ( Exception e) {
			Glog.e("Hime.onKeyDown: " + e);
		}
		return super.onKeyDown(keyCode, key);
	}

	public boolean onKeyUp(int keyCode, KeyEvent key) {
		Glog.d("HIME.onKeyUp: keyCode=" + keyCode + ", evnet=" + key);
		try {
			// The composer gets the key-up first; unhandled keys and exceptions fall through to
			// the framework.
			if (isInputAvail() && mComposer.onKeyUp(keyCode, key)) return true;
		} catch (Exception e) {
			Glog.e("onKeyUp failed:" + e);
		}
		return super.onKeyUp(keyCode, key);
	}

	void onPrivateEditTextContextMenu() {
		try {
			if (mComposer != null) mComposer.onEditTextContextMenu();
		} catch (Exception e) {
			Glog.e("HIME.onPrivateEditTextContextMenu failed:" + e);
		}
	}

	@Override
	public void onAppPrivateCommand(String action, Bundle data) {

		Glog.i("HIME.onAppPrivateCommand:"+action);
		if (action == null) return;

		// Handles two action strings. msJIMEPrivateAction with a GET_TEXT_VIEW command and an
		// IBinder payload is routed by subcommand; APP_PRIVATE_COMMAND carries a touch action.
		if ((data != null) &&
			(action.compareTo(msJIMEPrivateAction) == 0)) {

			int cmd = data.getInt(msJIMECommandKey, PRIVATE_COMMAND_INVALID);
			int subcmd = data.getInt(msJIMESubCommandKey, 0);
			if (cmd == PRIVATE_COMMAND_GET_TEXT_VIEW) {
				Object obj = data.get(msJIMETextViewKey);
				if (obj != null  && obj instanceof IBinder) {
					if (subcmd == PRIVATE_SUBCMD_SHOW_KEYBOARD_LAYOUT) {
						showKeyboardLayoutPopup((IBinder)obj);
					} else if (subcmd == PRIVATE_SUBCMD_SHOW_SYM_PICKER) {
						showSymPicker((IBinder)obj);
					}
				}
			}
		} else if (action.compareTo(APP_PRIVATE_COMMAND)==0){
			// A missing key reads as -1; touch action 1 ends composition, but only during Chinese
			// input.
			int touchEvent = data.getInt(APP_PRIVATE_TOUCH_EVENT_ACTION,-1);
			if(touchEvent==1 && msInstance.mComposer!=null && msInstance.mComposer.isChnInput()){
				msInstance.mComposer.finishComposing();

			}
		}
	}

	private void sendIMEPrivateCommand(Bundle privateData) {
		EditorInfo info = getCurrentInputEditorInfo();

		// check information is still valid
		InputConnection ic = getCurrentInputConnection();

		// Dropped without notice when there is no connection or editor info, because the command
		// could not reach any editor.
		if (ic == null || info == null) return;
		else ic.performPrivateCommand(msJIMEPrivateAction, privateData);
	}

	/**
	 * Asks the editor for its text view under the given subcommand; the reply comes back through
	 * onAppPrivateCommand.
	 */
	private void sendIMEPrivateGetTextView(int sub_cmd) {
		Bundle data = new Bundle();
		data.putInt(msJIMECommandKey, PRIVATE_COMMAND_GET_TEXT_VIEW);
		data.putInt(msJIMESubCommandKey, sub_cmd);
		sendIMEPrivateCommand(data);
	}
	private void sendIMEPrivateShowInputPicker() {
		Bundle data = new Bundle();
		data.putInt(msJIMECommandKey, PRIVATE_COMMAND_INPUT_PICKER);
		data.putInt(msJIMESubCommandKey, 0);
		sendIMEPrivateCommand(data);
	}
	private void sendIMEPrivateSetLanguageDirection(boolean isRtoL) {
		Bundle data = new Bundle();
		data.putInt(msJIMECommandKey, PRIVATE_COMMAND_SET_LANG_DIRECTION);
		// Direction travels as a subcommand: L2R is 0 and R2L is 1.
		if (isRtoL) {
			data.putInt(msJIMESubCommandKey, PRIVATE_SUBCMD_LANGDIR_R2L);
		} else {
			data.putInt(msJIMESubCommandKey, PRIVATE_SUBCMD_LANGDIR_L2R);
		}
		sendIMEPrivateCommand(data);
	}

	public void setLanguageDirection(boolean isRtoL) {
		sendIMEPrivateSetLanguageDirection(isRtoL);
	}

	public void setComposing(List<CharSequence> suggestions, int aux, int[] counters){
		// Cleared before refilling so old suggestions do not remain. requestLayout is needed
		// because postShowFloatingWindow sizes the popup from the measured content.
		mComposingView.clear();
		mComposingView.setSuggestions(suggestions, false, aux);
		mComposingView.setExtrainfo(counters);
		mComposingView.requestLayout();
		mComposingView.invalidate();
	}

	public void showComposing(boolean show){
		// The strip container is the popup's anchor, so nothing is done before it exists. Showing
		// schedules the delayed popup; hiding cancels it and clears the composer's tone counter.
		if (mAlphaWordListViewContainer == null) {
			return;
		}
		if (mComposingView != null && mFloatingWindow != null)
		{
			try {
				if (show) {
					mComposingView.setVisibility(View.VISIBLE);
					mFloatingWindowTimer.postShowFloatingWindow();
				} else {
					mComposingView.setVisibility(View.INVISIBLE);
					mFloatingWindowTimer.cancelShowing();
					mComposer.clearToneCounter();
				}
				mFloatingContainer.requestLayout();
				mFloatingContainer.invalidate();
				mComposingView.invalidate();
			} catch (Exception e) {
				Glog.e("Fail to show the PopupWindow.");
			}
		}
	}

	public PopupViewSpell getComposingView(){
		return mComposingView;
	}

	/**
	 * Wires the strip only once, the first time the container is null. mComposingView must already
	 * be set, which onCreateCandidatesView guarantees. Candidates are then shown and both views
	 * get the letter-key color.
	 */
	public void initCandidatesView(ImsComposer composer) {
		if (mInputView == null) return;
		if (mAlphaWordListViewContainer == null) {
			mAlphaWordListViewContainer = mInputView.getSuggestionStripView();
			mAlphaWordListViewContainer.initViews(msInstance);
			mAlphaWordListView = mAlphaWordListViewContainer.getPhraseWordListView();
			mAlphaWordListView.setSuggestStripHandler(composer);
			mComposingView.setSuggestStripHandler(composer);
		}
		setCandidatesViewShown(true);
		int color = HIMEManager.getInstance(this).getColorLetterKeyFg();
		mAlphaWordListView.setTextColor(color);
		mComposingView.setTextColor(color);
	}

	public static boolean isInputAvail() {
		// Input counts as live only when a service, a composer that reports isComposer, and a
		// current input connection all exist; otherwise a warning is logged.
		if (HIME.msInstance != null && HIME.msInstance.mComposer != null
				&& HIME.msInstance.mComposer.isComposer()
				&& HIME.msInstance.getCurrentInputConnection() != null) {
			return true;
		}
		Glog.w("isInputAvail : Inactive Input connection");
		return false;
	}

	public static boolean isInputViewAvail(EditorInfo attribute){
		// The restricted-input rule is consulted only when input is live; otherwise the answer is
		// false.
		if (isInputAvail())
			return RestrictedInput.isInputViewAvail(attribute);
		return false;
	}

	//==============
	public static HIME getInstance() {
		return msInstance;
	}
	/**
	 * Returns null unless isInputAvail holds, so callers must check for null even while the
	 * service is running.
	 */
	public static ImsComposer getComposer() { return isInputAvail()?msInstance.mComposer:null; }
	public static HIMPreference getPreference() { return msInstance!=null?msInstance.mPreference:null; }

	public static void setStripDockDefPos(int def_x){
		try {
			if(msInstance!=null && msInstance.mSuggestStrip!=null){
			}
		}catch(Exception e){
			Glog.e("HIME.setStripDockDefPos failed:" + e);
		}
	}

	/**
	 * With a running service but no composer the answer is false; with no service it comes from
	 * preferences.
	 */
	public static boolean isUserDictSupport(Context context) {
		if (msInstance != null) {
			if (msInstance.mComposer != null)
				return msInstance.mComposer.isUserDictSupport();
			return false;
		} else {
			return HIMPreference.isWritingLanguageUserDicSupport(context);
		}
	}

	public static boolean getUserDictMode() {
		return msUserDicMode;
	}

	public static boolean setUserDictMode(Context context, boolean on) {
		// The static flag is always stored. Without a composer the call reports true, so the mode
		// takes effect only when a composer exists.
		HIME.msUserDicMode = on;
		if (msInstance != null && msInstance.mComposer != null) return msInstance.mComposer.setUserDictMode(on);
		else {
			return true;
		}
	}

	public static boolean addUserDictWord(Context context, String word) {
		if (msInstance != null && msInstance.mComposer != null) return msInstance.mComposer.addUserDictWord(word);
		else {
			return false;
		}
	}

	/**
	 * True if any character is below 0x100 (high byte zero). For example, "가a" is true because 'a'
	 * is 0x61, "가나" is false, and null or empty is false.
	 */
	private static boolean isWordAbc(String word) {
		if (word != null && word.length() > 0) {
			for (int i=0; i<word.length(); i++) {
				if ((word.charAt(i) & 0xff00) == 0) return true;
			}
		}
		return false;
	}

	/**
	 * Picks one of two getMode argument sets through isWordAbc; a null word takes the second set.
	 * A missing container or any exception yields null.
	 */
	private static SkbContainer.SkbMode getWritingLanguageSkbConMode(Context context, String word) {
		try {
			SkbContainer skbCon = HIMPreference.getWritingLanguageSkbCon(context);
			if (skbCon != null) {
				if (HIME.isWordAbc(word)) {
					return skbCon.getMode(200, 0, 0);
				} else {
					return skbCon.getMode(200, 0, 200);
				}
			}
		} catch (Exception e) {Glog.e("HIME.getWritingLanguageSkbConMode:" + e);}
		return null;
	}

	public static int getUserDictWords(Context context, List<CharSequence> words, int size) {
		// The live composer is used only when its input class is valid; otherwise ImsInput works
		// directly on the preference-selected mode.
		if (HIME.msInstance != null && HIME.msInstance.mComposer != null && HIME.msInstance.mComposer.isValidInputClass()) {
			return HIME.msInstance.mComposer.getUserDictWords(words, size);
		} else {
			return ImsInput.getUserDictWords(context, getWritingLanguageSkbConMode(context, null), words, size);
		}
	}

	public static boolean deleteUserDictWord(Context context, String word) {
		if (HIME.msInstance != null && HIME.msInstance.mComposer != null && HIME.msInstance.mComposer.isValidInputClass())
			return HIME.msInstance.mComposer.deleteUserDictWord(word);
		else {
			return ImsInput.deleteUserDictWord(context, getWritingLanguageSkbConMode(context, word), word);
		}
	}

	public static boolean resetUserDictWords(Context context, String word) {
		if (HIME.msInstance != null && HIME.msInstance.mComposer != null && HIME.msInstance.mComposer.isValidInputClass())
			return HIME.msInstance.mComposer.resetUserDictWords(word);
		else {
			return ImsInput.resetUserDictWords(context, getWritingLanguageSkbConMode(context, word));
		}
	}


	/**
	 * Closes settings and hides the keyboard. With initCompView, the editor also gets a hide
	 * command; a null connection throws, which is caught and logged.
	 */
	public void handleClose(boolean initCompView) {
		try {
			closeSettingsPopup();
			requestHideSelf(0);
			if (initCompView)
				getCurrentInputConnection().performPrivateCommand("com.elsavan.android.hime.privateIMECommand.hideSoftInputView", null);
		} catch (Exception e) {Glog.e("handleClose failed:" + e); }
	}

	public void showSimPicker() {
		sendIMEPrivateGetTextView(PRIVATE_SUBCMD_SHOW_SYM_PICKER);
	}

	public void setInputMethod(InputMethodManager mgr, String id) {
		// On API 28 and later the service switches itself; older levels pass the window token to
		// InputMethodManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			switchInputMethod(id);
		} else {
			mgr.setInputMethod(getWindow().getWindow().getAttributes().token, id);
		}
	}

	public void startVoiceListening() {
		InputMethodManager mgr = getAppIMM();
		String voiceId = voiceExists(mgr);
		Glog.i("HIME.startVoiceListening: voice=" + voiceId);
		// Switches only when a matching input method was found; otherwise nothing happens.
		if (voiceId != null) {
			setInputMethod(mgr, voiceId);
		}
	}

	// Returns the Google voice input method id when the search app is installed
	private String voiceExists(InputMethodManager mgr) {
		// Scans every installed input method, enabled or not; the first package match returns the
		// fixed id without checking that the service exists.
		for (InputMethodInfo info : mgr.getInputMethodList()) {
			if (info.getPackageName().equals("com.google.android.googlequicksearchbox")) {
				return "com.google.android.googlequicksearchbox/com.google.android.voicesearch.ime.VoiceInputMethodService";
			}
		}
		return null;
	}

	public void showOptionMenu() {
		sendIMEPrivateGetTextView(PRIVATE_SUBCMD_SHOW_IME_OPTION);
	}

	public void launchSettings() {
		// The keyboard is closed first. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
		// started from a service context.
		handleClose(false);
		Intent intent = new Intent();
		intent.setClass(this, HIMSettings.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	public void launchUserDictionary(String word) {
		handleClose(false);
		Intent intent = new Intent();
		// Opens the system settings user dictionary screen by its explicit class name.
		intent.setClassName("com.android.settings", "com.android.settings.UserDictionarySettings");
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	//--------------------------------------
	protected InputMethodManager getIMM() {
		// Reads through msInstance, so it must not be called after onDestroy.
		return (InputMethodManager)HIME.msInstance.getSystemService(INPUT_METHOD_SERVICE);
	}

	protected InputMethodManager getAppIMM() {
		Context appContext = getApplicationContext();

		return (InputMethodManager)appContext.getSystemService(INPUT_METHOD_SERVICE);
	}

	public boolean switchToNextInputMethod(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// On API 28 and later the service method is used. The false argument lets the switch
			// move to other input methods, not only between subtypes of this one.
			return switchToNextInputMethod(false);
		}
		InputMethodManager mgr = getIMM();
		if (mgr != null)
			return mgr.switchToNextInputMethod(getWindow().getWindow().getAttributes().token, false);
		return false;
	}

	public void showInputMethodPicker(boolean picker) {
		try {
			if (mComposer != null) {
				// true opens the system picker, and false moves to the next input method; either
				// needs a composer.
				if(picker) {
					InputMethodManager mgr = getIMM();
					if (mgr != null)
						mgr.showInputMethodPicker();
					else {
						Glog.w("showInputMethodPicker failed: InputMethodManager is null");
					}
				} else {
					switchToNextInputMethod();
				}
			}
		} catch (Exception e) {Glog.e("showInputMethodPicker error:" + e); }
	}
	//================

	/**	Hide Navigation bar on showing IMF.
	 */
	@Override
	public void onWindowShown() {
		super.onWindowShown();

		// The navigation bar turns black while the input view is shown and transparent otherwise;
		// this takes effect only on API 21 and later.
		setNavigationBarVisibility(isInputViewShown());
	}

	@Override
	public void onWindowHidden() {
		super.onWindowHidden();
		// Closes the keyboard view when the window hides; mInputView must be non-null.
		if (mInputView.getInputView() != null) mInputView.getInputView().closing();
		setNavigationBarVisibility(false);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setNavigationBarVisibility(boolean visible) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int colorNavigationBar = visible ? Color.BLACK : Color.TRANSPARENT;
			getWindow().getWindow().setNavigationBarColor(colorNavigationBar);
		}
	}

	/**
	 Implement interface	 OnSharedPreferenceChangeListener **/
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	}

	@Override
	public void onInitializeInterface() {
		// The display context is rebuilt only when the default display id changed, which avoids
		// making a new context on every interface initialisation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			WindowManager wm = getSystemService(WindowManager.class);
			int curDisplayId = wm.getDefaultDisplay().getDisplayId();
			if (mCurDisplayId != curDisplayId) {
				mCurDisplayId = curDisplayId;
				mDisplayContext = createDisplayContext(wm.getDefaultDisplay());
			}
		}
	}


	public void onBillingInitialized() {

	}

	public void onProductPurchased(String productId, TransactionDetails details) {

	}

	public void onPurchaseHistoryRestored() {

	}

	public void onBillingError(int errorCode, Throwable error) {

	}

//-----------------------------------
//Compatibility Support Method
//-----------------------------------

	public void closeSettingsPopup() {

	}
	private void showKeyboardLayoutPopup( IBinder windowToken ){
	}

	public void showSymPicker(IBinder windowToken) {

	}

	public static Drawable getDrawable(Resources res, int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21 and later drawables load with a null theme; older levels use the
			// deprecated single-argument call.
			return res.getDrawable(resId, null);
		} else {
			return res.getDrawable(resId);
		}
	}

	public static Drawable getDrawable(Context context, int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return context.getDrawable(resId);
		} else {
			return context.getResources().getDrawable(resId);
		}
	}

	public static int getColor(Resources res, int resId) {
		// On API 23 and later colors resolve with a null theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return res.getColor(resId, null);
		} else {
			return res.getColor(resId);
		}
	}

	public static int getColor(Context context, int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getColor(resId);
		} else {
			return context.getResources().getColor(resId);
		}
	}

	public static Locale getCurrentLocale(Configuration config) {
		// On API 24 and later the first locale in the configuration's list counts as current.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return config.getLocales().get(0);
		} else {
			return config.locale;
		}
	}

	public static Locale getCurrentLocale(Context context) {
		return getCurrentLocale(context.getResources().getConfiguration());
	}

	public static int getHour(TimePicker picker) {
		// The TimePicker helpers choose the API 23 accessors or the deprecated current-hour and
		// current-minute ones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return picker.getHour();
		} else {
			return picker.getCurrentHour();
		}
	}

	public static int getMinute(TimePicker picker) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return picker.getMinute();
		} else {
			return picker.getCurrentMinute();
		}
	}

	public static void setHour(TimePicker picker, int hour) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			picker.setHour(hour);

		} else {
			picker.setCurrentHour(hour);
		}
	}

	public static void setMinute(TimePicker picker, int minutes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			picker.setMinute(minutes);
		} else {
			picker.setCurrentMinute(minutes);
		}
	}

	public static void setTime(TimePicker picker, int hour, int minutes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			picker.setHour(hour);
			picker.setMinute(minutes);
		} else {
			picker.setCurrentHour(hour);
			picker.setCurrentMinute(minutes);
		}
	}

	public static Date setTime(TimePicker picker) {
		// Returns today's date with the picker's hour and minute; seconds and milliseconds keep
		// the current clock's values.
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, getHour(picker));
		now.set(Calendar.MINUTE, getMinute(picker));
		return now.getTime();
	}

	/**
	 * Both ends of the range are inclusive.
	 */
	private static boolean inBlock(int ext, int from, int to) {
		if (ext >= from && ext <= to) return true;
		return false;
	}

	public static boolean _IsHangul(int ext) {
		// Inclusive range from 0xAC00 to 0xD7FB; ext is an int code point, not a char.
		return inBlock(ext, 0xAC00, 0xD7FB);
	}

	public static boolean _IsHanja(int ext) {
		// Checks four ranges: CJK Extension A, CJK Unified Ideographs, CJK Compatibility
		// Ideographs, and code points 0x20000 to 0x2FFFF. That last range needs a full code point,
		// because a single Java char cannot hold it.
		if (HIME.inBlock(ext, 0x3400, 0x4dbf)) return true;
		if (HIME.inBlock(ext, 0x4e00, 0x9fff)) return true;
		if (HIME.inBlock(ext, 0xf900, 0xfaff)) return true;
		if (HIME.inBlock(ext, 0x20000, 0x2ffff)) return true;
		return false;
	}

	/**
	 * Modes 1 and 3 count as Chinese.
	 */
	public static boolean isChineseMode(int keyboard) {
		return (keyboard == 1 || keyboard == 3);
	}

	public static boolean isKoreanPhonePad(int keyboard){ // for hangul panel
		boolean ret = false;
		// Modes 6, 16 and 17 fall through to the same case and return true; every other mode
		// returns false.
		switch(keyboard){
		case 6:
		case 16:
		case 17:
			ret = true;
		}
		return ret;
	}

	public static boolean isNumKeyboard(int keyboard){
		// Only mode 10 counts as the numeric keyboard.
		return (keyboard == 10);
	}
}
