/*
 * Loads every keyboard setting from the default SharedPreferences into one process-wide instance
 * that the input method service creates through Create and tears down through Destroy. The
 * constructor reads each key with a default and writes all values straight back, so missing keys
 * become stored; getPreferenceInstance does the same when no instance exists yet. Settings screens
 * call changedPreference, which broadcasts an intent; the instance's receiver rereads the stored
 * values into its fields and then tells the service through onWritingLanguageChanged and
 * onPreferenceChanged. Most getters return the cached fields, while some reread storage on each
 * call. The same instance also handles key-press sound and vibration, and it switches the writing
 * language when the system locale changes.
 */
package com.elsavan.android.hime;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.preference.PreferenceManager;

import com.elsavan.android.composer.ImsSoftKeyboard;
import com.elsavan.android.skbs.Keyboard;
import com.elsavan.android.skbs.LangContainer;
import com.elsavan.android.skbs.SkbContainer;
import com.elsavan.android.utils.GSound;
import com.elsavan.android.utils.Glog;

import java.util.Date;
import java.util.HashMap;

/**
 * State is shared through two static fields, the singleton and the service it was created for, so
 * every static helper behaves differently before Create, after Create and after Destroy.
 */
public class HIMPreference {
    public static final String KEYPAD_CHEONJIIN = "pref_keypad_cheonjiin";
    public static final String KEYBOARD_LAYOUT_HAN = "pref_keyboard_layout_korean";
    public static final String KEYBOARD_LAYOUT_ENG = "pref_keyboard_layout_english";
    public static final String KEYBOARD_LAYOUT_SYM = "pref_keyboard_layout_symbol";
    public static final String KEY_IME_VER = "pref_ime_ver";
    public static final String SKIN_NAME = "pref_ime_skin_name";
    /**
     * Action of the broadcast sent by changedPreference and received by the receiver built in
     * registerBroadcastReceiver.
     */
    public static final String INTENT_ACTION_PREFERENCE   = "com.elsavan.android.hime.PREFERENCE";
    /**
     * Extra key that carries the command flag in the preference broadcast.
     */
    static final public String msFlagCommandKey = "FlagString";
    /**
     * Only this flag value makes the receiver reload settings; an intent without the extra reads
     * as 1 and is ignored.
     */
    static final public int INTENT_FLAG_CHANGE_PREFERENCE = 0;
    /**
     * Process-wide singleton; built lazily by getStaticInstance and cleared by Destroy.
     */
    static private HIMPreference msInstance = null;
    /**
     * The service passed to Create; while it is null the no-argument getStaticInstance returns
     * null and changedPreference sends nothing.
     */
    static private HIME msService = null;

    private BroadcastReceiver mReceiver;
    private IntentFilter mFilter;
    private boolean mVibrateOn;
    private boolean mShowPopupOn;
    private boolean mSoundOn;
    private boolean mShowExtHanja;
    private boolean mAllowAllJamo;
    private boolean mSwapping;

    public static final String CHN_SIMP_TRAD = "pref_chinese_simplified_traditional_select";
    public static final String SHOW_EXT_HANJA = "pref_show_ext_hanja";
    public static final String HANJA_CONV_FORMAT = "pref_hanja_conv_format";
    public static final String HANGUL_SPELL_OF_PINYIN = "pref_hangul_spell_of_pinyin";
    public static final String SHOW_POPUP_ON = "pref_show_popup_on";
    public static final String FONT_MMS = "pref_font_mms";
    public static final String BUY_1YEAR_LICENSE = "pref_buy_1year_license";
    public static final String VIBRATE_ON = "pref_vibrate_on";
    public static final String SOUND_ON = "pref_sound_on";
    public static final String SHOW_SUGGESTION = "pref_show_suggestion";
    public static final String CORRECTION = "pref_correction";
    public static final String SPELL_CORRECTION = "pref_spell_correction";
    public static final String WORD_COMPLETION = "pref_word_completion";
    public static final String WRITING_LANGUAGE = "pref_writing_language";
    public static final String LAST_LANGUAGE = "pref_last_language";
    public static final String LOCALE_CODE = "pref_locale_code";
    public static final String CANDIDATE_SYMBOLS = "candidate_symbols";
    public static final String SUGGEST_STRIP_DOCK_PORTRAIT = "pref_suggest_strip_dock_portrait";
    public static final String SUGGEST_STRIP_DOCK_LANDSCAPE= "pref_suggest_strip_dock_landscape";
    public static final String SUGGEST_STRIP_VPOS_PORTRAIT = "pref_suggest_strip_vpos_portrait";
    public static final String SUGGEST_STRIP_VPOS_LANDSCAPE= "pref_suggest_strip_vpos_landscape";
    public static final String USE_CAPS_LOCK = "pref_caps_lock";
    public static final String AUTO_CAP = "pref_auto_cap";
    public static final String AUTO_PUNC = "pref_auto_punc";
    public static final String AUTO_JOSA = "pref_auto_josa";
    public static final String AUTO_WORD = "pref_auto_word";
    public static final String AUTO_CONTACT = "pref_auto_contact";
    public static final String AUTO_SPACE = "pref_auto_space";
    public static final String KEYBOARD_THEME = "pref_keyboard_theme";
    public static final String KEYBOARD_HEIGHT = "pref_keyboard_height";
    public static final String VIB_STRENGTH = "pref_vib_strength";
    public static final String EMOJI_SKIN_COLOR_INDEX = "pref_emoji_skin_color_index";
    public static final String EMOJI_WHAT = "pref_emoji_what";
    public static final String LICENSE_STATUS = "pref_license_status";
    public static final String KOREAN_INPUT_METHOD = "pref_korean_input_method";
    public static final String SWAPPING_ON = "pref_slide_cursor_move";
    public static final String SELECT_DICT = "pref_select_dict";
    public static final String SERVER_LOGIN = "pref_login";
    public static final String SERVER_JOIN = "pref_join";

    /**
     * Prefix of the per-dictionary keys: the stored key is this prefix followed by the dictionary
     * GUID.
     */
    public static final String LATEST_SYNC_TIME = "pref_latest_sync_time_";
    public static final String SYNC_TIME = "pref_sync_time";
    public static final String SYNC_TIME_AT_TIME = "pref_sync_time_at_time";
    public static final String SYNC_TIME_PERIOD = "pref_sync_time_period";

    public static final String USER_DB_SYNC = "pref_user_db_sync";
    public static final String USER_DB_SYNC_TIME = "pref_user_db_sync_time";
    public static final String USER_DB_RESET = "pref_user_db_reset";

    /**
     * The position of each entry is the index used by mLangList and by getWritingLang, so
     * reordering entries changes which stored flag and which language string each index means.
     */
    public static final String[] LANGUAGE_LIST = {
            "cn_en_ko", "cn_en", "ko_en"
    };
    public static final int KOREAN_INPUT_METHOD_MODERN = 0;
    public static final int KOREAN_INPUT_METHOD_OLDHAN = 1;
    public static final int KOREAN_INPUT_METHOD_DAN = 2;
    public static final int KOREAN_INPUT_METHOD_CHEONJIIN = 3;
    public static final int KOREAN_INPUT_METHOD_NARATGUL = 4;
    public static final int KOREAN_INPUT_METHOD_DEFAULT = -1;
    public static final int MAX_FUZZY_PINYIN = 5;

    /**
     * Assigned only in configurationChanged, so it stays null until the first configuration change
     * is handled.
     */
    public String mCurrentLocale;
    /**
     * Derived from the array, so mLangList and both loops always match LANGUAGE_LIST, which
     * currently has 3 entries.
     */
    public static final int MAX_LANGUAGE_LIST = LANGUAGE_LIST.length;

    public static final int SYNC_TIME_VALUE_NONE = 0;
    public static final int SYNC_TIME_VALUE_SET = 1;
    /**
     * Maps each dictionary GUID to its last sync time, mirroring the prefixed keys in storage;
     * getLatestSyncTime refreshes an entry on each call.
     */
    HashMap<String, Long> mLatestSyncTime = new HashMap<>();
    private LangContainer mLanguageContainer;
    private int mSyncTime;
    private long mSyncTimeAtTime;
    private long mSyncTimePeriod;
    private boolean mFontMMS;
    private boolean mUseCapsLock;
    private boolean mKeypadCheonJiIn;
    private boolean mAutoCap;
    private boolean mAutoPunc;
    private boolean mShowSuggestion;
    private int mWordCompletion;
    private boolean mSpellCorrection;
    private int mSuggestStripDockPortrait;
    private int mSuggestStripDockLandscape;
    private int mSuggestStripVPosPortrait;
    private int mSuggestStripVPosLandscape;
    private String mKeyboardLayout_han;
    private String mKeyboardLayout_eng;
    private String mKeyboardLayout_sym;
    private String mKoreanInputMethod;
    private String mKeyboardTheme;
    private String mKeyboardHeight;
    private int mVibStrength;
    private String mHanjaConvFormat;
    private String mChnSimpTrad;
    private int mWritingLanguage;
    private int mLastLanguage;
    private String mCandidateSymbols;
    private int mHangulSpellOfPinyin;
    private int mEmojiSkinColorIndex;
    private int mEmojiWhat;

    /**
     * Each entry is the key of one boolean preference, read into the same index of mFuzzyPinyin;
     * MAX_FUZZY_PINYIN must equal this array's length, because all loops run to that constant.
     */
    public static final String[] FUZZY_PINYIN = {
            "fuzzy_pinyin_z_zh_c_ch_s_sh",
            "fuzzy_pinyin_n_ng",
            "fuzzy_pinyin_n_l",
            "fuzzy_pinyin_r_l",
            "fuzzy_pinyin_f_h"
    };
    /**
     * Flags parallel to FUZZY_PINYIN; getFuzzyPinyin copies them out.
     */
    private boolean[] mFuzzyPinyin = new boolean[MAX_FUZZY_PINYIN];
    /**
     * Public flags parallel to LANGUAGE_LIST; each defaults to true when its key is missing.
     */
    public boolean[] mLangList = new boolean[MAX_LANGUAGE_LIST];

    private SharedPreferences mSharedPreference;
    private String mSkinName;
    private String mSelectDictGUID;
    public static final String DEF_PREDICTION = "pref_def_prediction";
    private boolean mDefPrediction;
    public static final String ALLOW_ALL_JAMO = "pref_allow_all_jamo";

    /**
     * Runs only through getStaticInstance: it reads every setting into the fields and then commits
     * them all back, so any key that was missing is stored with its default value.
     */
    private HIMPreference(Context context) {

        // Called before any HIME.Factory default is read below.
        HIME.Factory.Init(context);
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        mLanguageContainer = LangContainer.getInstance(context);
        // Builds one map entry per installed dictionary, using 0 for a dictionary that has never
        // synced.
        for (int i = 0; i < HIMEManager.getInstance(context).getDictCount(); i++) {
            mLatestSyncTime.put(HIMEManager.getInstance(context).getDictGUID(i), mSharedPreference.getLong(LATEST_SYNC_TIME + HIMEManager.getInstance(context).getDictGUID(i), 0));
        }
        mSyncTime = mSharedPreference.getInt(SYNC_TIME, SYNC_TIME_VALUE_NONE);
        // A missing key falls back to the factory value here, whereas getPreferenceInstance uses
        // the current time for the same key.
        mSyncTimeAtTime = mSharedPreference.getLong(SYNC_TIME_AT_TIME, HIME.Factory.mFsSyncTimeAtTime);
        mSyncTimePeriod = mSharedPreference.getLong(SYNC_TIME_PERIOD, HIME.Factory.mFsSyncTimePeriod);
        mFontMMS = mSharedPreference.getBoolean(FONT_MMS, false);
        mVibrateOn  = mSharedPreference.getBoolean(VIBRATE_ON, false);
        mShowPopupOn  = mSharedPreference.getBoolean(SHOW_POPUP_ON, true);
        mSoundOn  = mSharedPreference.getBoolean(SOUND_ON, true);
        mShowExtHanja  = mSharedPreference.getBoolean(SHOW_EXT_HANJA, false);
        mAllowAllJamo  = mSharedPreference.getBoolean(ALLOW_ALL_JAMO, false);
        mSwapping  = mSharedPreference.getBoolean(SWAPPING_ON, true);
        mKeypadCheonJiIn = mSharedPreference.getBoolean(KEYPAD_CHEONJIIN, true);
        mAutoCap = mSharedPreference.getBoolean(AUTO_CAP, true);
        mUseCapsLock = mSharedPreference.getBoolean(USE_CAPS_LOCK, false);
        mAutoPunc = mSharedPreference.getBoolean(AUTO_PUNC, false);
        mShowSuggestion = mSharedPreference.getBoolean(SHOW_SUGGESTION, true);
        mWordCompletion = mSharedPreference.getInt(WORD_COMPLETION, HIME.Factory.mFsWordCompletion);
        mSpellCorrection = mSharedPreference.getBoolean(SPELL_CORRECTION, false);
        mSuggestStripDockPortrait = mSharedPreference.getInt(SUGGEST_STRIP_DOCK_PORTRAIT, 2);
        mSuggestStripDockLandscape = mSharedPreference.getInt(SUGGEST_STRIP_DOCK_LANDSCAPE, 2);
        mSuggestStripVPosPortrait = mSharedPreference.getInt(SUGGEST_STRIP_VPOS_PORTRAIT, 0);
        mSuggestStripVPosLandscape = mSharedPreference.getInt(SUGGEST_STRIP_VPOS_LANDSCAPE, 0);
        for (int i = 0; i < MAX_FUZZY_PINYIN; i++) {
            mFuzzyPinyin[i] = mSharedPreference.getBoolean(FUZZY_PINYIN[i], false);
        }
        for (int i = 0; i < MAX_LANGUAGE_LIST; i++) {
            mLangList[i] = mSharedPreference.getBoolean(LANGUAGE_LIST[i], true);
        }

        mKeyboardLayout_han = mSharedPreference.getString(KEYBOARD_LAYOUT_HAN, HIME.Factory.mFsKeyboardLayout_han);
        mKeyboardLayout_eng = mSharedPreference.getString(KEYBOARD_LAYOUT_ENG, HIME.Factory.mFsKeyboardLayout_eng);
        mKeyboardLayout_sym = mSharedPreference.getString(KEYBOARD_LAYOUT_SYM, HIME.Factory.mFsKeyboardLayout_sym);
        mKoreanInputMethod = mSharedPreference.getString(KOREAN_INPUT_METHOD, HIME.Factory.mFsKoreanInputMethod);
        mKeyboardTheme = mSharedPreference.getString(KEYBOARD_THEME, HIME.Factory.mFsKeyboardTheme);
        mKeyboardHeight = mSharedPreference.getString(KEYBOARD_HEIGHT, HIME.Factory.mFsKeyboardHeight);
        mVibStrength = mSharedPreference.getInt(VIB_STRENGTH, HIME.Factory.mFsVibStrength);
        mHanjaConvFormat = mSharedPreference.getString(HANJA_CONV_FORMAT, HIME.Factory.mFsHanjaConvFormat);
        mChnSimpTrad = mSharedPreference.getString(CHN_SIMP_TRAD, HIME.Factory.mFsChnSimpTrad);
        mSelectDictGUID = mSharedPreference.getString(SELECT_DICT, HIME.Factory.mFsSelectDict);
        // older versions stored a dictionary index instead of a GUID
        if(mSelectDictGUID.equals("0") || mSelectDictGUID.equals("1") || mSelectDictGUID.equals("2") || mSelectDictGUID.equals("3") || mSelectDictGUID.equals("4")) {
            // For example, a stored "3" is replaced by getDictGUID(3); only the single digits 0 to
            // 4 are converted, and any other string is kept as a GUID.
            mSelectDictGUID = HIMEManager.getInstance(context).getDictGUID(Integer.parseInt(mSelectDictGUID));
        }

        // -1 marks a writing language that has never been stored; it is resolved below.
        mWritingLanguage = mSharedPreference.getInt(WRITING_LANGUAGE, -1);
        mLastLanguage = mSharedPreference.getInt(LAST_LANGUAGE, HIME.Factory.mFsLastLang);
        // The default is the current locale, so the first run stores it, and configurationChanged
        // later compares new locales against this stored code.
        String localeCode = mSharedPreference.getString(LOCALE_CODE, HIME.getCurrentLocale(context).toString());
        mCandidateSymbols = mSharedPreference.getString(CANDIDATE_SYMBOLS, HIME.Factory.mFsCandidateSymbols);
        mHangulSpellOfPinyin = mSharedPreference.getInt(HANGUL_SPELL_OF_PINYIN, HIME.Factory.mHangulSpellOfPinyinDef);

        // The fallback order is the stored index, then the index mapped from the current locale,
        // then the container's default mode.
        if(mWritingLanguage == -1) {
        	if((mWritingLanguage = mLanguageContainer.localeToLanguageInd(HIME.getCurrentLocale(context))) == -1) {
        		mWritingLanguage = mLanguageContainer.getDefaultModeInd();
        	}
        }

        mEmojiSkinColorIndex = mSharedPreference.getInt(EMOJI_SKIN_COLOR_INDEX, HIME.Factory.mFsEmojiSkinColorIndex);
        mEmojiWhat = mSharedPreference.getInt(EMOJI_WHAT, HIME.Factory.mFsEmojiWhat);
        mDefPrediction = mSharedPreference.getBoolean(DEF_PREDICTION, false);

        // Every value read above, whether it was stored or defaulted, is written back in one
        // editor.
        SharedPreferences.Editor editor = mSharedPreference.edit();

        for (int i = 0; i < HIMEManager.getInstance(context).getDictCount(); i++) {
            // The map was filled by the loop above for the same GUIDs, so each lookup finds a
            // value to unbox.
            editor.putLong(LATEST_SYNC_TIME + HIMEManager.getInstance(context).getDictGUID(i), mLatestSyncTime.get(HIMEManager.getInstance(context).getDictGUID(i)));
        }
        editor.putInt(SYNC_TIME, mSyncTime);
        editor.putLong(SYNC_TIME_AT_TIME, mSyncTimeAtTime);
        editor.putLong(SYNC_TIME_PERIOD, mSyncTimePeriod);
        editor.putBoolean(FONT_MMS, mFontMMS);
        editor.putBoolean(VIBRATE_ON, mVibrateOn);
        editor.putBoolean(SHOW_POPUP_ON, mShowPopupOn);
        editor.putBoolean(SOUND_ON, mSoundOn);
        editor.putBoolean(SHOW_EXT_HANJA, mShowExtHanja);
        editor.putBoolean(ALLOW_ALL_JAMO, mAllowAllJamo);
        editor.putBoolean(SWAPPING_ON, mSwapping);
        editor.putBoolean(KEYPAD_CHEONJIIN, mKeypadCheonJiIn);
        editor.putBoolean(AUTO_CAP, mAutoCap);
        editor.putBoolean(USE_CAPS_LOCK, mUseCapsLock);
        editor.putBoolean(AUTO_PUNC, mAutoPunc);
        editor.putBoolean(SHOW_SUGGESTION, mShowSuggestion);
        editor.putInt(WORD_COMPLETION, mWordCompletion);
        editor.putBoolean(SPELL_CORRECTION, mSpellCorrection);
        editor.putInt(SUGGEST_STRIP_DOCK_PORTRAIT, mSuggestStripDockPortrait);
        editor.putInt(SUGGEST_STRIP_DOCK_LANDSCAPE, mSuggestStripDockLandscape);
        editor.putInt(SUGGEST_STRIP_VPOS_PORTRAIT, mSuggestStripVPosPortrait);
        editor.putInt(SUGGEST_STRIP_VPOS_LANDSCAPE, mSuggestStripVPosLandscape);
        for (int i = 0; i < MAX_FUZZY_PINYIN; i++) {
            editor.putBoolean(FUZZY_PINYIN[i], mFuzzyPinyin[i]);
        }
        for (int i = 0; i < MAX_LANGUAGE_LIST; i++) {
            editor.putBoolean(LANGUAGE_LIST[i], mLangList[i]);
        }
        editor.putBoolean(DEF_PREDICTION, mDefPrediction);
        editor.putString(KEYBOARD_LAYOUT_HAN, mKeyboardLayout_han);
        editor.putString(KOREAN_INPUT_METHOD, mKoreanInputMethod);
        editor.putString(KEYBOARD_THEME, mKeyboardTheme);
        editor.putString(KEYBOARD_HEIGHT, mKeyboardHeight);
        editor.putInt(VIB_STRENGTH, mVibStrength);
        editor.putString(HANJA_CONV_FORMAT, mHanjaConvFormat);
        editor.putString(CHN_SIMP_TRAD, mChnSimpTrad);
        setHanKeyboardLayout(editor, mKeyboardLayout_han);
        editor.putString(KEYBOARD_LAYOUT_ENG, mKeyboardLayout_eng);
        editor.putString(KEYBOARD_LAYOUT_SYM, mKeyboardLayout_sym);
        editor.putString(SELECT_DICT, mSelectDictGUID);
        editor.putString(SKIN_NAME, mSkinName);
        editor.putInt(WRITING_LANGUAGE, mWritingLanguage);
        editor.putInt(LAST_LANGUAGE, mLastLanguage);
        editor.putString(LOCALE_CODE, localeCode);
        editor.putString(CANDIDATE_SYMBOLS, mCandidateSymbols);
        editor.putInt(HANGUL_SPELL_OF_PINYIN, mHangulSpellOfPinyin);
        editor.putInt(EMOJI_SKIN_COLOR_INDEX, mEmojiSkinColorIndex);
        editor.putInt(EMOJI_WHAT, mEmojiWhat);
	
        // commit writes synchronously, so the defaults are on disk before the constructor returns.
        editor.commit();
    }

    /**
     * The context must be the HIME service, because the cast throws otherwise. msService has to be
     * set first, since getStaticInstance returns null while it is null; create then registers the
     * receiver and sets up sound and vibration.
     */
    public static HIMPreference Create(Context service) {
        msService = (HIME) service;
        msInstance = getStaticInstance();
        msInstance.create();
        return msInstance;
    }

    /**
     * The instance is torn down before both statics are cleared, so later static calls see no
     * instance and no service.
     */
    public static void Destroy() {
        if(msInstance != null) {
            msInstance.destroy();
        }
        msInstance = null;
        msService = null;
    }

    /**
     * Returns null until Create has stored a service; after that it builds the instance once and
     * reuses it.
     */
    public static HIMPreference getStaticInstance() {
        if(msService != null) {
            if(msInstance == null)
                msInstance = new HIMPreference(msService);
            return msInstance;
        }
        return null;
    }

    /**
     * With a service set, it returns the existing instance or builds one from the service,
     * ignoring the argument. Without a service, every call builds a new instance from the given
     * context and replaces msInstance. If construction throws, null is returned and msInstance
     * keeps its previous value.
     */
    public static HIMPreference getStaticInstance(Context service) {
        if(msService != null)
            if(msInstance == null)
                msInstance = new HIMPreference(msService);
            else
                return msInstance;
        else {
            try {
                msInstance = new HIMPreference(service);
            } catch(Exception e) {
                return null;
            }
        }
        return msInstance;
    }

    /**
     * Returns the default SharedPreferences. When an instance exists, its store is returned as is.
     * Otherwise the keys are read with defaults and written back, so the first caller outside the
     * service gets a store where those keys exist; any exception gives null.
     */
    public static SharedPreferences getPreferenceInstance(Context service) {
        SharedPreferences sharedPreference = null;
        SharedPreferences.Editor editor;
        int     writingLanguage;

        long [] latestSyncTime ;
        int     lastLanguage;
        int     syncTime;
        long    syncTimeAtTime;
        long    syncTimePeriod;
        boolean fontMMS;
        boolean vibrateOn;
        boolean showPopupOn;
        boolean soundOn;
        boolean showExtHanja;
        boolean allowAllJamo;
        boolean keypadCheonJiIn;
        boolean autoCap;
        boolean useCapsLock;
        boolean autoPunc;
        boolean showSuggestion;
        int     wordCompletion;
        boolean spellCorrection;
        boolean[] fuzzyPinyin;
        boolean[] langList;
        String  keyboardLayout_han;
        String  keyboardLayout_eng;
        String  keyboardLayout_sym;
        String  koreanInputMethod;
        String  keyboardTheme;
        String  keyboardHeight;
        int     vibStrength;
        String  hanjaConvFormat;
        String  chnSimpTrad;
        String  selectDict;
        String  localeCode;
        String  candidateSymbols;
        int     emojiSkinColor;
        int     emojiWhat;

        try {
            // An existing instance has already stored its defaults, so nothing is read or written
            // again.
            if(msInstance != null) {
                return msInstance.getSharedPreference();
            }

            HIME.Factory.Init(service);
            // Number of dictionaries; it sizes the sync-time array and bounds both per-dictionary
            // loops.
            int size = HIMEManager.getInstance(service).getDictCount();

            latestSyncTime = new long[size];

            sharedPreference = PreferenceManager.getDefaultSharedPreferences(service);
            syncTime = sharedPreference.getInt(SYNC_TIME, SYNC_TIME_VALUE_NONE);
            for(int i = 0 ; i < size ; i++) {
                latestSyncTime[i] = sharedPreference.getLong(LATEST_SYNC_TIME + HIMEManager.getInstance(service).getDictGUID(i), 0);
            }
            // When either sync key is missing, the current time becomes its stored value.
            Date date = new Date(System.currentTimeMillis());
            syncTimeAtTime = sharedPreference.getLong(SYNC_TIME_AT_TIME, date.getTime());
            syncTimePeriod = sharedPreference.getLong(SYNC_TIME_PERIOD, date.getTime());
            fontMMS = sharedPreference.getBoolean(FONT_MMS, false);
            vibrateOn = sharedPreference.getBoolean(VIBRATE_ON, false);
            showPopupOn = sharedPreference.getBoolean(SHOW_POPUP_ON, true);
            soundOn = sharedPreference.getBoolean(SOUND_ON, true);
            showExtHanja = sharedPreference.getBoolean(SHOW_EXT_HANJA, false);
            allowAllJamo = sharedPreference.getBoolean(ALLOW_ALL_JAMO, false);
            keypadCheonJiIn = sharedPreference.getBoolean(KEYPAD_CHEONJIIN, true);
            autoCap = sharedPreference.getBoolean(AUTO_CAP, true);
            useCapsLock = sharedPreference.getBoolean(USE_CAPS_LOCK, false);
            autoPunc = sharedPreference.getBoolean(AUTO_PUNC, false);
            showSuggestion = sharedPreference.getBoolean(SHOW_SUGGESTION, true);
            wordCompletion = sharedPreference.getInt(WORD_COMPLETION, HIME.Factory.mFsWordCompletion);
            spellCorrection = sharedPreference.getBoolean(SPELL_CORRECTION, false);
            fuzzyPinyin = new boolean[MAX_FUZZY_PINYIN];
            for(int i = 0 ; i < MAX_FUZZY_PINYIN ; i++)
                fuzzyPinyin[i] = sharedPreference.getBoolean(FUZZY_PINYIN[i], false);
            langList = new boolean[MAX_LANGUAGE_LIST];
            for(int i = 0 ; i < MAX_LANGUAGE_LIST ; i++)
                langList[i] = sharedPreference.getBoolean(LANGUAGE_LIST[i], true);

            keyboardLayout_han = sharedPreference.getString(KEYBOARD_LAYOUT_HAN, HIME.Factory.mFsKeyboardLayout_han);
            keyboardLayout_eng = sharedPreference.getString(KEYBOARD_LAYOUT_ENG, HIME.Factory.mFsKeyboardLayout_eng);
            keyboardLayout_sym = sharedPreference.getString(KEYBOARD_LAYOUT_SYM, HIME.Factory.mFsKeyboardLayout_sym);
            koreanInputMethod = sharedPreference.getString(KOREAN_INPUT_METHOD, HIME.Factory.mFsKoreanInputMethod);
            keyboardTheme = sharedPreference.getString(KEYBOARD_THEME, HIME.Factory.mFsKeyboardTheme);
            keyboardHeight = sharedPreference.getString(KEYBOARD_HEIGHT, HIME.Factory.mFsKeyboardHeight);
            vibStrength    = sharedPreference.getInt(VIB_STRENGTH, HIME.Factory.mFsVibStrength);
            hanjaConvFormat = sharedPreference.getString(HANJA_CONV_FORMAT, HIME.Factory.mFsHanjaConvFormat);
            chnSimpTrad = sharedPreference.getString(CHN_SIMP_TRAD, HIME.Factory.mFsChnSimpTrad);
            selectDict = sharedPreference.getString(SELECT_DICT, HIME.Factory.mFsSelectDict);

            writingLanguage = sharedPreference.getInt(WRITING_LANGUAGE, -1);
            lastLanguage = sharedPreference.getInt(LAST_LANGUAGE, HIME.Factory.mFsLastLang);
            localeCode = sharedPreference.getString(LOCALE_CODE, HIME.getCurrentLocale(service).toString());

            // Same fallback as in the constructor: locale index first, then the container's
            // default mode.
            if(writingLanguage == -1) {
                LangContainer languageContainer = LangContainer.getInstance(service);
                if((writingLanguage = languageContainer.localeToLanguageInd(HIME.getCurrentLocale(service))) == -1) {
                    writingLanguage = languageContainer.getDefaultModeInd();
                }
            }
            candidateSymbols = sharedPreference.getString(CANDIDATE_SYMBOLS, HIME.Factory.mFsCandidateSymbols);
            emojiSkinColor = sharedPreference.getInt(EMOJI_SKIN_COLOR_INDEX, HIME.Factory.mFsEmojiSkinColorIndex);
            emojiWhat = sharedPreference.getInt(EMOJI_WHAT, HIME.Factory.mFsEmojiWhat);

            // All values are committed back so that later readers see the same defaults.
            editor = sharedPreference.edit();

            editor.putBoolean(FONT_MMS, fontMMS);

            for(int i = 0 ; i < size ; i++) {
                editor.putLong(LATEST_SYNC_TIME + HIMEManager.getInstance(service).getDictGUID(i), latestSyncTime[i]);
            }
            editor.putInt(SYNC_TIME, syncTime);
            editor.putLong(SYNC_TIME_AT_TIME, syncTimeAtTime);
            editor.putLong(SYNC_TIME_PERIOD, syncTimePeriod);
            editor.putBoolean(VIBRATE_ON, vibrateOn);
            editor.putBoolean(SHOW_POPUP_ON, showPopupOn);
            editor.putBoolean(SOUND_ON, soundOn);
            editor.putBoolean(SHOW_EXT_HANJA, showExtHanja);
            editor.putBoolean(ALLOW_ALL_JAMO, allowAllJamo);
            editor.putBoolean(KEYPAD_CHEONJIIN, keypadCheonJiIn);
            editor.putBoolean(AUTO_CAP, autoCap);
            editor.putBoolean(USE_CAPS_LOCK, useCapsLock);
            editor.putBoolean(AUTO_PUNC, autoPunc);
            editor.putBoolean(SHOW_SUGGESTION, showSuggestion);
            editor.putInt(WORD_COMPLETION, wordCompletion);
            editor.putBoolean(SPELL_CORRECTION, spellCorrection);
            for(int i = 0 ; i < MAX_FUZZY_PINYIN ; i++)
                editor.putBoolean(FUZZY_PINYIN[i], fuzzyPinyin[i]);
            for(int i = 0 ; i < MAX_LANGUAGE_LIST ; i++)
                editor.putBoolean(LANGUAGE_LIST[i], langList[i]);

            editor.putString(KEYBOARD_LAYOUT_HAN, keyboardLayout_han);
            editor.putString(KOREAN_INPUT_METHOD, koreanInputMethod);
            editor.putString(KEYBOARD_THEME, keyboardTheme);
            editor.putString(KEYBOARD_HEIGHT, keyboardHeight);
            editor.putInt(VIB_STRENGTH, vibStrength);
            editor.putString(HANJA_CONV_FORMAT, hanjaConvFormat);
            editor.putString(CHN_SIMP_TRAD, chnSimpTrad);
            setHanKeyboardLayout(editor, keyboardLayout_han);
            editor.putString(KEYBOARD_LAYOUT_ENG, keyboardLayout_eng);
            editor.putString(KEYBOARD_LAYOUT_SYM, keyboardLayout_sym);
            editor.putString(SELECT_DICT, selectDict);

            editor.putInt(WRITING_LANGUAGE, writingLanguage);
            editor.putInt(LAST_LANGUAGE, lastLanguage);
            editor.putString(LOCALE_CODE, localeCode);
            editor.putString(CANDIDATE_SYMBOLS, candidateSymbols);
            editor.putInt(EMOJI_SKIN_COLOR_INDEX, emojiSkinColor);
            editor.putInt(EMOJI_WHAT, emojiWhat);

            editor.commit();

        } catch(Exception e) {
            // Callers such as getWritingLanguageSkbCon and getSuitableKeyboardLayout get null and
            // must handle it.
            Glog.e("HIMPreference.getPreferenceInstance error: " + e);
            return null;
        }

        return sharedPreference;
    };

    /**
     * Static path for code that has no instance: the writing language comes from storage, and the
     * layout comes from getSuitableKeyboardLayout. A null store from getPreferenceInstance throws
     * inside the try, so the method returns null.
     */
    public static SkbContainer getWritingLanguageSkbCon(Context service) {
        SkbContainer skbCon;
        SharedPreferences sharedPreference;
        int     writingLanguage;
        int     keyboardLayout;

        try {
            sharedPreference = getPreferenceInstance(service);
            // getPreferenceInstance has just stored a resolved language, so the -1 default should
            // not be reached unless that write failed.
            writingLanguage = sharedPreference.getInt(HIMPreference.WRITING_LANGUAGE, -1);
            keyboardLayout = getSuitableKeyboardLayout(service, 1);

            LangContainer languageContainer = LangContainer.getInstance(service);
            skbCon = languageContainer.getLanguageSkbCon(service,
                    writingLanguage, keyboardLayout);
        } catch(Exception e) {
            Glog.e("HIMPreference.getWritingLanguageSkbCon error: " + e);
            return null;
        }
        return skbCon;
    }

    /**
     * Returns whether the stored Korean layout string selects the keypad the device supports: "2"
     * when sky support is present, otherwise "0" when plain support is present, and false when
     * neither is supported. It reads nothing from the editor.
     */
    public static boolean setHanKeyboardLayout(SharedPreferences.Editor editor, String preference) {
        boolean enable = false;

        // The sky check comes first, so when both are supported only "2" returns true; for
        // example, "0" then gives false.
        if (HIME.Factory.isSupportCheonJiinSky()) {
            enable = preference.compareTo("2") == 0 ? true : false;
        } else if (HIME.Factory.isSupportCheonJiin()) {
            enable = preference.compareTo("0") == 0 ? true : false;
        }

        return enable;
    }

    /**
     * Called once by Create. registerBroadcastReceiver catches its own errors, but a failure in a
     * later step leaves the vibrator or sound unset, and keyPress checks both for null.
     */
    private void create() {
        try {
            registerBroadcastReceiver();
            mVibrateDuration = msService.getResources().getInteger(R.integer.vibrate_duration_short);
            mVibrator = (Vibrator) msService.getSystemService(Context.VIBRATOR_SERVICE);
            mSound = GSound.getInstance(msService);
            if(mSound != null) mSound.createMedia();
        } catch(Exception e) {
            Glog.e("HIMPreference.create error: " + e);
        }
    }

    /**
     * Called by Destroy. The receiver is removed first so no reload can arrive during teardown;
     * the sound media is released last.
     */
    private void destroy() {
        try {
            unregisterBroadcastReceiver();
            if(mVoiceWarningDialog != null) {
                if(mVoiceWarningDialog.isShowing()) {
                    mVoiceWarningDialog.dismiss();
                    mVoiceWarningDialog = null;
                }
            }
            if(mSound != null) mSound.destroyMedia();
        } catch(Exception e) {
            Glog.e("HIMPreference.destroy error: " + e);
        }
    }

    /**
     * One anonymous receiver is registered for two filters: the preference action and package
     * removal. A package-removed intent carries no flag extra, so it reads as 1 and changes
     * nothing.
     */
    private void registerBroadcastReceiver() {
        try {
            mReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    Glog.i("HIMPreference.BroadcastReceiver.onReceive:");

                    // getIntExtra returns the default 1 when the extra is absent.
                    int flag = intent.getIntExtra(msFlagCommandKey, 1);
                    intent.getAction();

                    if(flag == INTENT_FLAG_CHANGE_PREFERENCE) {
                        // Unlike the other keys, a missing sync key resets this field to
                        // SYNC_TIME_VALUE_NONE instead of keeping the current value.
                        mSyncTime = mSharedPreference.getInt(SYNC_TIME, SYNC_TIME_VALUE_NONE);
                        // Each remaining key falls back to the current field, so a key removed
                        // from storage leaves the cached value unchanged.
                        mFontMMS = mSharedPreference.getBoolean(FONT_MMS, mFontMMS);
                        mVibrateOn = mSharedPreference.getBoolean(VIBRATE_ON, mVibrateOn);
                        mShowPopupOn = mSharedPreference.getBoolean(SHOW_POPUP_ON, mShowPopupOn);
                        mSoundOn = mSharedPreference.getBoolean(SOUND_ON, mSoundOn);
                        mShowExtHanja = mSharedPreference.getBoolean(SHOW_EXT_HANJA, mShowExtHanja);
                        mAllowAllJamo = mSharedPreference.getBoolean(ALLOW_ALL_JAMO, mAllowAllJamo);
                        mSwapping = mSharedPreference.getBoolean(SWAPPING_ON, mSwapping);
                        mKeypadCheonJiIn = mSharedPreference.getBoolean(KEYPAD_CHEONJIIN, mKeypadCheonJiIn);
                        mAutoCap = mSharedPreference.getBoolean(AUTO_CAP, mAutoCap);
                        mUseCapsLock = mSharedPreference.getBoolean(USE_CAPS_LOCK, mUseCapsLock);
                        mAutoPunc = mSharedPreference.getBoolean(AUTO_PUNC, mAutoPunc);
                        mShowSuggestion = mSharedPreference.getBoolean(SHOW_SUGGESTION, mShowSuggestion);
                        mWordCompletion = mSharedPreference.getInt(WORD_COMPLETION, mWordCompletion);
                        mSpellCorrection = mSharedPreference.getBoolean(SPELL_CORRECTION, mSpellCorrection);
                        mSuggestStripDockPortrait = mSharedPreference.getInt(SUGGEST_STRIP_DOCK_PORTRAIT, mSuggestStripDockPortrait);
                        mSuggestStripDockLandscape = mSharedPreference.getInt(SUGGEST_STRIP_DOCK_LANDSCAPE, mSuggestStripDockLandscape);
                        mSuggestStripVPosPortrait = mSharedPreference.getInt(SUGGEST_STRIP_VPOS_PORTRAIT, mSuggestStripVPosPortrait);
                        mSuggestStripVPosLandscape = mSharedPreference.getInt(SUGGEST_STRIP_VPOS_LANDSCAPE, mSuggestStripVPosLandscape);
                        for(int i = 0 ; i < MAX_FUZZY_PINYIN ; i++)
                            mFuzzyPinyin[i] = mSharedPreference.getBoolean(FUZZY_PINYIN[i], mFuzzyPinyin[i]);
                        for(int i = 0 ; i < MAX_LANGUAGE_LIST ; i++)
                            mLangList[i] = mSharedPreference.getBoolean(LANGUAGE_LIST[i], mLangList[i]);

                        mDefPrediction = mSharedPreference.getBoolean(DEF_PREDICTION, mDefPrediction);

                        mKeyboardLayout_han = mSharedPreference.getString(KEYBOARD_LAYOUT_HAN, mKeyboardLayout_han);
                        mKeyboardLayout_eng = mSharedPreference.getString(KEYBOARD_LAYOUT_ENG, mKeyboardLayout_eng);
                        mKeyboardLayout_sym = mSharedPreference.getString(KEYBOARD_LAYOUT_SYM, mKeyboardLayout_sym);
                        mKoreanInputMethod = mSharedPreference.getString(KOREAN_INPUT_METHOD, mKoreanInputMethod);
                        mKeyboardTheme = mSharedPreference.getString(KEYBOARD_THEME, mKeyboardTheme);
                        mKeyboardHeight = mSharedPreference.getString(KEYBOARD_HEIGHT, mKeyboardHeight);
                        mVibStrength = mSharedPreference.getInt(VIB_STRENGTH, mVibStrength);
                        mHanjaConvFormat = mSharedPreference.getString(HANJA_CONV_FORMAT, mHanjaConvFormat);
                        mChnSimpTrad = mSharedPreference.getString(CHN_SIMP_TRAD, mChnSimpTrad);
                        mSelectDictGUID = mSharedPreference.getString(SELECT_DICT, mSelectDictGUID);
                        // The same index-to-GUID conversion as in the constructor, applied in case
                        // a settings screen stored a digit.
                        if(mSelectDictGUID.equals("0") || mSelectDictGUID.equals("1") || mSelectDictGUID.equals("2") || mSelectDictGUID.equals("3") || mSelectDictGUID.equals("4")) {
                            mSelectDictGUID = HIMEManager.getInstance(context).getDictGUID(Integer.parseInt(mSelectDictGUID));
                        }
                        mHangulSpellOfPinyin = mSharedPreference.getInt(HANGUL_SPELL_OF_PINYIN, mHangulSpellOfPinyin);

                        // The field is not assigned here, because changeWritingLanguage compares
                        // against the old value and acts only when it differs.
                        int writingLanguage = mSharedPreference.getInt(WRITING_LANGUAGE, mWritingLanguage);
                        HIMPreference.this.changeWritingLanguage(writingLanguage);

                        mEmojiSkinColorIndex = mSharedPreference.getInt(EMOJI_SKIN_COLOR_INDEX, mEmojiSkinColorIndex);
                        mEmojiWhat = mSharedPreference.getInt(EMOJI_WHAT, mEmojiWhat);
                        // Runs last, so the service sees every field already updated.
                        changePreference();
                    }
                };
            };
            mFilter = new IntentFilter(INTENT_ACTION_PREFERENCE);
            // Only the preference action carries the reload flag.
            msService.registerReceiver(mReceiver, mFilter);

            IntentFilter appFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
            // Package-removed intents carry a package URI, and a filter without the data scheme
            // would not match them.
            appFilter.addDataScheme("package");
            msService.registerReceiver(mReceiver, appFilter);
        } catch(Exception e) {
            Glog.e("HIMPreference.registerRestrectedReceiver: " + e);
        }
    };

    /**
     * One unregister call removes the receiver from both filters it was registered with; an error,
     * for example when registration had failed, is logged only.
     */
    private void unregisterBroadcastReceiver() {
        try {
            msService.unregisterReceiver(mReceiver);
        } catch(Exception e) {
            Glog.e("HIMPreference.unregisterRestrectedReceiver failed: "+ e);
        }
    }



    /**
     * Only stores the index. The cached field, the keyboard and any broadcast are left unchanged.
     */
    public void saveWritingLanguage(int writingLang) {
        try {
            SharedPreferences.Editor editor = mSharedPreference.edit();
            editor.putInt(WRITING_LANGUAGE, writingLang);
            editor.commit();
        } catch(Exception e) {
            Glog.e("HIMPreference.saveWritingLanguage error:" + e);
        }
    }

    /**
     * Does nothing when the index equals the cached one. The field is assigned before the
     * container is fetched, so it keeps the new value even if a later step throws.
     */
    public void changeWritingLanguage(int writingLang) {
        try {
            if(mWritingLanguage != writingLang) {
                mWritingLanguage = writingLang;
                int skbType = getSuitableKeyboardLayout(msService, 1);
                SkbContainer skbContainer = mLanguageContainer.getLanguageSkbCon(msService,
                        writingLang, skbType);
                // The Korean layout string must be numeric; otherwise valueOf throws and the error
                // is only logged.
                msService.onWritingLanguageChanged(skbContainer, Integer.valueOf(mKeyboardLayout_han));
            }
        } catch(Exception e) {
            Glog.e("HIMPreference.changeWritingLanguage:" + e);
        }
    }

    /**
     * Forwards a reload to the service; called only from the receiver.
     */
    private void changePreference() {
        Glog.d("HIMPreference.changePreference:");
        msService.onPreferenceChanged();
    }

    /**
     * Both support checks return false when no language container was obtained.
     */
    public final boolean hardKeyboardSupport() {
        return mLanguageContainer != null ? mLanguageContainer.isHardKeyboardSupport() : false;
    }

    public final boolean handWriteSupport() {
        return mLanguageContainer != null ? mLanguageContainer.isHandWriteSupport() : false;
    }

    /**
     * These five flags are read from storage on each call and default to true, so they need no
     * reload broadcast.
     */
    public final boolean autoSpace() {
        return mSharedPreference.getBoolean(AUTO_SPACE, true);
    }

    public final boolean josaMode() {
        return mSharedPreference.getBoolean(AUTO_JOSA, true);
    }

    public final boolean autoWord() {
        return mSharedPreference.getBoolean(AUTO_WORD, true);
    }
    public final boolean autoContact() {
        return mSharedPreference.getBoolean(AUTO_CONTACT, true);
    }

    public final boolean correctionOn() {
        return mSharedPreference.getBoolean(CORRECTION, true);
    }

    /**
     * Returns an empty string when there is no container or the lookup throws.
     */
    public final String getImeName() {
        try {
            if(mLanguageContainer != null) {
                return mLanguageContainer.getImeName(msService);
            }
        } catch(Exception e) {
            Glog.e("HIMPreference.getImeName error:" + e);
        }
        return "";
    }
    /**
     * Cached copy of the last language, written through msInstance by getLastLanguage and
     * setLastLanguage.
     */
    private int mLastLang;

    private GSound mSound;
    private Vibrator mVibrator;
    /**
     * Loaded from resources in create.
     */
    private long mVibrateDuration;
    /**
     * Dismissed in destroy only while it is showing.
     */
    private AlertDialog mVoiceWarningDialog;

    public int getEmojiWhat() {
        return mEmojiWhat;
    }

    public int getEmojiSkinColorIndex() {
        return mEmojiSkinColorIndex;
    }

    /**
     * Reads the prefixed key, returning 0 for a GUID never synced, and updates the map entry as a
     * side effect.
     */
    public long getLatestSyncTime(String dictGUID) {
        String key = LATEST_SYNC_TIME + dictGUID;
        mLatestSyncTime.put(dictGUID, mSharedPreference.getLong(key, 0));
        return mSharedPreference.getLong(key, 0);
    }

    /**
     * Rereads the stored value, so changes made since the last broadcast are seen.
     */
    public int getSyncTime() {
        return mSyncTime = mSharedPreference.getInt(SYNC_TIME, SYNC_TIME_VALUE_NONE);
    }

    /**
     * When the key is missing, the current time is returned and cached but not stored.
     */
    public long getSyncTimeAtTime() {
        Date date = new Date(System.currentTimeMillis());
        return mSyncTimeAtTime = mSharedPreference.getLong(SYNC_TIME_AT_TIME, date.getTime());
    }

    public long getSyncTimePeriod() {
        Date date = new Date(System.currentTimeMillis());
        return mSyncTimePeriod = mSharedPreference.getLong(SYNC_TIME_PERIOD, date.getTime());
    }

    /**
     * Commits only the stored value.
     */
    public void setCandidateSymbols(String symbols) {
        SharedPreferences.Editor editor = mSharedPreference.edit();
        editor.putString(CANDIDATE_SYMBOLS, symbols);
        editor.commit();
    }

    /**
     * Compares the locale code of the new configuration with the stored one, and always records
     * the new code in mCurrentLocale.
     */
    public void configurationChanged(Configuration configuration) {
        try {
            String localeCode = HIME.getCurrentLocale(configuration).toString();
            String savedLocaleCode = mSharedPreference.getString(LOCALE_CODE, "");
            mCurrentLocale = localeCode;
            // switch the writing language when the system locale has changed
            if(savedLocaleCode.compareTo(localeCode) != 0) {
                // For example, with the stored code "en_US" and a new code "ko_KR" that maps to an
                // index, both are stored and the language switches; if the code maps to -1,
                // nothing is stored, so the same comparison runs again on the next change.
                int languageInd = mLanguageContainer.localeToLanguageInd(HIME.getCurrentLocale(configuration));
                if(languageInd != -1) {
                    SharedPreferences.Editor editor = mSharedPreference.edit();
                    editor.putInt(WRITING_LANGUAGE, languageInd);
                    editor.putString(LOCALE_CODE, localeCode);
                    editor.commit();
                    changeWritingLanguage(languageInd);
                }
            }
        } catch(Exception e) {
            Glog.e("HIMPreference.configurationChanged error: " + e);
        }
    }

    private SharedPreferences getSharedPreference() {
        return mSharedPreference;
    }

    /**
     * Uses the cached writing language and a layout from getSuitableKeyboardLayout; null is
     * returned on any error.
     */
    public SkbContainer getWritingLanguageSkbCon() {
        try {
            int skbType = getSuitableKeyboardLayout(msService, 1);
            return mLanguageContainer.getLanguageSkbCon(msService, mWritingLanguage, skbType);
        } catch(Exception e) {
            Glog.e("HIMPreference.writingLanguageSkbCon error:" + e);
            return null;
        }
    }

    /**
     * True only when plain support is present and the Korean layout string is exactly "0".
     */
    public boolean isCheonJiInEnable() {
        return HIME.Factory.isSupportCheonJiin() && mKeyboardLayout_han.compareTo("0") == 0;
    }

    /**
     * True only when sky support is present and the Korean layout string is exactly "2".
     */
    public boolean isSkyEnable() {
        return HIME.Factory.isSupportCheonJiinSky() && mKeyboardLayout_han.compareTo("2") == 0;
    }

    /**
     * True when the container holds a single language and supports handwriting.
     */
    public final boolean isHandWritingOnlyContainer() {
        return !isMultifulLangContainer() && handWriteSupport();
    }

    public final boolean isMultifulLangContainer() {
        try {
            if(mLanguageContainer != null) {
                return mLanguageContainer.isMultifulContainer();
            }
        } catch(Exception e) {
            Glog.e("HIMPreference.isMultifulLangContainer error:" + e);
        }
        return false;
    }

    public final boolean useCapsLock() {
        return mUseCapsLock;
    }

    public final boolean keypadCheonJiIn() {
        return mKeypadCheonJiIn;
    }

    /**
     * Returns the cached auto-cap setting only for input types that carry one of three flag bits;
     * otherwise it always returns false.
     */
    public final boolean autoCap(int inputType) {
        // auto capitalization only for inputs with a capitalization flag set
        int capFlags = inputType & 0xfff000;
        // For example, inputType 0x4001 masks to 0x4000, which passes, so mAutoCap is returned;
        // inputType 0x0001 masks to 0 and returns false.
        if((capFlags & 0x1000) != 0x1000 && (capFlags & 0x4000) != 0x4000 && (capFlags & 0x2000) != 0x2000) {
            return false;
        }
        return mAutoCap;
    }

    public final boolean autoPunc() {
        return mAutoPunc;
    }

    public final int wordCompletion() {
        return mWordCompletion;
    }

    public final int emojiSkinColorIndex() {
        return mEmojiSkinColorIndex;
    }

    public final boolean showSuggestion() {
        return mShowSuggestion;
    }

    public final boolean spellCorrection() {
        return mSpellCorrection;
    }

    /**
     * Maps a null login to an empty string, so callers never see null.
     */
    public final String getLoginID(Context context) {
        String loginID = HIMEManager.getInstance(context).getLoginID();
        return loginID == null ? "" : loginID;
    }

    /**
     * Rereads storage with a default of false and updates the cached flag that keyPress uses.
     */
    public boolean getVibOn() {
        return mVibrateOn = mSharedPreference.getBoolean(VIBRATE_ON, false);
    }

    public final int writingLanguage() {
        return mWritingLanguage;
    }

    /**
     * mWritingLanguage must lie within 0 to 2, or the array access throws.
     */
    public final String getWritingLang() {
        return LANGUAGE_LIST[mWritingLanguage];
    }

    /**
     * Rereads storage with the factory default and caches the result on the singleton.
     */
    public int getLastLanguage() {
        msInstance.mLastLang = mSharedPreference.getInt(LAST_LANGUAGE, HIME.Factory.mFsLastLang);
        return msInstance.mLastLang;
    }

    /**
     * The singleton's cache is updated before the commit, so it holds the new value even if the
     * commit throws.
     */
    public void setLastLanguage(int lastLang) {
        msInstance.mLastLang = lastLang;
        try {
            SharedPreferences.Editor editor = mSharedPreference.edit();
            editor.putInt(LAST_LANGUAGE, lastLang);
            editor.commit();
        } catch(Exception e) {
            Glog.e("HIMPreference.saveWritingLanguage error:" + e);
        }
    }

    /**
     * Parses the stored Korean layout string and maps it through the private overload; a
     * non-numeric string throws NumberFormatException.
     */
    public static int getHanKeyboardLayout(SharedPreferences preferences) {
        return getHanKeyboardLayout(Integer.valueOf(preferences.getString(KEYBOARD_LAYOUT_HAN, HIME.Factory.mFsKeyboardLayout_han)).intValue());
    }

    /**
     * Parses the cached value; the Summary variant below rereads storage first.
     */
    public int getHanInputMethod() {
        return Integer.valueOf(msInstance.mKoreanInputMethod);
    }

    /**
     * Rereads storage before parsing, so a settings screen sees a value stored since the last
     * broadcast.
     */
    public int getHanInputMethodForSummary() {
        msInstance.mKoreanInputMethod = mSharedPreference.getString(KOREAN_INPUT_METHOD, HIME.Factory.mFsKoreanInputMethod);
        return Integer.valueOf(msInstance.mKoreanInputMethod);
    }

    /**
     * Both the theme and the height are stored as strings and parsed on each call.
     */
    public int getKeyboardTheme() {
        msInstance.mKeyboardTheme = mSharedPreference.getString(KEYBOARD_THEME, HIME.Factory.mFsKeyboardTheme);
        return Integer.valueOf(msInstance.mKeyboardTheme);
    }

    public int getKeyboardHeight() {
        msInstance.mKeyboardHeight = mSharedPreference.getString(KEYBOARD_HEIGHT, HIME.Factory.mFsKeyboardHeight);
        return Integer.valueOf(msInstance.mKeyboardHeight);
    }

    public int getVibStrength() {
        msInstance.mVibStrength = mSharedPreference.getInt(VIB_STRENGTH, HIME.Factory.mFsVibStrength);
        return msInstance.mVibStrength;
    }

    /**
     * Cached value; getHanjaConvSummary rereads storage first.
     */
    public int getHanjaConvFormat() {
        return Integer.valueOf(msInstance.mHanjaConvFormat);
    }

    public int getHanjaConvSummary() {
        msInstance.mHanjaConvFormat = mSharedPreference.getString(HANJA_CONV_FORMAT, HIME.Factory.mFsHanjaConvFormat);
        return Integer.valueOf(msInstance.mHanjaConvFormat);
    }

    /**
     * Cached value; getChnSimpTradSummary rereads storage first.
     */
    public int getChnSimpTrad() {
        return Integer.valueOf(msInstance.mChnSimpTrad);
    }

    public int getChnSimpTradSummary() {
        msInstance.mChnSimpTrad = mSharedPreference.getString(CHN_SIMP_TRAD, HIME.Factory.mFsChnSimpTrad);
        return Integer.valueOf(msInstance.mChnSimpTrad);
    }

    public int getHangulSpellOfPinyin() {
        return msInstance.mHangulSpellOfPinyin;
    }

    /**
     * Inverse of the stored show-extended flag, which defaults to false, so filtering is on by
     * default.
     */
    public boolean getFilterOutExtHaja() {
        return !msInstance.mShowExtHanja;
    }

    public int getHangulSpellOfPinyinSummary() {
        msInstance.mHangulSpellOfPinyin = mSharedPreference.getInt(HANGUL_SPELL_OF_PINYIN, HIME.Factory.mHangulSpellOfPinyinDef);
        return msInstance.mHangulSpellOfPinyin;
    }

    // with sky support, layouts 1..2 map to 0 and higher layouts to 1
    private static int getHanKeyboardLayout(int layout) {
        // For example, with sky support, layout 3 becomes 1 and layout 2 becomes 0; without sky
        // support, or for layout 0, the value passes unchanged.
        if(HIME.Factory.isSupportCheonJiinSky() && layout > 0) {
            if(layout <= 2) {
                layout = 0;
            } else {
                layout = 1;
            }
        }
        return layout;
    }

    /**
     * The skbType argument is not read. The Korean layout comes from the instance cache when one
     * exists, otherwise from storage.
     */
    public static int getSuitableKeyboardLayout(Context context, int skbType) {
        HIMPreference instance = msInstance;
        int hanKeyboardLayout;
        if(instance != null) {
            hanKeyboardLayout = getHanKeyboardLayout(Integer.valueOf(instance.mKeyboardLayout_han).intValue());
        } else {
            Glog.i("HIMPreference.getSuitableKeyboardLayout: new SharedPreferences");
            // getPreferenceInstance may return null here, and then getHanKeyboardLayout throws out
            // of this method.
            hanKeyboardLayout = getHanKeyboardLayout(getPreferenceInstance(context));
        }
        // For example, stored "0" gives 0 in portrait and 1 in landscape; with sky support, stored
        // "2" maps to 0 and so also gives 1 in landscape.
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // layout 0 is replaced by layout 1 in landscape
        return hanKeyboardLayout == 0 && landscape ? 1 : hanKeyboardLayout;
    }

    /**
     * Commits only when the value changes, so repeated calls with the same flag do not write.
     */
    public final void setDefPrediction(boolean defPrediction) {
        if(mDefPrediction != defPrediction) {
            mDefPrediction = defPrediction;
            SharedPreferences.Editor editor = mSharedPreference.edit();
            editor.putBoolean(DEF_PREDICTION, mDefPrediction);
            editor.commit();
        }
    }

    /**
     * Any orientation other than landscape, including undefined, returns the portrait value.
     */
    public final int getSuggestStripDock(int orientation) {
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return mSuggestStripDockLandscape;
        }
        return mSuggestStripDockPortrait;
    }

    public final boolean getSwappingEnable() {
        return mSwapping;
    }

    public final boolean getShowPopupEnable() {
        return mShowPopupOn;
    }

    public final boolean getAllowAllJamo() {
        return mAllowAllJamo;
    }

    public final boolean getFontMMSEnable() {
        return mFontMMS;
    }

    public final int getSuggestStripVPos(int orientation) {
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return mSuggestStripVPosLandscape;
        }
        return mSuggestStripVPosPortrait;
    }

    /**
     * Converts a stored digit to a GUID on read. When the chosen dictionary has no main file, it
     * switches to any valid GUID and stores that choice, so the fallback persists.
     */
    public final String getSelectDictGUID(Context context) {
        Glog.d("#### getSelectDictGUID : mSelectDictGUID = " + mSelectDictGUID);
        // Matches the digits 0, 1, 2, 4 and 5, which differs from the 0 to 4 set handled in the
        // constructor.
        if(mSelectDictGUID.equals("0") || mSelectDictGUID.equals("1") || mSelectDictGUID.equals("2")
                || mSelectDictGUID.equals("4") || mSelectDictGUID.equals("5")) {
            mSelectDictGUID = HIMEManager.getInstance(context).getDictGUID(Integer.parseInt(mSelectDictGUID));
            Glog.d("#### getSelectDictGUID : Change index to GUID = " + mSelectDictGUID);
        }
        // fall back to any valid dictionary when the selected one has no file
        if(HIMEManager.getInstance(context).getMainDictFileName(mSelectDictGUID).length() == 0) {
            // The replacement GUID is stored immediately, so the next call finds a file and skips
            // this branch.
            mSelectDictGUID = HIMEManager.getInstance(context).getValidAnyGUID();
            SharedPreferences.Editor editor = mSharedPreference.edit();
            editor.putString(SELECT_DICT, mSelectDictGUID);
            editor.commit();
        }
        return mSelectDictGUID;
    }

    /**
     * Updates one orientation's pair in memory, then rewrites all four keys, so the other
     * orientation's stored values are rewritten unchanged.
     */
    public final void setSuggestStripDockPos(int orientation, int dock, int vPos) {
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSuggestStripDockLandscape = dock;
            mSuggestStripVPosLandscape = vPos;
        } else {
            mSuggestStripDockPortrait = dock;
            mSuggestStripVPosPortrait = vPos;
        }
        SharedPreferences.Editor editor = mSharedPreference.edit();
        editor.putInt(SUGGEST_STRIP_DOCK_PORTRAIT, mSuggestStripDockPortrait);
        editor.putInt(SUGGEST_STRIP_DOCK_LANDSCAPE, mSuggestStripDockLandscape);
        editor.putInt(SUGGEST_STRIP_VPOS_PORTRAIT, mSuggestStripVPosPortrait);
        editor.putInt(SUGGEST_STRIP_VPOS_LANDSCAPE, mSuggestStripVPosLandscape);
        editor.commit();
    }

    /**
     * Copies the flags into the caller's array only when its length is exactly 5; otherwise it
     * returns false and leaves the array untouched.
     */
    public final boolean getFuzzyPinyin(boolean[] fuzzyPinyin) {
        if(mFuzzyPinyin != null && fuzzyPinyin != null && fuzzyPinyin.length == mFuzzyPinyin.length) {
            for(int i = 0 ; i < mFuzzyPinyin.length ; i++)
                fuzzyPinyin[i] = mFuzzyPinyin[i];
            return true;
        }
        return false;
    }

    /**
     * The strength is the vibration's length in milliseconds (the vibration-strength values).
     * VibrationEffect exists only from API 26; older versions use the plain duration overload. Any
     * failure, including a null vibrator, is ignored so typing is never interrupted.
     */
    public void vibrate(int strength) {
        try {
            if(Build.VERSION.SDK_INT >= 26) {
                mVibrator.vibrate(VibrationEffect.createOneShot(strength, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                mVibrator.vibrate(strength);
            }
        } catch(Exception e) {}
    }

    /**
     * Plays sound code 0, then vibrates for mVibStrength. msService.mInputView must be set when
     * sound is on, because its context is read outside any try.
     */
    public void keyPress() {
        if(mSoundOn) {
            if(mSound != null) {
                mSound.playSoundEffect(msService.mInputView.getContext(), 0);
            }
        }
        if(mVibrateOn && mVibrator != null) {
            vibrate(mVibStrength);
        }
    }

    /**
     * Keys that ImsSoftKeyboard does not report as playable produce neither sound nor vibration;
     * playable keys pass their primary code to the sound effect.
     */
    public void keyPress(Keyboard.Key key) {
        if(ImsSoftKeyboard.isKeyPlayable(key)) {
            if(mSoundOn) {
                if(mSound != null) {
                    mSound.playSoundEffect(msService.mInputView.getContext(), ImsSoftKeyboard.getPrimaryCode(key));
                }
            }
            if(mVibrateOn && mVibrator != null) {
                vibrate(mVibStrength);
            }
        }
    }

    /**
     * Same as the no-argument form, but the caller's code selects the sound effect.
     */
    public void keyPress(int primaryCode) {
        if(mSoundOn) {
            if(mSound != null) {
                mSound.playSoundEffect(msService.mInputView.getContext(), primaryCode);
            }
        }
        if(mVibrateOn && mVibrator != null) {
            vibrate(mVibStrength);
        }
    }

    /**
     * Both arguments are ignored. Any change triggers a full reload by the receiver, and nothing
     * is sent before Create or after Destroy.
     */
    public static void changedPreference(SharedPreferences preferences, String key) {
        if(msService != null) {
            Intent intent = new Intent(INTENT_ACTION_PREFERENCE);
            intent.putExtra(msFlagCommandKey, INTENT_FLAG_CHANGE_PREFERENCE);
            msService.sendBroadcast(intent);
        }
    }

    /**
     * Always returns false, whatever the context.
     */
    public static boolean isWritingLanguageUserDicSupport(Context context) {
        return false;
    }

    /**
     * Returns factory symbol sets, the Chinese set when fullWidth is true; the stored
     * CANDIDATE_SYMBOLS value is not read here.
     */
    public final String getCandidateSymbols(boolean fullWidth) {
        if(fullWidth) {
            return HIME.Factory.mFsCandidateSymbolsChinese;
        }
        return HIME.Factory.mFsCandidateSymbols;
    }
}
