/*
 * Routes every key the input method receives, from the on-screen keyboard, from a hardware
 * keyboard or from a numeric keypad table, to one pluggable composing engine held in mInputClass.
 * The engine's composing and result strings then go to the editor through the InputConnection, and
 * its candidates, symbols, Hanja or emoji go to the horizontal or vertical candidate strip. Most
 * key paths end in putKey, which either commits a character directly or hands it to the engine and
 * then redraws the composition and candidates. Mode state is shared by all paths: mLastSkbMode,
 * mUserSkbKorEng and mUserSkbSymMode hold the current, language and symbol modes, and
 * mIsHardKeyInserted records where the last keys came from. The service is expected to call
 * Create, then startInputView (which runs startInput), and later finishInputView and finishInput,
 * with Destroy last.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.elsavan.android.hime.HIME;
import com.elsavan.android.hime.HIMEManager;
import com.elsavan.android.hime.HIMPreference;
import com.elsavan.android.hime.R;
import com.elsavan.android.skbs.HkbKeyboards;
import com.elsavan.android.skbs.SkbContainer;
import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.Int;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Implements the strip callbacks (pick, badge, emoji, expand) so both candidate strips report back
 * here. Only one engine instance is live at a time. setSoftKeyboard, setHardKeyboard and
 * setUserDicInputMode replace it whenever the active keyboard's mode names a different input
 * class.
 */
public class ImsComposer implements PopupViewBase.SuggestStripHandler {
    /**
     * Character codes handed to the engine through putKey. KEYCODE_BACK is what putDeleteKey
     * sends, and putKey checks for it to wipe the composing region when the engine returns an
     * empty result.
     */
    public static final int KEYCODE_BACK = 8;
    public static final int KEYCODE_SPACE = 32;
    public static final int KEYCODE_ENTER = 10;

    /**
     * sendBackspace sends a second DEL only when its delay argument is above this value. A delay
     * of 21 deletes twice; a delay of 20 deletes once.
     */
    private static final int DELETE_ACCELERATE_AT = 20;

    /**
     * Values for mPrivateForceMode, which startInput resets to NONE. sendEnter sends a raw ENTER
     * key event for any value other than ABC and KOR. IP_ONLY makes getSuitableSkbLayout use mode
     * 10's layout and turns off language and mode changes.
     */
    public static final int PRIVATE_FORCE_MODE_NONE = 0;
    public static final int PRIVATE_FORCE_MODE_ABC = 1;
    public static final int PRIVATE_FORCE_MODE_NUM = 2;
    public static final int PRIVATE_FORCE_MODE_KOR = 3;
    public static final int PRIVATE_FORCE_MODE_NUM_ONLY = 4;
    public static final int PRIVATE_FORCE_MODE_IP_ONLY = 5;
    public static final int PRIVATE_FORCE_MODE_NATE_IME = 6;

    public static final int[] NUMPAD_HANGUL_TABLE = {65, 72, 73, 74, 69, 70, 71, 66, 67, 68};

    private final int CHEONJIIN_DOT_KEY = 16;
    private final int CHEONJIIN_SYM_KEY = 18;
    private final int ENG_3X4_SYM_KEY = 1;
    private final int ENG_3X4_DOT_KEY = 17;
    private final int ENG_3X4_DOT_COM_KEY = 18;

    /**
     * Set by initInputEngineValues from the dictionary locale. When true, commitAutoPunc uses
     * U+3002 instead of '.' in Chinese modes, and putKey no longer resets the engine after its
     * composing string empties.
     */
    private boolean isChineseDictLoaded;

    /**
     * ImsInput.create runs before the constructor so that ImsInput's static state exists when the
     * constructor calls ImsInput.Create for the first engine.
     */
    public static ImsComposer Create(HIME service) {
        ImsInput.create(service);
        return new ImsComposer(service);
    }

    /**
     * Only ImsInput's static state is released. The composer passed in, with its engine and
     * timers, is left as it is.
     */
    public static void Destroy(ImsComposer composer) {
        ImsInput.destroy();
    }

    private HIME mService;

    private ImsSoftInputView mInputView;
    private ImsSuggestStripVertical mSuggestStripVertical;
    private boolean mSymbolSuggestion;

    int mCount = 0;

    /**
     * These two flags gate features together. When both are false, putKey drops keys in Chinese
     * modes, language cycling leaves Chinese modes, onSoftSpaceLong offers no Hanja, and
     * getHanInputMethod turns method 1 into 0.
     */
    private boolean mTrialMode = true;
    private boolean mSubscribed;

    /**
     * mComposing mirrors the text last set as composing in the editor; finishComposing does
     * nothing in the editor while it is empty. updateCompose has the engine fill mConfirm next to
     * it.
     */
    private SpannableStringBuilder mComposing = new SpannableStringBuilder();
    private SpannableStringBuilder mConfirm = new SpannableStringBuilder();
    /**
     * updateCompose returns early without resending when the new composing text equals this string
     * and the key is not a popup key. finishInputView sets it to null.
     */
    private String mStrBeforeCompo;

    private CharacterStyle mBackColorComposing = new BackgroundColorSpan(0xffc0c0c0);
    /**
     * The underline is reattached over the whole composing text each time that text is rebuilt.
     * clearSpan strips it when a multi-tap timer fires, so the text stays composing but no longer
     * shows as pending.
     */
    private CharacterStyle mUnderlineComposing = new UnderlineSpan();

    /**
     * mHanjaSuggestion is true while the strip lists Hanja for the converted Hangul;
     * mEmojiSuggestion is true while it lists emoji. Either one turns digit keys and D-pad keys
     * into candidate navigation in onHardKey and processNoneComposeKey.
     */
    private boolean mHanjaSuggestion;
    private boolean mEmojiSuggestion = false;

    private StringBuilder mInsertText = new StringBuilder();

    /**
     * Engine class name taken from the active keyboard's mode. isInputClassAvail needs it to be
     * non-empty as well as mInputClass to be non-null.
     */
    private String mInputClassName = new String();
    public ImsInput mInputClass = null;
    /**
     * Set when onKeyDown consumes a key and cleared by onKeyUp. While it is set, auto-repeats of
     * that key are swallowed even when no handler takes them.
     */
    protected boolean prevProcessedKey;

    /**
     * Copied from the EditorInfo in startInput. mInputType drives number-pad, ASCII, prediction
     * and category decisions; mImeOptions sets the keyboard's action key and the Alt+Enter choice.
     */
    private int mInputType = 0;
    private int mImeOptions = 0;
    /**
     * Configuration values as last seen. configurationChanged compares the new orientation and
     * hardKeyboardHidden against them before storing the new ones, and isHardKeyboard reads the
     * stored keyboard type and visibility.
     */
    public int mOrientation = 0;
    private int mHardKeyboardType = 0;
    private int mHardKeyboardHidden = 0;
    /**
     * Both strings are loaded from resources once, in the constructor. isWordSeparator and
     * isPunctuationOrSymbol test whether a single character occurs anywhere in them.
     */
    private String mWordSeparators;

    private String mPunctuationSymbols;

    private boolean mHardKeyboardSupport;
    private boolean mUseCapsLock;
    private SkbContainer mKeyboardCon;
    /**
     * Preference copies. The constructor reads them, startInput reads them again for each field,
     * and setSoftKeyboard and setHardKeyboard push spell correction and word completion into each
     * new engine.
     */
    private boolean mAutoCapitalize;
    private boolean mAutoPunctuation;
    private boolean mSpellCorrection;
    private int mWordCompletion;
    private boolean mShowSuggestion;

    private boolean mShowSpell;

    /**
     * Skin color index in the range 0 to 5 (setEmojiMode wraps 6 back to 0) and the last emoji
     * category. Both are persisted through writeEmojiSkinColorIndex and writeEmojiWhat.
     */
    private int mEmojiSkinColorIndex;
    private int mEmojiWhat;
    public boolean mCompletionOn;

    /**
     * Counts presses on emoji category 1. The first press only counts; later presses cycle the
     * skin color. It is reset whenever another category is chosen or disableEmoji runs.
     */
    private int mEmojiHumanClickCount;

    /**
     * While either flag is set, updateMetaState returns at once, so shift and alt states are not
     * recomputed in the middle of a multi-tap sequence or while delete is held.
     */
    private boolean mInMultiTap;
    private boolean mInDelete;

    /**
     * Mode numbers, with -1 meaning unset. mLastSkbMode is the mode to restore, mUserSkbKorEng the
     * last language mode and mUserSkbSymMode the last symbol or number mode. getDefaultMode may
     * overwrite mLastSkbMode from mUserSkbKorEng.
     */
    public int mLastSkbMode;
    public int mUserSkbSymMode;
    public int mUserSkbKorEng;
    /**
     * Hardware keyboard session. onKeyDown builds it on first use, and finishInput drops it so the
     * next field builds a fresh one.
     */
    private HkbKeyboards mHardKeyboards;

    public boolean mMMSEnable;
    /**
     * Both are public. sendSpace sets mSpaceKey to true and nothing in this class clears it;
     * mMMSEnable mirrors the font MMS preference at each soft keyboard rebuild.
     */
    public boolean mSpaceKey;

    private boolean mIsTimeOut;

    /**
     * True while input comes from hardware, as reported by onKeyFromHard. Strips redisplay their
     * badges with this value whenever they are refilled.
     */
    private boolean mOnKeyFromHard;

    /**
     * startInput resets every one of these to false or 0. They are read by getSuitablePredict, the
     * arrow handlers, sendEnter, getSuitableSkbLayout and the enter-key state set in
     * setSoftKeyboard.
     */
    private boolean mPrivateNoExtractUI;
    private boolean mPrivateForceArrowEvent;
    private boolean mPrivateForcePrediction;
    private boolean mPrivateForce3x4;

    private int mPrivateForceMode;
    private boolean mPrivateDisableEnter;
    private boolean mVoiceAware;

    /**
     * Three independent timers on the thread that built the composer. Notify tells the engine a
     * multi-tap pause ended, clear only drops the underline, and shift closes the double-shift
     * window.
     */
    private Handler mTimerHandlerNotify;
    private Runnable mTimerRunnableNotify;
    private Handler mTimerHandlerClear;
    private Runnable mTimerRunnableClear;
    private Handler mTimerHandlerShift;
    private Runnable mTimerRunnableShift;
    /**
     * State of the shift double-press window: 0 means idle, 1 means a press is waiting, and 2
     * means the 300 ms timer fired.
     */
    private int mEndTimerShift = 0;
    /**
     * Where the last keys came from: 0 is the soft keyboard, 1 a plain hardware key and 2 a
     * hardware key mapped through a keypad combination table. onHardKey sets it; onKey and
     * setSoftKeyboard reset it to 0.
     */
    private int mIsHardKeyInserted = 0;

    /**
     * Tone index counter. It starts at -1 so the first onSoftCpTone call, which pre-increments,
     * asks putTone for index 0.
     */
    protected int mToneCnt = -1;

    /**
     * Every field is re-created here, so a composer never shares buffers or spans with another
     * one. Any exception is logged and swallowed, which leaves the fields after the failing step
     * at their defaults.
     */
    private ImsComposer(HIME service) {
        try {
            HIMPreference pref = HIMPreference.getStaticInstance();

            mService = service;
            mInputView = null;

            mComposing = new SpannableStringBuilder();
            mConfirm = new SpannableStringBuilder();

            mBackColorComposing = new BackgroundColorSpan(0xffc0c0c0);
            mUnderlineComposing = new UnderlineSpan();

            mInsertText = new StringBuilder();

            mInputClassName = new String();
            mInputClass = null;

            mInputType = 0;
            mImeOptions = 0;
            // Caching the orientation and hardware keyboard state here gives configurationChanged
            // a baseline to compare against.
            mOrientation = mService.getResources().getConfiguration().orientation;
            mHardKeyboardType = mService.getResources().getConfiguration().keyboard;
            mHardKeyboardHidden = mService.getResources().getConfiguration().hardKeyboardHidden;
            mWordSeparators = mService.getResources().getString(R.string.word_separators);
            mPunctuationSymbols = mService.getResources().getString(R.string.punctuation_and_symbols);

            mHardKeyboardSupport = pref.hardKeyboardSupport();
            mUseCapsLock = pref.useCapsLock();
            mKeyboardCon = pref.getWritingLanguageSkbCon();
            if (mKeyboardCon == null) {
                Glog.d("#### mKeyboardCon == null");
            }

            // The first engine comes from the preferred container's keyboard for mode 100, with
            // layout 1, category 0 and index 0. setSoftKeyboard or setHardKeyboard later replaces
            // it if a different class is needed.
            mInputClass = ImsInput.Create(mKeyboardCon.getSoftKeyboard(mService, 1, 0, 100,
                    R.id.mode_normal, 0, false, mUseCapsLock).getSkbMode());
            if (mInputClass == null) {
                Glog.d("#### mInputClass == null");
            }

            mAutoCapitalize = pref.autoCap(mInputType);
            mAutoPunctuation = pref.autoPunc();
            mSpellCorrection = pref.spellCorrection();
            mWordCompletion = pref.wordCompletion();
            mShowSuggestion = pref.showSuggestion();
            mEmojiSkinColorIndex = pref.getEmojiSkinColorIndex();
            mEmojiWhat = pref.getEmojiWhat();

            Glog.d("#### -----------------------8");

            // The saved language passes through getDefaultMode while mUserSkbKorEng is still -1. A
            // saved number mode such as 9 therefore becomes -1, which getSuitableSkbMode later
            // turns into the default mode.
            mLastSkbMode = pref.getLastLanguage();

            mUserSkbSymMode = -1;
            mUserSkbKorEng = -1;

            mLastSkbMode = getDefaultMode();

            mTimerHandlerNotify = new Handler();
            // Posted for 800 ms by putKey when the engine needs a timer. On expiry the engine is
            // told the tap window closed, and the underline is removed while the text stays
            // composing.
            mTimerRunnableNotify = new Runnable() {
                @Override
                public void run() {
                    Glog.d("ImsComposer.ImsCOmposer: Timer Expired 1!!="
                            + mInputClass.timerExpired());
                    mInputClass.notifyTimerExpire();
                    clearSpan();
                }
            };

            mTimerHandlerClear = new Handler();
            mTimerRunnableClear = new Runnable() {
                @Override
                public void run() {
                    Glog.d("ImsComposer.ImsCOmposer: Timer Expired 2!! = "
                            + mInputClass.timerExpired());
                    clearSpan();
                }
            };
            mEndTimerShift = 0;
            mTimerHandlerShift = new Handler();
            // Fires 300 ms after a shift press. Setting 2 means a later shift press no longer
            // counts as the second half of a double press.
            mTimerRunnableShift = new Runnable() {
                @Override
                public void run() {
                    Glog.d("ImsComposer.ImsCOmposer: Shift Timer Expired");
                    mEndTimerShift = 2;
                }
            };
            mIsHardKeyInserted = 0;
            mEmojiSuggestion = false;
            mToneCnt = -1;
        } catch (Exception e) {
            Glog.e("ImsComposer error: " + e);
        }
    }

    /**
     * Badges, such as the numbers for picking candidates, are shown only for hardware input.
     * Switching back to touch also clears the view's hardware meta indicators.
     */
    @Override
    public void onKeyFromHard(boolean onKeyFromHard) {
        if (mInputView != null) {
            Glog.d("onKeyFromHard=" + onKeyFromHard);

            mOnKeyFromHard = onKeyFromHard;
            showBadgeCandidate(onKeyFromHard);
            if (!onKeyFromHard) {
                mInputView.setHwMetaStatus(false, false, false);
            }
        }
    }

    /**
     * The shift timer is separate and is not cancelled here. It only ever changes mEndTimerShift.
     */
    public void removeTimerCallbacks() {
        if (mTimerHandlerClear != null)
            mTimerHandlerClear.removeCallbacks(mTimerRunnableClear);
        if (mTimerHandlerNotify != null)
            mTimerHandlerNotify.removeCallbacks(mTimerRunnableNotify);
    }

    /**
     * The candidate view ends up shown whatever the argument is. The argument only switches the
     * spell layout, expand button, highlight and composing view together, with setting button 2
     * set the other way.
     */
    private void setCandidateViewShown(boolean shown) {
        mService.setCandidatesViewShown(false);
        mService.mAlphaWordListViewContainer.showSpellLayout(shown);
        mService.mAlphaWordListViewContainer.showSettingButton2(!shown);
        mService.mAlphaWordListViewContainer.showButtonExpand(shown);
        mService.mAlphaWordListView.enableHighlight(shown);
        mService.showComposing(shown);
        mService.setCandidatesViewShown(true);

    }

    /**
     * Resolves the default mode from licence state and writing language. When subscribed or in
     * trial and getWritingLang returns the cn_en_ko or cn_en literal, the result is 1 if the
     * engine supports Han-Chinese input, 3 if it does not, and 1 if there is no engine. Otherwise
     * cn_en gives 0, and anything else gives the Hangul mode chosen in preferences.
     */
    private int getDefault() {
        if ((mSubscribed || mTrialMode)
                && (HIME.getPreference().getWritingLang() == "cn_en_ko" || HIME
                        .getPreference().getWritingLang() == "cn_en")) {
            if (mInputClass != null) {
                if (mInputClass.isSupportHanChnInput()) {
                    Glog.i("getDefaultMode(): isSupportHanChnInput == true");
                    return 1;
                } else {
                    Glog.i("getDefaultMode(): isSupportHanChnInput == false");
                    return 3;
                }
            }
            Glog.i("ERROR - getDefaultMode(): mInputClass == null");
            return 1;
        } else if (HIME.getPreference().getWritingLang() == "cn_en") {
            return 0;
        } else
            return getCurrentHangulInputMode();
    }

    /**
     * -1 and 100 both mean use getDefault. A number mode is first replaced by mUserSkbKorEng and
     * stored. For example, with mLastSkbMode 9 and mUserSkbKorEng 4, mLastSkbMode becomes 4 and 4
     * is returned; if mUserSkbKorEng were 100, getDefault would decide.
     */
    public int getDefaultMode() {
        if (mLastSkbMode == -1)
            return getDefault();

        if (isNumberMode(mLastSkbMode)) {
            mLastSkbMode = mUserSkbKorEng;
        }

        if (mLastSkbMode == 100)
            return getDefault();

        return mLastSkbMode;
    }

    public boolean isComposer() {
        return (mKeyboardCon != null);
    }

    /**
     * The skbLayout argument is not read. Each getDefaultMode call may rewrite mLastSkbMode, so
     * the three mode fields are resolved one after another. Composition is finished before the
     * keyboards are rebuilt from the new container.
     */
    public void setSkbContainer(SkbContainer con, int skbLayout) {
        mKeyboardCon = con;

        mLastSkbMode = getDefaultMode();
        mUserSkbSymMode = getDefaultMode();
        mUserSkbKorEng = getDefaultMode();

        finishComposing();
        mService.setCandidatesViewShown(false);
        if (isHardKeyboard()) {
            setHardKeyboard(getMatchedHardKeyboard(getSuitableSkbMode()));
            mHardKeyboards.startInput(mService, this);
        } else {
            setSoftKeyboard(getSuitableSkbMode(), 0, true);
            setAutoCapState();
        }
    }

    /**
     * Does nothing while a hardware keyboard is active, so a hardware session keeps its mode and
     * composition.
     */
    public void setSkbLayout(int skbLayout) {
        if (!isHardKeyboard()) {
            mLastSkbMode = getDefaultMode();
            mUserSkbSymMode = getDefaultMode();
            mUserSkbKorEng = getDefaultMode();
    
            finishComposing();
            mService.setCandidatesViewShown(false);
            setSoftKeyboard(getSuitableSkbMode(), 0, true);
            setAutoCapState();
        }
    }

    /**
     * Clearing mSelectedDict drops the record of which dictionary GUID was last given to the
     * engine, so setDictWithGUID hands the current one over again. The saved language is reread at
     * the same time.
     */
    public void changePreference() {
        Glog.d("ImsComposer.changePreference: mInputView="
                + ((mInputView == null) ? "null" : "inited"));
        if (mInputView != null) {
            mInputView.changePreference();
        }
        
        mSelectedDict ="";

        mLastSkbMode = HIME.getPreference().getLastLanguage();
    }

    public void resetKeyboardCache() {
        if (mKeyboardCon != null) {
            mKeyboardCon.resetKeyboardCache();
        }
    }

    /**
     * Composition is finished before the keyboard cache is dropped so no composing text is left
     * attached to a keyboard that is about to be rebuilt. The new orientation and
     * hardware-keyboard visibility are compared with the stored values before they are
     * overwritten.
     */
    public void configurationChanged(Configuration newConfig) {
        Glog.d("ImsComposer.configurationChanged");
        finishComposing();
        if (mKeyboardCon != null) {
            mKeyboardCon.resetKeyboardCache();
            if (mOrientation != newConfig.orientation
                    || mHardKeyboardHidden != newConfig.hardKeyboardHidden) {
                mKeyboardCon.resetKeyboardCache();
                // On an orientation or keyboard-visibility change, any mode other than 8, 9 or 15
                // is replaced by the remembered language mode.
                if (!isNumberMode(mLastSkbMode)) {
                    mLastSkbMode = mUserSkbKorEng;
                }
            }
        }

        String locale = HIME.getCurrentLocale(newConfig).toString();
        if(mInputView != null){
            // Korean and Simplified Chinese locales keep the view's non-English labels; every
            // other locale switches it to English.
            if(locale.startsWith("ko") || locale.startsWith("zh_CN")){
                mInputView.setLocaleEng(false);
            }else{
                mInputView.setLocaleEng(true);        
            }
        }

        mOrientation = newConfig.orientation;
        mHardKeyboardType = newConfig.keyboard;
        mHardKeyboardHidden = newConfig.hardKeyboardHidden;

    }

    /**
     * The second getDefaultMode call sees any change the first made to mLastSkbMode, so both
     * fields end up with the same resolved mode.
     */
    public void setDefaultLang() {
        mLastSkbMode = getDefaultMode();
        mUserSkbKorEng = getDefaultMode();
    }

    public void setTrialMode(boolean trial) {
        mTrialMode = trial;
    }

    public void setSubscribed(boolean subscribed) {
        mSubscribed = subscribed;
    }

    /**
     * Steps run in order. Composition is finished, the saved language reloaded, and the current
     * mode computed while mInputType still holds the previous field's type. A changed type resets
     * the language, and a language-type mode is kept in mUserSkbKorEng. Only then are the new
     * field's attributes and preferences stored and the hardware keyboard rebuilt. Errors are
     * logged and the rest of the steps are skipped.
     */
    public void startInput(PopupViewWord alphaWordList, ImsSuggestStripVertical suggestStripVertical,
            EditorInfo attribute, boolean restarting) {
        try {
            HIMPreference pref = HIMPreference.getStaticInstance();

            finishComposing();

            mLastSkbMode = pref.getLastLanguage();

            int prevSkbMode = getSuitableSkbMode();

            if (mInputType != attribute.inputType) {
                setDefaultLang();
            }
            // Only mode 0, Korean modes and Chinese modes count as language modes worth
            // remembering; symbol and number modes leave mUserSkbKorEng unchanged.
            if (prevSkbMode == 0 || HIME.isKoreanMode(prevSkbMode)
                    || HIME.isChineseMode(prevSkbMode)) {
                mUserSkbKorEng = prevSkbMode;
            }
            // Every new field starts its symbol key on mode 8, whatever symbol mode was used
            // before.
            mUserSkbSymMode = 8;

            HIMEManager mm = HIMEManager.getInstance(mService);
            if (suggestStripVertical != null) {
                mSuggestStripVertical = suggestStripVertical;
                mSuggestStripVertical.setBackgroundResource(mm.getResIdCandidateVerticalBg());
                mSuggestStripVertical.setTextColor(mm.getColorLetterKeyFg());
                mSuggestStripVertical.refreshTheme();
            }

            mInputType = attribute.inputType;
            mImeOptions = attribute.imeOptions;

            mInMultiTap = false;
            mInDelete = false;
            mShowSpell = false;

            mAutoCapitalize = pref.autoCap(mInputType);
            mAutoPunctuation = pref.autoPunc();
            mSpellCorrection = pref.spellCorrection();
            mWordCompletion = pref.wordCompletion();
            mShowSuggestion = pref.showSuggestion();

            mPrivateForcePrediction = false;
            mPrivateForceMode = 0;
            mPrivateDisableEnter = false;
            mPrivateForce3x4 = false;
            mPrivateForceArrowEvent = false;

            mPrivateNoExtractUI = false;

            if (isHardKeyboard()) {
                setHardKeyboard(getMatchedHardKeyboard(getSuitableSkbMode()));
                mHardKeyboards.startInput(mService, this);
            }

        } catch (Exception e) {
            Glog.e("ImsComposer.startInput failed: " + e);
            e.printStackTrace();
        }
    }
    /**
     * Last dictionary GUID passed to the engine; changePreference clears it.
     */
    private String mSelectedDict = "";
    /**
     * Skips the engine call when the GUID is the one last passed, so repeated keyboard rebuilds
     * don't reselect the same dictionary.
     */
    protected void setDictWithGUID(){
        if(mInputClass != null){
            String dictGUID = getSelectDictGUID();
            if(mSelectedDict != dictGUID){
                mInputClass.selectDict(dictGUID);
                mSelectedDict = dictGUID;
            }
        }
    }

    /**
     * With an EditorInfo, this themes the view and runs startInput, then resolves the mode, builds
     * the keyboard, configures the engine and starts it. Without one, the view only gets the
     * container's null keyboard.
     */
    public void startInputView(ImsSoftInputView inputView, PopupViewWord alphaWordListSpell,
            ImsSuggestStripVertical suggestStripVertical, EditorInfo attribute, boolean restarting) {
        if (attribute != null) {
            // This mode is computed before startInput refreshes mInputType and mLastSkbMode, so it
            // reflects the state left by the previous field.
            int skbInputMode = getSuitableSkbMode();
            mInputView = inputView;
            
            mInputView.setBackgroundResource(HIMEManager.getInstance(HIME.getInstance()).getResIdKeyboardBg());
            mInputView.refreshTheme(HIME.getInstance());
            if(mService.mAlphaWordListViewContainer != null){
                mService.mAlphaWordListViewContainer.refreshTheme();
            }
            startInput(alphaWordListSpell, suggestStripVertical, attribute, restarting);
            setDictWithGUID();

            mCompletionOn = false;

            if (HIME.isChineseMode(skbInputMode))
                skbInputMode = getDefault();

            // The assignment inside the condition stores getDefaultMode's result. A Chinese mode
            // is then replaced by getDefault, which is 1 or 3 when Chinese is allowed.
            if (HIME.isChineseMode(mLastSkbMode = getDefaultMode())) {
                mLastSkbMode = getDefault();
            }
            if (skbInputMode == 0 || HIME.isKoreanMode(skbInputMode)
                    || HIME.isChineseMode(skbInputMode)) {
                mUserSkbKorEng = skbInputMode;
            }

            mSuggestStripVertical = suggestStripVertical;
            mInputView.resetKeyboardImage();
            if(mSuggestStripVertical != null)
                mSuggestStripVertical.refreshTheme();
            clearSuggestions();

            setSoftKeyboard(skbInputMode, 0, true);

            initInputEngineValues(mService);
            setAutoCapState();

            if (mInputClass != null) {
                mInputClass.start();
                mInputClass.wordCompletion(mWordCompletion);
            }

            // Any emoji list left over from the previous field is closed, and its category is
            // saved.
            disableEmoji();
        } else {
            mInputView = inputView;

            mSuggestStripVertical = suggestStripVertical;

            setNullSoftKeyboard();
        }
    }

    /**
     * mSuggestStripVertical must not be null, and finishInputView sets it to null, so this is only
     * usable while an input view is started.
     */
    public boolean isVerticalSuggestShown() {
        return mSuggestStripVertical.isShown();
    }

    @Override
    public boolean verticalSuggestHide() {
        if (isVerticalSuggestShown()) {
            mSuggestStripVertical.hide();
        } else {
            return false;
        }
        return true;
    }

    /**
     * candidatesEnd of -1 means the editor reports no composing region. Otherwise any selection
     * not collapsed at the end of that region ends the composition. For example, with composing
     * text at 10 to 13 and a tap moving the cursor to 5, 5 is not 13, so the text is confirmed and
     * candidates cleared.
     */
    public void updateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
        if (mComposing != null && mComposing.length() > 0 && candidatesEnd != -1) {
            if (newSelStart != candidatesEnd || newSelEnd != candidatesEnd) {
                finishComposing();

                clearSuggestions();
            }
        }

        updateMetaState();
    }

    /**
     * Composition is confirmed before the editor's context menu acts on the text. With layout 3
     * the keyboard is also closed through onSoftDone.
     */
    public void onEditTextContextMenu() {
        finishComposing();

        if (mInputView != null
                && getSuitableSkbLayout(mInputView.getSkbInputMode()) == 3) {
            onSoftDone();
        }
    }

    /**
     * disableEmoji runs first because it reads mInputView and saves the emoji category; after the
     * view is set to null it could not. The engine then closes its Hanja dictionary and saves the
     * user dictionary.
     */
    public void finishInputView(boolean reserved1) {
        disableEmoji();
        finishComposing();

        mInputView = null;
        mStrBeforeCompo = null;
        mToneCnt = -1;
        setPreEditView(null, null);
        if (mSuggestStripVertical != null && mSuggestStripVertical.isShown()) {
            mSuggestStripVertical.hide();
        }
        mSuggestStripVertical = null;

        if(mInputClass != null){
            mInputClass.closeHanjaDict();
            mInputClass.saveUserDict();
        }
    }

    /**
     * Dropping mHardKeyboards makes the next onKeyDown build a fresh hardware session for whatever
     * field comes next.
     */
    public void finishInput() {
        finishComposing();

        if (mHardKeyboards != null) {
            mHardKeyboards.finishInput();
        }
        mHardKeyboards = null;
        if(mInputClass != null){
            mInputClass.closeHanjaDict();
            mInputClass.saveUserDict();
        }
        
    }

    /**
     * Discards the composition locally and in the engine without telling the editor, then lets the
     * view close its popups.
     */
    public void resetInput() {
        resetComposing();
        if (mInputView != null) {
            mInputView.closing();
        }
    }

    /**
     * 0 when auto-capitalization is off. Otherwise getCursorCaps gives 2 for all characters and 1
     * for word or sentence capitals.
     */
    public int getAutoCapState() {
        if (mAutoCapitalize) {
            return getCursorCaps();
        } else {
            return 0;
        }
    }

    public void setMicToFNforChn(boolean bOn) {
        if (mInputView != null) {
            if (isChineseInput())
                mInputView.setMicToFNforChn(bOn);
            else
                mInputView.setMicToFNforChn(false);
        }
    }

    /**
     * Derives the mic/FN state from the engine: on only while a Chinese mode has a non-empty
     * composing string. Every other case switches it off, as long as a view exists.
     */
    public void setMicToFNforChn() {
        if (mInputView != null && mInputClass != null && isChineseInput()) {
            String checkISisComposing = mInputClass.getComposingString();
            if (checkISisComposing != null && checkISisComposing.length() > 0) {
                mInputView.setMicToFNforChn(true);
            } else {
                mInputView.setMicToFNforChn(false);
            }
        } else if (mInputView != null) {
            mInputView.setMicToFNforChn(false);
        }
    }

    public boolean getMicToFNforChn(int code) {
        if (mInputView != null && isChineseInput()) {
            return mInputView.getMicToFNforChn(code);
        }
        return false;

    }

    /**
     * The hardware session is built on the first key press. Function and navigation keys are tried
     * before composing keys, and composing is skipped for null, number-pad and symbol fields. An
     * auto-repeat of a key whose first press was consumed is also consumed here, so it doesn't
     * reach the editor.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mHardKeyboards == null) {
            setHardKeyboard(getMatchedHardKeyboard(getSuitableSkbMode()));
            mHardKeyboards.startInput(mService, this);
        }
        if (mHardKeyboards != null) {
            if (processNoneComposeKey(keyCode, event)) {
                prevProcessedKey = true;
                return true;
            } else if (isHardCompose() && mHardKeyboards.onKeyDown(keyCode, event)) {
                prevProcessedKey = true;
                return true;
            } else {
                if (event.getRepeatCount() > 0 && prevProcessedKey) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clearing the flag means the next press counts as a new key and not as a repeat of one that
     * was consumed.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        prevProcessedKey = false;
        if (mHardKeyboards != null) {
            return mHardKeyboards.onKeyUp(keyCode, event);
        }
        return false;
    }

    /**
     * While delete is held, mInDelete keeps updateMetaState from touching shift and alt on every
     * repeated deletion.
     */
    public void pressKey(int primaryCode) {
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            mInDelete = true;
        }
    }

    /**
     * The release with code 0 ends the delete hold, and meta state is then brought up to date
     * once.
     */
    public void releaseKey(int primaryCode) {
        if (mInDelete && primaryCode == 0) {
            mInDelete = false;
            updateMetaState();
        }
    }

    /**
     * Most key paths end here. The empty flag turns off shift-based case adjustment; hardware keys
     * set it because their case is already decided.
     */
    public void putKey(int primaryCode, int multiTap, int language, boolean empty, boolean ignoreMultiPress) {
        if(mEmojiSuggestion){
            disableEmoji();
        }
        // Read from the view when one exists, so a soft keyboard's mode wins over a hardware
        // keyboard's mode.
        int currentLanguage = getInputMode(false);
        
        // With neither trial nor subscription, keys typed in a Chinese mode are dropped without
        // any feedback.
        if(!mTrialMode && !mSubscribed && HIME.isChineseMode(currentLanguage))
             return;
         
        // The direct branch is taken when there is no engine, or in mode 0, a number mode or mode
        // 10, unless the key came through a keypad table (2). Characters there bypass composition,
        // and the two soft arrow codes move the cursor.
        if ((mIsHardKeyInserted != 2)
                && (mInputClass == null || (currentLanguage == 0) || isNumberMode(currentLanguage) || currentLanguage == 10)) {
            
            if (primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_ARROW_LEFT) {
                onSoftSkbArrowLeft();
                return;
            }
            
            if (primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_ARROW_RIGHT) {
                onSoftSkbArrowRight();
                return;
            }
            
            commitText(adjustCase(Character.toString((char) primaryCode), empty));
            setCandidateSymbols(false);
        } else {
            boolean composeResult;

            // A true result means the engine consumed the key. A false result means it handed the
            // key back to be committed as plain text.
            composeResult = mInputClass.putKey(primaryCode, null, multiTap, language);

            // Multi-tap style layouts commit the pending key after a pause
            if ((currentLanguage == 16)
                    || (currentLanguage == 5) || mIsHardKeyInserted == 2) {
                Glog.d("#### Timer Run !!");
                // Any pending notify or clear timer is cancelled first, so at most one 800 ms
                // notify is waiting after each key.
                removeTimerCallbacks();

                if (mInputClass.isTimerNecessary()) {
                    mTimerHandlerNotify.postDelayed(mTimerRunnableNotify, 800);
                } else {
                    if (mTimerHandlerNotify != null) {
                        mTimerHandlerNotify.removeCallbacks(mTimerRunnableNotify);
                    }
                }
            }

            String getCompo = null;
            if (composeResult) {
                getCompo = mInputClass.getComposingString();
                String getResult = mInputClass.getResString();

                Glog.d(">>> getComposingString : " + getCompo);
                Glog.d(">>> getResString : " + getResult);

                if (getResult == null)
                    getResult = "";
                // Korean modes and keypad-table input don't commit the result here; the
                // updateCompose call below redraws their text from the engine instead.
                if (!HIME.isKoreanMode(mUserSkbKorEng) && (mIsHardKeyInserted != 2)) {
                    if (getResult.length() > 0 ) {
                        commitText(getResult);
                    } 
                }

                // When a backspace yields nothing, an empty commit replaces the editor's composing
                // region with nothing, which removes the piece that was being composed.
                if (getResult.length() == 0 && primaryCode == KEYCODE_BACK) {
                    commitText(getResult);
                }

                // Once all text is final and something was produced, the engine is reset and
                // seeded with the result, so its next predictions follow the committed word.
                if ((getCompo == null || getCompo.length() == 0)
                        && getResult.length() > 0 && !HIME.isKoreanMode(mUserSkbKorEng) 
                        && (mIsHardKeyInserted != 2))
                {
                    mInputClass.reset();
                    mInputClass.setPredictionCandidate(getResult);
                }
            } else {
                if (!empty) {
                    // In Chinese soft input, the 3x4 and QWERTY transfer arrow codes turn into the
                    // plain arrow codes handled a few lines below.
                    if (isChnInput() && mIsHardKeyInserted != 2) {
                        if (primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_ARROW_LEFT_TRAN_3x4
                                || primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_ARROW_LEFT_TRAN_QWERTY) {
                            primaryCode = ImsSoftKeyboard.IM_KEYCODE_SKB_ARROW_LEFT;
                        } else if (primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_ARROW_RIGHT_TRAN_3x4
                                || primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_ARROW_RIGHT_TRAN_QWERTY) {
                            primaryCode = ImsSoftKeyboard.IM_KEYCODE_SKB_ARROW_RIGHT;
                        }
                    }

                }
                // The add-char and double-char codes have no plain-text form, so when the engine
                // refuses them nothing is committed.
                if (primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_ADD_CHAR) {
                    return;
                } else if (primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_DOUBLE_CHAR) {
                    return;
                }

                // Finishing first puts the handed-back character after the confirmed composition,
                // not inside it.
                finishComposing();

                // The arrow codes move the cursor here too, as in the branch without the engine.
                if (primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_ARROW_LEFT
                        || primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_ARROW_RIGHT) {
                    if (primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_ARROW_LEFT) onSoftSkbArrowLeft(); else onSoftSkbArrowRight();
                    return;
                }
                commitText(adjustCase(Character.toString((char) primaryCode), empty));
            }

            // The pre-edit line is cleared when nothing is composing or input came through a
            // keypad table. Only Chinese language modes show it, as the composing text followed by
            // the spell string.
            if (mInputClass.getComposingString() == null
                    || mInputClass.getComposingString().length() <= 0
                    || (mIsHardKeyInserted == 2)) {
                setPreEditView(null, null);

            } else {
                if (HIME.isChineseMode(mUserSkbKorEng)) {
                    setPreEditView(getCompo, mInputClass.getSpellString());
                }
            }

            // Korean, mode 2 and keypad-table input show the composition through updateCompose,
            // which also sets the editor's composing text.
            if (HIME.isKoreanMode(mUserSkbKorEng) || (currentLanguage == 2 || mIsHardKeyInserted == 2)) {
                updateCompose(0, false, true, true);
            }

            // An empty composition resets the engine unless the Chinese dictionary is loaded, in
            // which case the engine keeps its state for follow-up predictions.
            if ((mInputClass.getComposingString() == null || mInputClass.getComposingString()
                    .length() == 0) && !isChineseDictLoaded) {
                mInputClass.reset();
            }

            // Chinese language modes list engine candidates; every other mode lists the symbol
            // strip.
            if (HIME.isChineseMode(mUserSkbKorEng) && (mIsHardKeyInserted != 2)) {
                setCandidateWord();
            } else {
                setCandidateSymbols(HIME.isChineseMode(mUserSkbKorEng));

            }

            mService.setCandidatesViewShown(true);
        }

        updateMetaState();
    }

    /**
     * Precedence is the soft view's mode, then the hardware keyboard's mode (only when
     * getHardInput is true), then the mode computed from the field.
     */
    private int getInputMode(boolean getHardInput) {
        int currentLanguage;

        if (mInputView != null) {
            currentLanguage = mInputView.getSkbInputMode();
        } else if (getHardInput && mHardKeyboards != null) {
            currentLanguage = mHardKeyboards.getHkbInputMode();
        } else {
            currentLanguage = getSuitableSkbMode();
        }
        return currentLanguage;
    }

    /**
     * finishComposingText leaves the Hangul or partly converted text in the editor as typed.
     * mInputView must be non-null here because the symbol list is chosen by its mode.
     */
    public void cancelHanjaSuggestion() {
        if (mHanjaSuggestion) {
            mService.getCurrentInputConnection().finishComposingText();
            mHanjaSuggestion = false;
            setCandidateSymbols(HIME.isChineseMode(mInputView.getSkbInputMode()));
        }
    }

    /**
     * When the previous keys came from hardware, composition is finished and the engine's Hangul
     * mode is restored for the soft keyboard before this key is handled. From a plain hardware key
     * this happens only in Korean non-QWERTY modes; from a keypad table it always happens.
     */
    public void onKey(int primaryCode, int[] keyCodes, int multiTap, int language) {
        
        if (mIsHardKeyInserted != 0) {
            int skbInputMode = getInputMode(false);
            if (mIsHardKeyInserted == 1) {
                if (HIME.isKoreanMode(skbInputMode) && (HIME.isKoreanNoQwerty(skbInputMode))) {
                    finishComposing();
                    mInputClass.setHangulInputMode(true, getHanInputMethod());
                }
            } else {
                finishComposing();
                if (HIME.isKoreanMode(skbInputMode)) {
                    mInputClass.setHangulInputMode(true, getHanInputMethod());
                } else {
                    mInputClass.setHangulInputMode(false, getHanInputMethod());
                }
            }
            mIsHardKeyInserted = 0;
        }

        // A non-zero language, or multiTap 1 or 2, sends the uppercase form. For example, a
        // lowercase key with multiTap 2 arrives at putKey as its uppercase code.
        if (language != 0) {
            primaryCode = Character.toUpperCase(primaryCode);
        } else {
            if ((multiTap == 1) || (multiTap == 2)) {
                primaryCode = Character.toUpperCase(primaryCode);
            }
        }

        // In Chinese input the FN key is sent as code 39, the same code onSoftFunctionKey sends
        // for IM_KEYCODE_SKB_FN.
        if (isChnInput() && (primaryCode == ImsSoftKeyboard.IM_KEYCODE_SKB_FN)) {
            primaryCode = 39;
        }

        putKey(primaryCode, multiTap, language, false, false);
    }

    /**
     * Builds a one-item list holding info with extraInfo in parentheses. For example, info "abc"
     * and extraInfo "x y" give "abc(x y)". An empty or null info gives an empty list, which hides
     * the composing view and turns the mic/FN state off.
     */
    private void setPreEditView(String info, String extraInfo) {
        List<CharSequence> prediction = new ArrayList<CharSequence>();
        Int position = new Int();

        if (info != null && info.length() > 0) {
            if (extraInfo != null && extraInfo.length() > 0) {
                info += "(" + extraInfo + ")";
            }
            prediction.add(info);
        }

        if (mService.getComposingView() != null) {
            int[] highlights = null;
            if (extraInfo != null && extraInfo.length() > 0) {
                // Highlight ranges come from the engine only when a spell string is present;
                // otherwise the composing view gets none.
                highlights = mInputClass.getExtraInfo();
            }
            mService.setComposing(prediction, position.getVal(), highlights);
            mService.showComposing((prediction.size() > 0) ? true : false);
            setMicToFNforChn((prediction.size() > 0) ? true : false);
        }
    }

    /**
     * Parallel space-separated lists: the i-th symbol's frequency is the i-th token of
     * mCandidateFreqs. readCandidateSymbols rebuilds both, and saveCandidateSymbols and
     * pickSuggestion read them.
     */
    private String mCandidateSymbols;
    private String mCandidateFreqs;

    /**
     * During Hanja conversion, mHanjaComposing is the Hangul still waiting to be converted,
     * mHanjaConvSource is the original Hangul, and mHanjaConvTarget collects the Hanja picked so
     * far.
     */
    private String mHanjaComposing;
    private String mHanjaConvSource;
    private String mHanjaConvTarget;

    /**
     * If the field's input type has fixed number-pad symbols, each of those characters gets
     * frequency 1. Otherwise the saved string is split into tokens of one symbol followed by its
     * count. For example, "!12 ?3" gives symbols "! ?" and frequencies "12 3". Tokens starting
     * with an ASCII letter are skipped.
     */
    private String readCandidateSymbols(boolean chin) {
        String symbols;
        StringTokenizer stok;

        int inputType = mInputType;
        String cspSymbols = ImsSoftKeyboardNum.getNumberPadSymbols(false, inputType);
        if (cspSymbols != null)
        {
            mCandidateSymbols = "";
            mCandidateFreqs = "";
            for (char ch : cspSymbols.toCharArray()) {
                mCandidateSymbols += ch + " ";
                mCandidateFreqs += "1 ";
            }
        } else {
            symbols = HIMPreference.getStaticInstance().getCandidateSymbols(chin);

            stok = new StringTokenizer(symbols, " ");

            mCandidateSymbols = "";
            mCandidateFreqs = "";

            // Each token is a symbol followed by its frequency
            while (stok.hasMoreTokens()) {
                String tmp = stok.nextToken();
                String key = tmp.substring(0, 1);

                if ((key.charAt(0) >= 'A' && key.charAt(0) <= 'Z')
                        || (key.charAt(0) >= 'a' && key.charAt(0) <= 'z'))
                    continue;

                String value = tmp.substring(1, tmp.length());
                mCandidateSymbols += key + " ";
                mCandidateFreqs += value + " ";
            }
        }

        mCandidateSymbols = mCandidateSymbols.trim();
        mCandidateFreqs = mCandidateFreqs.trim();

        return mCandidateSymbols;
    }

    /**
     * Sorts by numeric frequency from highest to lowest and swaps both arrays in step. The strict
     * comparison never swaps equal counts, so ties keep their order. For example, counts 1, 5, 3
     * become 5, 3, 1. A count that is not a number throws NumberFormatException.
     */
    private void bubbleSort(String freqs[], String symbols[], int count) {
        int i, j;
        String tmpStr;

        for (i = 0; i < count; i++)
            for (j = 1; j < count - i; j++) {
                if (Integer.parseInt(freqs[j - 1], 10) < Integer.parseInt(freqs[j], 10)) {
                    tmpStr = freqs[j - 1];
                    freqs[j - 1] = freqs[j];
                    freqs[j] = tmpStr;

                    tmpStr = symbols[j - 1];
                    symbols[j - 1] = symbols[j];
                    symbols[j] = tmpStr;
                }
            }
    }

    /**
     * Works only when the field has no fixed number-pad symbols, and holds up to 256 entries. A
     * listed symbol saved with count 0 rises to 1, and any other count stays. An unlisted symbol
     * is appended with 0. For example, "!5 ?0" with "?" becomes "!5 ?1", and with "#" becomes "!5
     * ?0 #0". The list is then sorted and saved as symbol-count tokens.
     */
    private void saveCandidateSymbols(String symbol) {
        String condiSymbols[] = new String[256];
        String condiFreqs[] = new String[256];

        int symCount = 0;
        int freqCount = 0;

        String saveSymbols = "";

        int inputType = mInputType;
        String cspSymbols = ImsSoftKeyboardNum.getNumberPadSymbols(false, inputType);
        if (cspSymbols == null) {

            StringTokenizer stokenS = new StringTokenizer(mCandidateSymbols, " ");
            StringTokenizer stokenF = new StringTokenizer(mCandidateFreqs, " ");

            while (stokenS.hasMoreTokens()) {
                condiSymbols[symCount++] = stokenS.nextToken();
            }
            while (stokenF.hasMoreTokens()) {
                condiFreqs[freqCount++] = stokenF.nextToken();
            }

            int freqInt = 0;
            for (int i = 0; i < symCount; i++) {
                if (condiSymbols[i].equals(symbol)) {
                    freqInt = Integer.parseInt(condiFreqs[i]);
                    if (freqInt == 0)
                        freqInt++;
                    condiFreqs[i] = Integer.toString(freqInt);
                }
            }

            if (freqInt == 0) {
                condiSymbols[symCount++] = symbol;
                condiFreqs[freqCount++] = "0";
            }

            bubbleSort(condiFreqs, condiSymbols, freqCount);

            for (int i = 0; i < symCount; i++) {
                saveSymbols += condiSymbols[i] + condiFreqs[i];
                if (i < symCount - 1)
                    saveSymbols += " ";
            }

            HIMPreference.getStaticInstance().setCandidateSymbols(saveSymbols);
        }

    }

    /**
     * Switches both strips to the symbol list and clears Hanja mode. An open vertical strip is
     * collapsed first. The list is marked as symbols, so badges are hidden and navigation keys
     * pass through to the editor. The emoji button is enabled only for fields without fixed
     * number-pad symbols.
     */
    private void setCandidateSymbols(boolean chin) {
        List<CharSequence> prediction = new ArrayList<CharSequence>();
        mHanjaSuggestion = false;

        if ((mSuggestStripVertical != null) && (mSuggestStripVertical.isVisible())) {
            setCandidateWordExpand(true);
        }

        String symbols = readCandidateSymbols(chin);
        StringTokenizer stok = new StringTokenizer(symbols, " ");

        while (stok.hasMoreTokens()) {
            prediction.add(stok.nextToken());

        }
        setCandidateWord(prediction, true);
        int inputType = mInputType;
        String cspSymbols = ImsSoftKeyboardNum.getNumberPadSymbols(false, inputType);

        mService.mAlphaWordListViewContainer.showSettingButton2(true);
        mService.mAlphaWordListViewContainer
                .showButtonExpand(false);
        enableEmojiButton((cspSymbols != null) ? false : true);
        mService.mAlphaWordListView.enableHighlight(false);

    }

     /**
      * Returns true only when the engine has candidates; in that case the strip shows them with
      * highlight, counter and expand button. Otherwise it shows an empty list while something is
      * still composing and the symbol list when nothing is, and in both cases collapses the
      * vertical strip and enables emoji.
      */
     private boolean setCandidateWord() {
         List<CharSequence> prediction = new ArrayList<CharSequence>();
         if (mInputClass != null) {
             int sz = mInputClass.getCandidateCount();
             if (sz > 0) {
                 for (int i = 0; i < sz; i++) {
                     prediction.add(mInputClass.getCandidate(i));
                 }
                 setCandidateWord(prediction, false);

                 if ((mSuggestStripVertical != null)
                         && (mSuggestStripVertical.isVisible())) {
                     setCandidateWordExpand(true);
                 }

                 mService.mAlphaWordListView.enableHighlight(true);
                 mService.mAlphaWordListViewContainer.showItemCounter(true);
                 mService.mAlphaWordListViewContainer.showSettingButton2(false);
                 mService.mAlphaWordListViewContainer.showButtonExpand(true);

                 enableEmojiButton(false);

                 showBadgeCandidate(mOnKeyFromHard);

                 return true;
             } else if (mInputClass.getComposingString() != null
                     && mInputClass.getComposingString().length() > 0) {
                 setCandidateWord(prediction, false);
             } else {
                 setCandidateSymbols(true);
             }
             setCandidateWordExpand(true);

             mService.mAlphaWordListViewContainer.showItemCounter(false);

             enableEmojiButton(true);
         }
         return false;
     }

    @Override
    public void setCandidatWordExpandButtonActive(boolean active) {
        mService.mAlphaWordListViewContainer.expandButtonActive(active);
    }

    /**
     * Reads the platform's status bar dimension and returns 0 when the resource can't be found.
     */
    public int getStatusBarHeight() {
        int resId = mService.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? mService.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Returns false without changing anything when emoji is off and the emoji button can't be
     * shown. Repeated presses of category 1 cycle the skin color: from index 5 the next index 6
     * wraps to 0. The first press only counts.
     */
    public boolean setEmojiMode(int emojiWhat) {
        if (!mEmojiSuggestion && !(mService.mAlphaWordListViewContainer.showButtonEmoji(true)))
            return false;
        if (emojiWhat == 1) {
                   // A repeated press on this category cycles the skin color
                   if(mEmojiHumanClickCount <= 0){
                       ++mEmojiHumanClickCount;
                   }else{
                       int index = getEmojiSkinColorIndex() + 1;
                       onChangeEmojiSkin(index >= 6 ? 0 : index, false);
                   }
        }else{
            mEmojiHumanClickCount = 0;
        }
        
        return onShowEmoji(emojiWhat, false);
    }

    @Override
    public void setCandidateWordExpand(boolean hideIfShowing) {
        if (mSuggestStripVertical == null)
            return;

        if (mSuggestStripVertical.isVisible()
                && hideIfShowing) {
            enableEmojiButton(false);
            if (mEmojiSuggestion) {
                disableEmoji();
            }
            mSuggestStripVertical.hide();
        } else {
            // The vertical strip is not opened while the container reports expand as disabled.
            if (!mService.mAlphaWordListViewContainer.enabledExpand())
                return;
            List<CharSequence> prediction = null;
            Int position = new Int();
            if(mEmojiSuggestion){
                position.setVal(0);
                int size = mInputClass.getEmojiCount(mEmojiWhat, getEmojiSkinColorIndex());
                prediction = new ArrayList<CharSequence>();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        prediction.add(mInputClass.getEmoji(mEmojiWhat, i,getEmojiSkinColorIndex()));
                    }
                }
            }else{
            
                  // The horizontal strip's list is reused when it has items. Only an empty strip
                  // falls back to the engine's Hanja list or its candidates.
                  if (mService.mAlphaWordListView != null)
                      prediction = mService.mAlphaWordListView.getSuggestion();
                  if (prediction == null || prediction.size() == 0) {
                      prediction = new ArrayList<CharSequence>();

                      if (mInputClass != null) {
                          if (mHanjaSuggestion) {
                              for (int i = 0; i < mHanjaCount; i++) {
                                  prediction.add(mInputClass.getHanjaByIndex(i));
                              }
                          } else {
                              int sz = mInputClass.getCandidateCount();
                              for (int i = 0; i < sz; i++) {
                                  prediction.add(mInputClass.getCandidate(i));
                              }
                          }
                          if (prediction.size() > 0) {
                              enableEmojiButton(false);
                          }
                      }
                  }
              }
              
            showBadgeCandidate(mOnKeyFromHard);

            mSuggestStripVertical.setSuggestionsVertical(prediction, false, position.getVal(), mEmojiSuggestion);

            if (prediction.size() > 0) {
                     mSuggestStripVertical.show(mService.mInputView.getInputView());
            }
            mSuggestStripVertical.invalidate();
        }

    }

    /**
     * symbol true marks the list as symbols. Badges are then hidden, and
     * forwardCandidateFunctionKey lets navigation keys pass through.
     */
    private void setCandidateWord(List<CharSequence> prediction, boolean symbol) {
        Int position = new Int();

        mSymbolSuggestion = symbol;


        if (mService.mAlphaWordListView != null && mService.mAlphaWordListViewContainer != null) {
            Glog.d("ImsComposer.setCandidateWord: size=" + prediction.size());
            // Nothing is redrawn without both the strip and its container, but mSymbolSuggestion
            // is still updated, so key routing follows the list type asked for.
            mService.mAlphaWordListView.setSuggestions(prediction, false, position.getVal());
            mService.mAlphaWordListView.setNoBadge(symbol);
            mService.mAlphaWordListViewContainer.requestLayout();
            mService.mAlphaWordListViewContainer.invalidate();
        }
    }

    /**
     * True when candidates can be picked by keys: during Hanja or emoji lists, or whenever the
     * view is in a Chinese mode. mInputView must not be null.
     */
    private boolean isBeingSuggestion() {
        if (mHanjaSuggestion || mEmojiSuggestion)
            return true;
        if (HIME.isChineseMode(mInputView.getSkbInputMode()))
            return true;

        return false;
    }
    
    /**
     * True means navigation keys should not drive the candidates, either because the list holds
     * symbols or because nothing is being suggested.
     */
    private boolean forwardCandidateFunctionKey() {
        if (mSymbolSuggestion)
            return true;

        if (!isBeingSuggestion())
            return true;

        return false;
    }

    private boolean isShownVerticalView() {
        return (mSuggestStripVertical != null && mSuggestStripVertical.isVisible());
    }

    /**
     * Picks from the vertical strip while it is visible and from the horizontal strip otherwise,
     * and returns false when nothing is being suggested.
     */
    private boolean pickSuggestion(int pos) {
        if (!isBeingSuggestion())
            return false;

        boolean isShowing = isShownVerticalView();

        if (isShowing) {
            return mSuggestStripVertical.pickSuggestion(pos);
        } else
            return mService.mAlphaWordListViewContainer.pickSuggestion(pos);

    }

    /**
     * pickCandidate is the selection used by hardware digit keys; pickSuggestion picks by position
     * in the same two strips.
     */
    private boolean pickCandidate(int pos) {
        if (!isBeingSuggestion())
            return false;

        boolean isShowing = isShownVerticalView();

        if (isShowing) {
            return mSuggestStripVertical.selectCandidate(pos);
        } else
            return mService.mAlphaWordListViewContainer.selectCandidate(pos);
    }

    @Override
    public void pickSpells(String suggestion, int index, int spellEndIndex) {
    }

    /**
     * An open vertical strip is collapsed first. When the composing view moves to the previous
     * spell, the engine gets DPAD_LEFT through putKey with empty set, so no case change applies.
     */
    private boolean prevSpell() {

        if (forwardCandidateFunctionKey())
            return false;

        if (isShownVerticalView()) {
            setCandidateWordExpand(true);
        }

        if (mService.getComposingView().prevSpell()) {
            putKey(KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, true, false);
            return true;
        }
        return false;
    }

    /**
     * The forward move sends DPAD_CENTER to the engine after the composing view advances.
     */
    private boolean nextSpell() {

        if (forwardCandidateFunctionKey())
            return false;

        if (mService.getComposingView().nextSpell()) {
            putKey(KeyEvent.KEYCODE_DPAD_CENTER, 0, 0, true, false);
            return true;
        }
        return false;
    }

    private boolean prevCharCandidate() {
        if (forwardCandidateFunctionKey())
            return false;

        boolean isShowing = isShownVerticalView();

        if (isShowing)
            return mSuggestStripVertical.prevCandidate();
        else
            return mService.mAlphaWordListViewContainer.prevCandidate();

    }

    private boolean nextCharCandidate() {
        if (forwardCandidateFunctionKey())
            return false;

        boolean isShowing = isShownVerticalView();

        if (isShowing)
            return mSuggestStripVertical.nextCandidate();
        else
            return mService.mAlphaWordListViewContainer.nextCandidate();

    }

    /**
     * With focus, the vertical strip moves one line and without it one page. The horizontal strip
     * always moves a page.
     */
    private boolean prevPageCandidate(boolean focus) {
        if (forwardCandidateFunctionKey())
            return false;

        boolean isShowing = isShownVerticalView();

        if (isShowing) {
            if (focus) {
                return mSuggestStripVertical.prevLine();
            } else {
                return mSuggestStripVertical.prevPage(true);
            }
        } else
            return mService.mAlphaWordListViewContainer.prevPage(true);
    }

    private boolean nextPageCandidate(boolean focus) {
        if (forwardCandidateFunctionKey())
            return false;

        boolean isShowing = isShownVerticalView();

        if (isShowing) {
            if (focus) {
                return mSuggestStripVertical.nextLine();
            } else {
                return mSuggestStripVertical.nextPage(true);
            }
        } else
            return mService.mAlphaWordListViewContainer.nextPage(true);

    }

    private boolean homePageCandidate() {
        if (forwardCandidateFunctionKey())
            return false;

        boolean isShowing = isShownVerticalView();

        if (isShowing)
            return mSuggestStripVertical.homePage();
        else
            return mService.mAlphaWordListViewContainer.homePage();
    }

    private boolean endPageCandidate() {
        if (forwardCandidateFunctionKey())
            return false;

        boolean isShowing = isShownVerticalView();

        if (isShowing)
            return mSuggestStripVertical.endPage();
        else
            return mService.mAlphaWordListViewContainer.endPage();
    }

    /**
     * Any exception from the strips is logged and swallowed, so a badge update never interrupts
     * key handling.
     */
    @Override
    public void showBadgeCandidate(boolean show){
        try {
            if (mSuggestStripVertical != null) {
                mSuggestStripVertical.showBadge(show);
                mSuggestStripVertical.requestLayout();
            }
            if (mService.mInputView != null && mService.mAlphaWordListViewContainer != null)
                mService.mAlphaWordListViewContainer.showBadge(show);
        } catch (Exception e) {
            Glog.e("ImsComposer.showBadgeCandidate: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Entry for hardware keys. Whenever the key source changes, composition and the engine's
     * Hangul mode are adjusted first. Digits and candidate keys are then tried against open
     * candidate lists, and anything left goes to putKey with shift as multiTap, alt as language
     * and empty set.
     */
    public boolean onHardKey(int kc, int[] comb_stat, int shift, int alt) {
        int skbInputMode = getInputMode(false);
        // 1: plain hardware key, 2: key coming with a keypad combination table
        int insertType = (null == comb_stat)?1:2;

        if (mIsHardKeyInserted != insertType) {

            // A plain key in Korean finishes composition when it follows keypad keys, or follows
            // soft keys in a non-QWERTY Korean mode. A plain key outside Korean only resets the
            // engine when it follows keypad keys.
            if (insertType == 1) {
                if (HIME.isKoreanMode(skbInputMode)) {
                    if ((mIsHardKeyInserted == 0 && HIME.isKoreanNoQwerty(skbInputMode))
                            || (mIsHardKeyInserted == 2)) {
                        finishComposing();
                    }
                    if (HIME.isKoreanNoQwerty(skbInputMode)) {
                        mInputClass.setHangulInputMode(true, 0);
                    } else {
                        mInputClass.setHangulInputMode();
                    }
                } else {
                    if (mIsHardKeyInserted == 2) {
                        finishComposing();
                        mInputClass.setHangulInputMode(false, -1);
                    }
                }
            } else {
                // A keypad key in Chinese commits the raw composing string and clears pre-edit and
                // candidates. In other modes composition is finished, except in mode 16 right
                // after soft keys. The engine then gets Hangul mode 3.
                if (HIME.isChineseMode(skbInputMode)) {
                    String getCommit = mInputClass.getComposingStringOrg();
                    if (getCommit != null)
                        commitText(getCommit);

                    finishComposing();
                    setPreEditView(null, null);
                    clearSuggestions();
                } else if (skbInputMode != 16 || mIsHardKeyInserted == 1) {
                    finishComposing();
                }

                mInputClass.setHangulInputMode(true, 3);
            }

            mIsHardKeyInserted = insertType;
        }

        // Table input is remapped: with the CheonJiIn keypad preference the table entry for kc is
        // used, and otherwise kc += 48 turns index n into the digit's character code, so 3 becomes
        // 51. An index outside the table is left unchanged.
        if(null != comb_stat && comb_stat.length > kc){
            if(HIME.getPreference().keypadCheonJiIn()){
                kc = comb_stat[kc];
            }else{
                kc += 48;
            }
        }

       boolean alreadyPress = false;
        // Digit codes 49 to 57 pick candidates 0 to 8, and code 48 asks for -1. Codes 65024 to
        // 65039 pick candidates 9 to 24. In Chinese modes, 91 or 44 page back and 93 or 46 page
        // forward.
        if (HIME.isChineseMode(skbInputMode)) {
            if (kc >= 65024 && kc <= 65039){
                alreadyPress = pickCandidate(kc - 65024 + 9);
            }else if (kc >= 48 && kc <= 57) {
                alreadyPress = pickCandidate(kc - 49);
            } else if(kc == 91 || kc == 44){
                alreadyPress = prevPageCandidate(true);
            }else if(kc == 93 || kc == 46){
                alreadyPress = nextPageCandidate(true);
            }
        } else if (mHanjaSuggestion == true || mEmojiSuggestion == true) {
            if (kc >= 48 && kc <= 57) {
                alreadyPress = pickCandidate(kc - 49);
            } else if (kc >= 65024 && kc <= 65039){
                alreadyPress = pickCandidate(kc - 65024 + 9);
            } 
        }
        
        if(!alreadyPress){
            // A code in the 65024 to 65039 range that picked nothing is refused instead of being
            // typed.
            if(kc >= 65024 && kc <= 65039){
                return false;
            }
            cancelHanjaSuggestion();
            putKey(kc, shift, alt, true, false);
        }

        updateMetaState();
        return true;
    }

    /**
     * Handles one step of a multi-tap key. In prediction mode, every tap after the first deletes
     * the previous tap (from the engine, or from the editor where it was committed) before sending
     * the new one, so the taps cycle in place.
     */
    public void onMultiTapKey(int primaryCode, int[] keyCodes, int multiTapIndex, int multiTap,
            int language) {
        // The engine gets the lowercase form in its key-code array while primaryCode keeps its
        // case.
        int keyCode = Character.toLowerCase(primaryCode);
        int[] origKeyCodes = new int[] {
                keyCode, 0
        };
        boolean compose = false;

        if (isPredictOn()) {
            if (multiTapIndex == 0) {
                onKey(primaryCode, null, multiTap, language);
            } else {
                String composing = mInputClass.getComposingString();
                InputConnection ic = mService.getCurrentInputConnection();
                // A tap that bypassed the engine was committed: the editor gives it back.
                if ((composing == null || composing.length() == 0) && ic != null) {
                    ic.deleteSurroundingText(1, 0);
                } else {
                    mInputClass.delKey();
                }
                onKey(primaryCode, null, multiTap, language);
            }

            compose = false;
            mInMultiTap = true;

        } else {

            // Phone fields remap codes 112 and 119 before anything else.
            if (isPhoneInput()) {
                if (primaryCode == 112) {
                    primaryCode = 44;
                } else if (primaryCode == 119) {
                    primaryCode = 59;
                }
            }

            if (isPredictOn()
                    && ((mInputView.getSkbInputMode()) != 16)
                    && ((mInputView.getSkbInputMode()) != 17))
            {
                if (isWordSeparator(primaryCode)) {
                    if (mComposing != null && mComposing.length() > 0
                            && !isWordSeparator(mComposing.charAt(0))) {
                        finishComposing();
                        compose = true;
                    }

                    mComposing.clear();
                    mComposing.append(adjustCase(Character.toString((char) primaryCode), false));
                    mComposing.setSpan(mUnderlineComposing, 0, mComposing.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setComposing(mComposing);

                } else {
                    if (mInMultiTap) {
                        compose = mInputClass
                                .putMultiTapKey(primaryCode, origKeyCodes, multiTap, language);
                    } else {
                        compose = mInputClass.putKey(primaryCode, origKeyCodes, multiTap, language);
                    }
                }
            } else {
                // On the first tap in modes 16 and 17, the previous composition is confirmed. Each
                // tap then replaces mComposing with the tapped character, underlined and set as
                // composing text, so the next tap overwrites it in place.
                if (!mInMultiTap) {

                    if ((mInputView.getSkbInputMode()) == 16
                            || (mInputView.getSkbInputMode()) == 17)
                        finishComposing();
                }

                mComposing.clear();
                mComposing.append(adjustCase(Character.toString((char) primaryCode), false));
                mComposing.setSpan(mUnderlineComposing, 0, mComposing.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setComposing(mComposing);
                compose = false;

            }

            mInMultiTap = true;
        }

        // When the engine accepted the key, candidates are refreshed, but the editor's composing
        // text is not resent because setCompose is false.
        if (compose) {
            updateCompose(0, false, false, true);
        }
    }

    public void onMultiTapReset(int primaryCode) {
        // With prediction on, only the multi-tap flag is cleared and the engine keeps its
        // composition. Otherwise the character held as composing text is confirmed.
        // updateMetaState then runs, now that mInMultiTap no longer blocks it.
        if (isPredictOn()) {
            mInMultiTap = false;
        } else if (isPredictOn()) {
            mInMultiTap = false;
            if (mInputView.getSkbInputMode() == 16) {
                if (primaryCode == 16 || primaryCode == 18) {
                    finishComposing();
                } else if (mInputClass != null) {
                    mInputClass.finishCompose();
                    finishComposing();
                }
            } else if (mInputView.getSkbInputMode() == 17) {
                if (mInputClass != null) {
                    mInputClass.finishCompose();
                }
            } else if ((primaryCode == 1)
                    || (primaryCode == 17)
                    || (primaryCode == 18)) {
                finishComposing();
                InputConnection ic = mService.getCurrentInputConnection();
                if (ic != null) {
                    if (isPredictOn() && !isCommitableComposing())
                        setComposing("");
                    ic.finishComposingText();
                }
            }
        } else {
            mInMultiTap = false;
            finishComposing();
        }

        updateMetaState();
    }

    /**
     * A popup character goes to the engine when one is available and the character is not a word
     * separator. Predict-aware engines get the case-adjusted character only with prediction on, or
     * the raw character in Chinese input; other engines always get it. When the engine doesn't
     * take it, composition is finished and the character committed.
     */
    public void onPopKey(int primaryCode, int multiTap, int language) {

        boolean isPopUpRequestProc = false;

        if (isPhoneInput()) {
            if (primaryCode == 112) {
                primaryCode = 44;
            } else if (primaryCode == 119) {
                primaryCode = 59;
            }
        }

        if (isInputClassAvail() && !isWordSeparator(primaryCode)) {

            if (mInputClass.isPredictAware()) {
                if (isPredictOn()) {
                    char[] tp = ((String) adjustCase(Character.toString((char) primaryCode), false)).toCharArray();
                    if (mInputClass.putChars(tp, 1, multiTap, language)) {
                        updateCompose(0, false, false, true);
                        isPopUpRequestProc = true;
                    }

                } else if (isChnInput()) {
                    char[] tp = Character.toString((char) primaryCode).toCharArray();
                    if (mInputClass.putChars(tp, 1, multiTap, language)) {
                        updateCompose(0, false, false, true);
                        isPopUpRequestProc = true;
                    }
                }
            } else {
                if (mInputClass.putChars(Character.toString((char) primaryCode).toCharArray(), 1, multiTap, language)) {
                    updateCompose(0, false, false, true);
                    isPopUpRequestProc = true;
                }
            }
        }

        if (!isPopUpRequestProc) {
            finishComposing();
            commitText(adjustCase(Character.toString((char) primaryCode), false));
        }
    }

    /**
     * Whole text strings bypass the engine. Text typed on mode 7's keyboard then returns to the
     * default mode.
     */
    public void onText(CharSequence text) {
        finishComposing();
        commitText(adjustCase(text, false));

        if ((mInputView != null) && (mInputView.getSkbInputMode()) == 7)
            onSoftSkbModeDefault();
    }

    /**
     * Each character is committed on its own, so symbol frequency counting in commitText sees
     * single characters. U+21B5 acts as a Return key press and is not inserted.
     */
    public void onSymbolText(CharSequence text) {
        finishComposing();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '\u21b5') {
                    onSoftReturn();
                } else {
                    commitText(Character.toString(ch));
                }
            }
        }
        updateMetaState();
    }

    /**
     * Alias keys for Return (U+21B5) and Space (U+2423) go to the same handlers as the real keys;
     * any other code is ignored.
     */
    public void onAliasKey(int primaryCode) {
        switch (primaryCode) {
            case '\u21b5':
                onSoftReturn();
                break;
            case '\u2423':
                onSoftSpace();
                break;
        }
    }

    /**
     * Unknown codes are ignored. The arrows and X2 go through putKey so the engine can act on them
     * before they reach the editor.
     */
    public void onSoftFunctionKey(int primaryCode) {
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                onDelete(false);
                break;
            case Keyboard.KEYCODE_SHIFT:
                onSoftShift();
                break;
            case Keyboard.KEYCODE_ALT:
                onSoftAlt();
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                onSoftModeChange();
                break;
            case Keyboard.KEYCODE_CANCEL:
                onSoftCancel();
                break;
            case Keyboard.KEYCODE_DONE:
                onSoftDone();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_ENTER:
                onEnter();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_RETURN:
                onSoftReturn();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SPACE:
                onSoftSpace();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_NEXT:
                onSoftSkbNext();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_PREV:
                onSoftSkbPrev();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_TOGGLE:
                onSoftSkbToggle();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_MODE_ABC:
                onSoftSkbModeAbc();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_MODE_DEFAULT:
                onSoftSkbModeDefault();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_MODE_EMOTICON:
                onSoftSkbModeEmoticon();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_MODE_NUMBER:
                onSoftSkbModeNumber();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_MODE_SYMBOL:
                onSoftSkbModeSymbol();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_LANGUAGE:
                onSoftSkbLanguage(0);
                break;
            case ImsSoftKeyboard.IM_KEYCODE_VOICE:
                onSoftVoice();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_LANGUAGE_KOREAN:
                onSoftSkbSetKoreanLanguage();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_LANGUAGE_ENGLISH:
                onSoftSkbSetEnglishLanguage();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_NUMBER_MODE:
                onSoftSkbSetNumberMode();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_X2:
                putKey(primaryCode, 0, 0, false, false);
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_ARROW_LEFT:
            case ImsSoftKeyboard.IM_KEYCODE_SKB_ARROW_RIGHT:
                putKey(primaryCode, 0, 0, false, false);
                break;
            case ImsSoftKeyboard.IM_KEYCODE_CPTONE:
                onSoftCpTone();
                break;
            case ImsSoftKeyboard.IM_KEYCODE_SKB_FN:
                putKey(39, 0, 0, false, false);
                break;

            default:
                break;
        }
    }

    /**
     * symbol becomes putKey's empty flag; onDelete passes true for hardware deletes.
     */
    private void putDeleteKey(boolean symbol) {
        putKey(KEYCODE_BACK, 0, 0, symbol, false);
    }

    /**
     * Open Hanja and emoji lists are closed first. A non-empty composition is shortened by the
     * engine; otherwise the editor gets a real backspace and the strip returns to symbols.
     * mInputView must be non-null on those paths.
     */
    private void onDelete(boolean symbol) {

        cancelHanjaSuggestion();
        disableEmoji();
        if (mInputClass != null) {
            String strCompo = mInputClass.getComposingString();

            if (strCompo != null && strCompo.length() > 0) {
                putDeleteKey(symbol);
            } else {
                finishComposing();
                sendBackspace(0);
                setCandidateSymbols(HIME.isChineseMode(mInputView.getSkbInputMode()));
            }
        } else {
            finishComposing();
            sendBackspace(0);
            setCandidateSymbols(HIME.isChineseMode(mInputView.getSkbInputMode()));
        }
    }

    /**
     * In Chinese input, Enter commits the raw composing string and clears everything, or sends a
     * newline when nothing is composing; both end on the Chinese symbol list. Elsewhere, while
     * Hanja or emoji is listed, Enter picks the default entry; only if that fails, or nothing is
     * listed, are the strips closed, the engine reset and Enter sent.
     */
    private void onEnter() {
        removeTimerCallbacks();
        if (isChnInput()) {
            String strCommitedWord = mInputClass.getComposingStringOrg();
            if (strCommitedWord != null && strCommitedWord.length() > 0) {
                commitText(strCommitedWord);
                mInputClass.reset();
                clearSuggestions();
                setPreEditView(null, null);
                verticalSuggestHide();
                setCandidateSymbols(true);
            } else {
                sendEnter();
                setCandidateSymbols(true);
            }
        } else if (!mHanjaSuggestion && !mEmojiSuggestion || !pickDefSuggestion(false)) {

            verticalSuggestHide();
            cancelHanjaSuggestion();
            mService.getCurrentInputConnection().finishComposingText();
            mInputClass.reset();
            sendEnter();
        }

    }

    /**
     * Alt+Enter is sent only when the action is Send and the field is multi-line, for example a
     * multi-line message box whose action key sends. Any other field gets a normal Enter.
     */
    private void onSoftReturn() {
        int options = mImeOptions & EditorInfo.IME_MASK_ACTION;
        int flags = mInputType & InputType.TYPE_MASK_FLAGS;

        boolean altEnter = ((options == EditorInfo.IME_ACTION_SEND)
                && ((flags & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE));

        finishComposing();

        if (altEnter) {
            sendAltEnter();
        } else {
            sendEnter();
        }

    }

    /**
     * The default position comes from whichever strip is showing, so mSuggestStripVertical must be
     * set. Engine candidates are confirmed through the Chinese pickSuggestion path; Hanja and
     * emoji lists are confirmed through the strip. A position of -1 returns false.
     */
    private boolean pickDefSuggestion(boolean symbol) {
        int pos = -1;
        if (mSuggestStripVertical.isShown()) {
            pos = mSuggestStripVertical.getDefaultCandidate();
        } else
            pos = mService.mAlphaWordListView.getDefaultCandidate();
        if (mInputClass.getCandidateCount() > 0 && pos >= 0) {
            pickSuggestion("", pos, symbol);

            return true;
        } else if (mHanjaSuggestion || mEmojiSuggestion ) {
            if (pos >= 0) {
                pickSuggestion(pos);
                return true;
            }
        }

        return false;
    }

    /**
     * In Chinese input, Space first tries the default candidate, then commits the raw composing
     * text. Elsewhere Space picks from an open Hanja or emoji list. Only when none of these
     * applies does it fall through to the auto-punctuation check and a real space.
     */
    private void onSoftSpace() {
        if (isChnInput()) {
            if (pickDefSuggestion(false)) {
                return;
            }

            String strCommitedWord = mInputClass.getComposingString();
            if (strCommitedWord.length() > 0) {
                commitText(strCommitedWord);
                finishComposing();
                clearSuggestions();
                return;
            }
        } else {
            if ((mHanjaSuggestion || mEmojiSuggestion) && pickDefSuggestion(false)) {
                return;
            }
        }

        commitAutoPunc();

        sendSpace();
    }

    /**
     * Mode 3 always treats shift as a lock request. In mode 0 a second press within 300 ms does:
     * the first press posts the timer and sets 1, and a second press while it is still 1 sets
     * meta. A press after the timer fired (2) does not.
     */
    private void onSoftShift() {
        int skbInputMode = mInputView.getSkbInputMode();
        int stat = mInputView.toggleShift();
        boolean meta = false;

        if (skbInputMode == 3)
        {
            meta = true;
        } else if (skbInputMode == 0) {
            // A second shift press within the timer window locks caps
            Glog.d("ImsComposer.onSoftShift: mEndTimerShift=" + mEndTimerShift);
            if (mEndTimerShift != 0) {
                if (mEndTimerShift == 1)
                    meta = true;

                mTimerHandlerShift.removeCallbacks(mTimerRunnableShift);
                mEndTimerShift = 0;
            }
            mTimerHandlerShift.postDelayed(mTimerRunnableShift, 300);
            mEndTimerShift = 1;
        }

        if (mInputView.isCapitalAware()) {
            Glog.d("ImsComposer.onSoftShift: captial aware meta=" + meta + ", stat=" + stat
                    + ", mEndTimerShift=" + mEndTimerShift);

            // Views that handle case themselves only change meta state: stat 1 with meta locks
            // (2), and stat 0 with meta locks in mode 0 and releases in any other mode.
            if (stat != -1 && meta) {
                if (stat == 1) {
                    mInputView.setShiftMetaState(2);
                } else if (stat == 0) {
                    if (skbInputMode == 0) {
                        mInputView.setShiftMetaState(2);
                    } else {
                        mInputView.setShiftMetaState(0);
                    }
                }
            }
        } else {
            Glog.d("ImsComposer.onSoftShift: meta=" + meta + ", stat=" + stat
                    + ", mEndTimerShift=" + mEndTimerShift);

            // Other views swap keyboards: shift on moves to the next keyboard index when there is
            // one, and shift off returns to index 0.
            if (stat != -1) {
                if (stat == 1)
                {
                    int keyboard = mInputView.getNextKeyboardIndex();

                    if (keyboard != -1) {
                        if (meta)
                            mInputView.setShiftMetaState(2);
                        else
                            mInputView.setShiftMetaState(1);

                        setSoftKeyboard(mInputView.getSkbInputMode(), keyboard, false);
                    }
                } else if (stat == 0)
                {
                    if (meta)
                        mInputView.setShiftMetaState(0);

                    int keyboard = 0;
                    setSoftKeyboard(mInputView.getSkbInputMode(), keyboard, false);
                }
            }
        }
    }

    /**
     * Alt on moves to the next keyboard page and marks alt active; alt off returns to page 0.
     */
    private void onSoftAlt() {
        int stat = mInputView.toggleAlt();
        if (stat != -1) {
            if (stat == 1)
            {
                int keyboard = mInputView.getNextKeyboardIndex();
                if (keyboard != -1) {
                    setSoftKeyboard(mInputView.getSkbInputMode(), keyboard, false);
                    mInputView.setAltMetaState(1);
                }
            } else if (stat == 0)
            {
                int keyboard = 0;
                setSoftKeyboard(mInputView.getSkbInputMode(), keyboard, false);
            }
        }
    }

    /**
     * Adds the extracted text's start offset to its selection start, giving an absolute cursor
     * position. Returns -1 when the editor gives no extracted text.
     */
    private int getCursorPosition(InputConnection ic) {
        ExtractedText extractedText = ic.getExtractedText(new ExtractedTextRequest(), 0);
        if (extractedText == null) {
            return -1;
        }
        return extractedText.startOffset + extractedText.selectionStart;
    }

    public int getCursorPos() {
        int cursorPos = -1;
        InputConnection ic = mService.getCurrentInputConnection();
        cursorPos = getCursorPosition(ic);
        return cursorPos;
    }

    /**
     * Does nothing while the service's views are missing. An empty or null list clears the strip.
     */
    private void addHanjaSuggestions(ArrayList<CharSequence> sugList) {
        if (mService.mInputView == null || mService.mAlphaWordListView == null)
            return;

        if (sugList != null && !sugList.isEmpty()) {
            setCandidateWord(sugList, false);

        } else {
            mService.mAlphaWordListView.setSuggestions(null, false, 0);
        }
    }

    public boolean isHangulInput() {

        if (mInputView == null)
            return false;
        int skbInputMode = mInputView.getSkbInputMode();
        return HIME.isKoreanMode(skbInputMode);
    }

    public boolean isChineseInput() {
        if (mInputView == null)
            return false;
        int skbInputMode = mInputView.getSkbInputMode();
        return HIME.isChineseMode(skbInputMode);
    }

    private int mHanjaCount = 0;

    /**
     * Stores the count for setCandidateWordExpand, which reads Hanja by index. The strip enters
     * Hanja mode only when the count is above 0, and callers treat 0 as no conversion available.
     */
    public int collectHanjaList(String str) {
        mHanjaCount = mInputClass.collectHanjaListByHangul(str);
        if (mHanjaCount > 0) {
            ArrayList<CharSequence> sugList = new ArrayList<CharSequence>();
            for (int i = 0; i < mHanjaCount; i++) {
                sugList.add(mInputClass.getHanjaByIndex(i));
            }
            addHanjaSuggestions(sugList);
            mService.mAlphaWordListViewContainer.showSettingButton2(false);
            mService.mAlphaWordListViewContainer
                    .showButtonExpand(true);
            mService.mAlphaWordListView.enableHighlight(true);
            enableEmojiButton(false);
            showBadgeCandidate(mOnKeyFromHard);
            mHanjaSuggestion = true;
        }

        return mHanjaCount;
    }

    /**
     * Starts Hanja conversion of the local composing Hangul, which must be non-empty.
     * resetComposing clears only the local buffer and the engine, so the editor keeps the Hangul
     * as composing text until a picked Hanja replaces it. Returns whether Hanja mode is on.
     */
    public boolean onSoftSpaceLong() {
        if (!mHanjaSuggestion) {
            clearSpan();
            removeTimerCallbacks();
            if (mInputView != null && (mTrialMode || mSubscribed)) {
                mHanjaComposing = mComposing.toString();

                if (mHanjaComposing.length() > 0) {

                    mHanjaConvSource = mHanjaComposing;
                    mHanjaConvTarget = "";

                    resetComposing();

                    if (collectHanjaList(mHanjaConvSource) <= 0) {
                        Toast.makeText(mService.getApplicationContext(), R.string.hanja_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }

        return mHanjaSuggestion;
    }


    int getEmojiSkinColorIndex() {
        return mEmojiSkinColorIndex;
    }

    /**
     * The write is committed synchronously and listeners notified before the field changes. If the
     * write throws, the in-memory index stays as it was.
     */
    void writeEmojiSkinColorIndex(int value) {
        try {
            Context context = HIME.getInstance();
            SharedPreferences pref = HIMPreference.getPreferenceInstance(context);
            SharedPreferences.Editor editor = pref.edit();

            String key = "pref_emoji_skin_color_index";
            editor.putInt(key, value);
            editor.commit();
            HIMPreference.changedPreference(pref, key);

            mEmojiSkinColorIndex = value;
        } catch (Exception e) {
            Glog.e("HIMEManager.writeLatestSyncTime: " + e);
        }
    }

    /**
     * Only the saved preference changes; mEmojiWhat already holds the value.
     */
    void writeEmojiWhat(int value) {
        try {
            Context context = HIME.getInstance();
            SharedPreferences pref = HIMPreference.getPreferenceInstance(context);
            SharedPreferences.Editor editor = pref.edit();

            String key = "pref_emoji_what";
            editor.putInt(key, value);
            editor.commit();
            HIMPreference.changedPreference(pref, key);
        } catch (Exception e) {
            Glog.e("HIMEManager.writeLatestSyncTime: " + e);
        }
    }

    @Override
    public void onChangeEmojiSkin(int colorIndex, boolean updateMode) {
        if (getEmojiSkinColorIndex() != colorIndex) {
            writeEmojiSkinColorIndex(colorIndex);
            mService.mAlphaWordListViewContainer.requestLayout();
            mService.mAlphaWordListViewContainer.setFocusedButtonEmoji(mEmojiWhat, !updateMode,
                    colorIndex);

            setCandidateWordExpand(false);
            showBadgeCandidate(!updateMode);
            
            mService.mAlphaWordListView.enableHighlight(false);
            mService.mAlphaWordListView.setSuggestions(null, false, -1);
        }
    }

    @Override
    public boolean onShowEmoji(int what, boolean updateMode) {
        // Outside emoji mode the requested category is replaced by the remembered one, so opening
        // emoji returns to the last category used.
        if (!mEmojiSuggestion)
            what = mEmojiWhat;

        if (mEmojiSuggestion && mEmojiWhat == what) {
            showBadgeCandidate(!updateMode);
        } else {
            if (mHanjaSuggestion) {
                commitText(mHanjaComposing);
            }
            clearSpan();
            finishComposing();
            removeTimerCallbacks();

            mEmojiSuggestion = false;
            if (mInputView != null) {
                resetComposing();

                if (mSuggestStripVertical != null) {
                    mHanjaSuggestion = false;
                    mEmojiSuggestion = true;
                    mEmojiWhat = what;

                    mService.mAlphaWordListViewContainer.showButtonExpand(true);
                    mService.mAlphaWordListViewContainer.showSettingButton2(false);
                    mService.mAlphaWordListViewContainer.requestLayout();
                    mService.mAlphaWordListViewContainer.setFocusedButtonEmoji(mEmojiWhat, !updateMode, getEmojiSkinColorIndex());
                    setCandidateWordExpand(false);
                    showBadgeCandidate(!updateMode);

                    mService.mAlphaWordListView.enableHighlight(false);
                    mService.mAlphaWordListView.setSuggestions(null, false, -1);
                }
            }
        }
        return mEmojiSuggestion;
    }

    @Override
    public boolean isShowEmoji() {
        return mEmojiSuggestion;
    }

    @Override
    public void disableEmoji() {
        if (mEmojiSuggestion) {
            writeEmojiWhat(mEmojiWhat);
            mEmojiSuggestion = false;
            mSuggestStripVertical.setSuggestions(null, -1);
            mSuggestStripVertical.hide();

            if(HIME.isChineseMode(mInputView.getSkbInputMode()) || mHanjaSuggestion){
                mService.mAlphaWordListViewContainer.enableButtonExpand(mService.mAlphaWordListViewContainer.hasPageData());
                mService.mAlphaWordListViewContainer.showSettingButton2(false);
                enableEmojiButton(true);
            }else{
                mService.mAlphaWordListViewContainer.showButtonExpand(false);
                mService.mAlphaWordListViewContainer.showSettingButton2(true);
            }

            setCandidateSymbols(HIME.isChineseMode(mInputView.getSkbInputMode()));
            mService.mAlphaWordListViewContainer.showButtonEmoji(false);
            mService.mAlphaWordListViewContainer.requestLayout();
            
        } else if (isHardCompose()) {
                enableEmojiButton(true);
        }
        mEmojiHumanClickCount = 0;
    }

    public void enableEmojiButton(boolean enable) {
        mService.mAlphaWordListViewContainer.enableButtonEmoji(enable);
    }

    private void onSoftSkbSetKoreanLanguage() {
        mUserSkbKorEng = 1;
        finishComposing();
        setSoftKeyboard(1, 0, true);
        setAutoCapState();
    }

    private void onSoftSkbSetEnglishLanguage() {
        mUserSkbKorEng = 0;
        finishComposing();
        setSoftKeyboard(0, 0, true);
        setAutoCapState();
    }

    private void onSoftSkbSetNumberMode() {
        mUserSkbSymMode = 8;
        finishComposing();
        setSoftKeyboard(8, 0, true);
        setAutoCapState();
    }

    /**
     * A left arrow is sent only when text exists before the cursor, unless arrows are forced. For
     * example, at position 0 the key is ignored. The right arrow below applies the same rule to
     * text after the cursor.
     */
    private void onSoftSkbArrowLeft() {
        if (mService.getCurrentInputConnection().getTextBeforeCursor(1, 0).length() != 0
                || mPrivateForceArrowEvent) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
        }
    }

    private void onSoftSkbArrowRight() {
        if (mService.getCurrentInputConnection().getTextAfterCursor(1, 0).length() != 0
                || mPrivateForceArrowEvent) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
    }

    /**
     * Maps the Hangul input method preference to a keyboard mode: 0 to 4, 1 to 2, 2 to 5, 3 to 16,
     * 4 to 6, 5 to 17, and any other value to 4.
     */
    public int getCurrentHangulInputMode() {
        if (HIME.getPreference().getHanInputMethod() == 1) {
            return 2;
        } else if (HIME.getPreference().getHanInputMethod() == 0) {
            return 4;
        } else if (HIME.getPreference().getHanInputMethod() == 2) {
            return 5;
        } else if (HIME.getPreference().getHanInputMethod() == 3) {
            return 16;
        } else if (HIME.getPreference().getHanInputMethod() == 4) {
            return 6;
        } else if (HIME.getPreference().getHanInputMethod() == 5) {
            return 17;
        } else
            return 4;
    }

    /**
     * meta 0 is the on-screen language key and cycles modes through the container. meta 1 goes to
     * Korean and meta -1 to Chinese; pressing either while already in that language returns to
     * mode 0. The mode reached is saved as the last language.
     */
    private void onSoftSkbLanguage(int meta) {
        String getCompo = null;
        int skbInputMode;

        int userSkbKorEng = mUserSkbKorEng;
        cancelHanjaSuggestion();
        disableEmoji();

        if (mInputView != null ? (mInputView.isLangChangeEnabled()) : (true)) {
            if (mInputView != null) {
                skbInputMode = mInputView.getSkbInputMode();
            } else {
                skbInputMode = getInputMode(false);
            }
            // From a number mode the key only returns to the remembered language mode, without
            // cycling.
            if (isNumberMode(skbInputMode)) {
                setSoftKeyboard(userSkbKorEng, 0, true);
                setAutoCapState();
                mLastSkbMode = userSkbKorEng;
            } else {
                if (userSkbKorEng != -1) {
                    if (meta == 0) {
                        userSkbKorEng = mKeyboardCon.getNextMode(getSuitableSkbLayout(skbInputMode),
                                getSuitableInputCategory(), userSkbKorEng);
                        if ((!mTrialMode && !mSubscribed) && HIME.isChineseMode(userSkbKorEng)) {
                            userSkbKorEng = 0;
                        }
                    } else if ((meta > 0 && !HIME.isKoreanMode(skbInputMode))) {
                        if (HIME.getPreference().getWritingLang() != "cn_en") {
                            userSkbKorEng = 2;
                        }
                    } else if ((meta < 0 && !HIME.isChineseMode(skbInputMode))) {
                        if (HIME.getPreference().getWritingLang() != "ko_en") {
                            userSkbKorEng = 1;
                        }
                    } else {
                        userSkbKorEng = 0;
                    }


                    // A Korean result is replaced by the Hangul mode chosen in preferences. A
                    // Chinese result becomes 1 or 3 by engine support, or skips ahead in the cycle
                    // when Chinese is not allowed.
                    if (HIME.isKoreanMode(userSkbKorEng))
                        userSkbKorEng = getCurrentHangulInputMode();
                    else if (HIME.isChineseMode(userSkbKorEng)) {
                        if ((!mSubscribed && !mTrialMode)) {
                            userSkbKorEng = mKeyboardCon.getNextMode(getSuitableSkbLayout(mInputView.getSkbInputMode()),
                                    getSuitableInputCategory(), userSkbKorEng);
                        } else {
                            if (mInputClass.isSupportHanChnInput()) {
                                userSkbKorEng = 1;
                            } else {
                                userSkbKorEng = 3;
                            }
                        }
                    }

                    if (userSkbKorEng != -1) {
                        mLastSkbMode = userSkbKorEng;
                        mUserSkbKorEng = userSkbKorEng;

                        // Leaving a Chinese mode commits its raw composing string first, so typed
                        // pinyin isn't lost across the switch. The user dictionary is saved before
                        // both keyboards are rebuilt.
                        if (HIME.isChineseMode(skbInputMode)) {
                            getCompo = mInputClass.getComposingStringOrg();

                            if (getCompo != null)
                                commitText(getCompo);
                        }

                        finishComposing();
                        setPreEditView(null, null);
                        mInputClass.saveUserDict();

                        setSoftKeyboard(userSkbKorEng, 0, true);
                        setHardKeyboard(getMatchedHardKeyboard(userSkbKorEng));
                        setAutoCapState();
                    }
                }
            }
        }

        HIME.getPreference().setLastLanguage(mLastSkbMode);
    }

    public int getCurrentMode() {
        return mInputView.getSkbInputMode();
    }


    /**
     * Toggles between language and symbol or number layouts. From mode 0 or Chinese, the target is
     * the last symbol mode (15 for Chinese, 9 otherwise) when that was 9 or 15; otherwise it is 8,
     * or 14 for Chinese. From 8 or 14, layouts 0, 2 and 3 go to symbols and other layouts back to
     * the language mode. Any other mode goes to 8.
     */
    private void onSoftModeChange() {
        int changeLayout = 14;
        
        if (mInputView.isModeChangeEnabled()) {
            int skbInputMode = mInputView.getSkbInputMode();
            if (HIME.isChineseMode(skbInputMode) || skbInputMode == 0) {
                int symMode = mUserSkbSymMode;
                if (symMode == 9 || symMode == 15) {
                    if (isChnInput()) {
                        changeLayout = 15;
                    } else {
                        changeLayout = 9;
                    }
                } else if (!isChnInput()) {
                    changeLayout = 8;
                }
            } else {
                int layout = getSuitableSkbLayout(skbInputMode);
                if (skbInputMode == 8 || skbInputMode == 14) {
                    if (layout == 0 || layout == 3 || layout == 2) {
                        if (isChnInput()) {
                            changeLayout = 15;
                        } else {
                            changeLayout = 9;
                        }
                    } else {
                        changeLayout = mUserSkbKorEng;
                    }
                } else {
                    changeLayout = 8;
                }
            }

            mUserSkbSymMode = changeLayout;

            mLastSkbMode = changeLayout;

            finishComposing();
            setPreEditView(null, null);
            clearSuggestions();

            setSoftKeyboard(changeLayout, 0, true);
            setAutoCapState();
        }
    }

    /**
     * Each mode shortcut finishes composition, switches mode and reapplies auto-caps, skipping all
     * of it while the view's mode is -1. A failure falls back to the default mode 100.
     */
    private void onSoftSkbModeAbc() {
        try {
            if (mInputView.getSkbInputMode() != -1) {
                finishComposing();
                setSoftKeyboard(0, 0, true);
                setAutoCapState();
            }
        } catch (Exception e) {
            Glog.e("ImsComposer.onSoftSkbModeAbc error: " + e);
            onSoftSkbModeDefault();
        }
    }

    /**
     * The default shortcut requests mode 100, which the mode helpers resolve to the language
     * default. It has no further fallback and only logs its errors.
     */
    private void onSoftSkbModeDefault() {
        try {
            if (mInputView.getSkbInputMode() != -1) {
                finishComposing();
                setSoftKeyboard(100, 0, true);
                setAutoCapState();
            }
        } catch (Exception e) {
            Glog.e("ImsComposer.onSoftSkbModeDefault error: " + e);
        }
    }

    private void onSoftSkbModeEmoticon() {
        try {
            if (mInputView.getSkbInputMode() != -1) {
                finishComposing();
                setSoftKeyboard(7, 0, true);
                setAutoCapState();
            }
        } catch (Exception e) {
            Glog.e("ImsComposer.onSoftSkbModeEmoticon error: " + e);
            onSoftSkbModeDefault();
        }
    }

    private void onSoftSkbModeNumber() {
        try {
            if (mInputView.getSkbInputMode() != -1) {
                finishComposing();
                setSoftKeyboard(8, 0, true);
                setAutoCapState();
            }
        } catch (Exception e) {
            Glog.e("ImsComposer.onSoftSkbModeNumber error: " + e);
            onSoftSkbModeDefault();
        }
    }

    private void onSoftSkbModeSymbol() {
        try {
            if (mInputView.getSkbInputMode() != -1) {
                finishComposing();
                if (!isChnInput())
                    setSoftKeyboard(9, 0, true);
                else
                    setSoftKeyboard(15, 0, true);
                setAutoCapState();
            }
        } catch (Exception e) {
            Glog.e("ImsComposer.onSoftSkbModeSymbol error: " + e);
            onSoftSkbModeDefault();
        }
    }

    private void onSoftVoice() {
        mService.startVoiceListening();
    }

    private void onSoftCancel() {
    }

    private void onSoftSkbToggle() {
    }

    /**
     * All three modes are reset to the default before the service closes the keyboard, so the next
     * field starts from the default language.
     */
    private void onSoftDone() {
        mLastSkbMode = getDefaultMode();
        mUserSkbSymMode = getDefaultMode();
        mUserSkbKorEng = getDefaultMode();
        mService.handleClose(true);
    }

    /**
     * Acts only when the engine holds keys. The engine cycles the tone itself when it can;
     * otherwise the next tone key by index is typed, starting at index 0.
     */
    private void onSoftCpTone() {
        if(mInputClass != null && mInputClass.getKeyCount()>0) {
            if (mInputClass.cycleTone())
                updateCompose(0, false, false, true);
            else
                putTone(++mToneCnt, false);
        }
    }

    /**
     * Keyboard pages wrap around: past the last page goes to index 0, and before the first page
     * goes to the last one.
     */
    private void onSoftSkbNext() {
        int skbInputMode = mInputView.getSkbInputMode();
        int keyboard = mInputView.getNextKeyboardIndex();
        if (keyboard != -1)
            setSoftKeyboard(skbInputMode, keyboard, true);
        else
            setSoftKeyboard(skbInputMode, 0, true);
    }

    private void onSoftSkbPrev() {
        int skbInputMode = mInputView.getSkbInputMode();
        int keyboard = mInputView.getPrevKeyboardIndex();
        if (keyboard != -1)
            setSoftKeyboard(skbInputMode, keyboard, true);
        else
            setSoftKeyboard(skbInputMode, mInputView.countKeyboard() - 1, true);
    }

    /**
     * Touches only the local buffer and the engine; the editor's composing region is left as it
     * is.
     */
    private void resetComposing() {
        if (mComposing != null) {
            mComposing.clear();
            mComposing.clearSpans();
        }

        if (mInputClass != null)
            mInputClass.reset();
    }

    boolean isCommitableComposing() {
        if (mInputClass != null) {
            return mInputClass.isComposingCommitable();
        }
        return false;
    }

    public void clearToneCounter() {
        mToneCnt = -1;
    }

    /**
     * Resending the text without spans keeps it composing but drops the underline.
     */
    public void clearSpan() {
        mComposing.clearSpans();
        setComposing(mComposing);
    }

    /**
     * Does nothing in the editor while the local buffer is empty. With prediction on, text the
     * engine marks as not committable is erased before the composing region is confirmed. Local
     * and engine state are always reset.
     */
    public void finishComposing() {
        InputConnection ic = mService.getCurrentInputConnection();
        if (mComposing.length() > 0) {
            if (ic != null) {
                if (isPredictOn() && !isCommitableComposing())
                    setComposing("");

                ic.finishComposingText();
            } else {
                Glog.e("InputConnection(NULL):finishComposing");
            }
        }
        resetComposing();


    }

    private void setComposing(CharSequence message) {
        InputConnection ic = mService.getCurrentInputConnection();
        if (ic != null) {
            // The batch edit makes the editor apply the composing update as one change; a cursor
            // position of 1 puts the cursor just after the text.
            ic.beginBatchEdit();
            if (!ic.setComposingText(message, 1))
                Glog.e("setComposing = false");

            ic.endBatchEdit();
        } else {
            Glog.e("InputConnection(NULL):setComposing");
        }
    }

    /**
     * Committing replaces any composing region in the editor, and the local buffer and engine are
     * then reset.
     */
    private void commitComposing(CharSequence message) {
        InputConnection ic = mService.getCurrentInputConnection();
        if (ic != null) {
            if (!ic.commitText(message, 1))
                Glog.e("commitComposing = false");
        } else {
            Glog.e("InputConnection(NULL):commitComposing");
        }
        resetComposing();
    }

    /**
     * In modes 8 and 9, committed text that doesn't start with a digit (code point 0x30 to 0x39)
     * updates the symbol counts and reloads the list. For example, "@" is counted and "5" is not.
     */
    private void commitText(CharSequence message) {
        InputConnection ic = mService.getCurrentInputConnection();
        if (ic != null) {
            if (!ic.commitText(message, 1))
                Glog.e("commitText = false");
            if (mInputView != null) {
                int skbInputMode = mInputView.getSkbInputMode();
                if (skbInputMode == 9 || skbInputMode == 8) {
                    String text = message.toString();
                    // Non-digit symbols update the symbol frequency list
                    if (text.length() > 0
                            && (text.codePointAt(0) < 0x30 || text.codePointAt(0) > 0x39))
                    {
                        saveCandidateSymbols(text);
                        setCandidateSymbols(false);
                    }
                }
            }
        } else {
            Glog.e("InputConnection(NULL):commitText");
        }
    }

    /**
     * Only the first character is tested, but the whole text is uppercased. Text starting with a
     * character that isn't lowercase is returned unchanged.
     */
    private CharSequence adjustCase(CharSequence text, boolean empty) {
        if (!empty && isShifted() && text != null && ImsSoftKeyboard.isLower((text.charAt(0)))) {
            return ImsSoftKeyboard.toUpper(text);
        }
        return text;
    }


    /**
     * Mode 100 counts as Chinese input here, just like the Chinese modes themselves.
     */
    public boolean isChnInput() {
        int mode;
        if (mInputView != null) {
            mode = mInputView.getSkbInputMode();
            if (mode == 100 || HIME.isChineseMode(mode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Skipped during multi-tap and delete holds. Mode 3 keeps its shift state. A one-shot shift is
     * released when auto-caps is off, a one-shot alt returns to page 0, and auto-caps is then
     * applied again.
     */
    private void updateMetaState() {
        if ((mInputView == null) || mInMultiTap || mInDelete) {
            return;
        }

        int skbInputMode = mInputView.getSkbInputMode();

        if (mHardKeyboards != null) {
            mHardKeyboards.updateMetaState();
        }

        if (mInputView != null) {
            if (skbInputMode == 3) {
                return;
            }

            if (!mAutoCapitalize && mInputView.getShiftState() == 1) {
                if (mInputView.isCapitalAware()) {
                    mInputView.setShiftMetaState(0);
                } else {
                    int keyboard = 0;
                    setSoftKeyboard(mInputView.getSkbInputMode(), keyboard, false);
                }
            }

            if (mInputView.getAltState() == 1) {
                int keyboard = 0;

                setSoftKeyboard(mInputView.getSkbInputMode(), keyboard, false);
            }

            setAutoCapState();
        }
    }

    /**
     * True only for layout 0 of the current mode.
     */
    public boolean isPhonePad() {
        if (mInputView != null) {
            if (getSuitableSkbLayout(mInputView.getSkbInputMode()) == 0) {
                return true;
            }
        }

        return false;
    }

    private boolean isShifted() {
        if (mInputView != null) {
            return mInputView.isShift();
        }

        return false;
    }

    /**
     * Returns whether auto-caps is on. Hangul and Chinese keyboards have no case and are left
     * alone. A meta of -1 or a caps lock (2) is never overridden. Views that don't handle case
     * switch to keyboard index 1 for caps modes 1 and 2 and back to index 0 for mode 0.
     */
    private boolean setAutoCapState() {
        if (mAutoCapitalize) {
            int capsMode = getCursorCaps();
            if (mInputView != null) {
                int skbInputMode = mInputView.getSkbInputMode();
                int meta = mInputView.getShiftMetaState();

                // Hangul and Chinese keyboards have no case: a shift there gives other letters.
                if (HIME.isChineseMode(skbInputMode) || HIME.isKoreanMode(skbInputMode)) {
                    return true;
                }

                if (meta != -1 && meta != 2
                        && meta != capsMode) {
                    if (mInputView.isCapitalAware()) {
                        mInputView.setShiftMetaState(capsMode);
                    } else {
                        if (capsMode == 2) {
                            setSoftKeyboard(skbInputMode, 1, false);
                        } else if (capsMode == 1) {
                            setSoftKeyboard(skbInputMode, 1, false);
                        } else if (capsMode == 0) {
                            setSoftKeyboard(skbInputMode, 0, false);
                        }

                        mInputView.setShiftMetaState(capsMode);
                    }
                }
            }

            return true;
        }

        return false;
    }


    /**
     * Needs the view, the engine and a non-empty engine class name for the active mode.
     */
    private boolean isInputClassAvail() {
        isHardKeyboard();
        if (mInputView != null && mInputClass != null) {
            if (mInputClassName != null && mInputClassName.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Layouts other than 0 and 1 follow the view's prediction flag or the engine's forced
     * prediction. Layouts 0 and 1 need getSuitablePredict to give 1 and the suggestion preference
     * to be on.
     */
    private boolean isPredictOn() {
        if (isInputClassAvail()) {
            isHardKeyboard();
            if (getSuitableSkbLayout(mInputView.getSkbInputMode()) != 1
                    && getSuitableSkbLayout(mInputView.getSkbInputMode()) != 0) {
                return mInputView.isPredictOn() || mInputClass.isForcePredict();
            }
            if ((getSuitablePredict() == 1) && HIME.getPreference().showSuggestion()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Composition is confirmed first so the deletion removes committed text. If the two characters
     * before the cursor are a word character and a space, the space is replaced by '.', or by
     * U+3002 in Chinese with the Chinese dictionary. For example, "word " followed by Space gives
     * "word." and then the space sent by onSoftSpace.
     */
    private boolean commitAutoPunc() {
        finishComposing();
        if (getCursorAutoPunc()) {
            InputConnection ic = mService.getCurrentInputConnection();
            if (ic != null) {
                int punc = '.';
                if(isChineseDictLoaded && HIME.isChineseMode(mUserSkbKorEng)){
                    punc = 0x3002;
                }
                ic.deleteSurroundingText(1, 0);
                ic.commitText(Character.toString((char) punc), 1);

                return true;
            } else {
                Glog.e("InputConnection(NULL):commitAutoPunc");
            }
        }

        return false;
    }



    private boolean getCursorAutoPunc() {
        if (mAutoPunctuation) {
            InputConnection ic = mService.getCurrentInputConnection();
            if (ic != null) {

                CharSequence before = ic.getTextBeforeCursor(2, 0);
                // A tab, newline or carriage return as the last character blocks the period, as
                // does a punctuation mark or symbol in front of the space.
                if (before.length() == 2 && isWhiteSpace(before.charAt(1))
                        && !isWhiteSpace(before.charAt(0)) && !isPunctuationOrSymbol(before.charAt(0))
                        && !isEnterSpace(before.charAt(1))) {
                    return true;
                }
            } else {
                Glog.e("InputConnection(NULL):getCursorAutoPunc");
            }
        }
        return false;
    }

    /**
     * Compares the whole returned mask, so only a mask equal to one single flag maps: characters
     * to 2, words or sentences to 1. Any other mask, or a missing connection, gives 0.
     */
    private int getCursorCaps() {
        int caps = 0;
        InputConnection ic = mService.getCurrentInputConnection();

        if (ic != null) {
            int capsMode = ic.getCursorCapsMode(mInputType);
            if (TextUtils.CAP_MODE_CHARACTERS == capsMode) {
                caps = 2;
            } else if (TextUtils.CAP_MODE_WORDS == capsMode) {
                caps = 1;
            } else if (TextUtils.CAP_MODE_SENTENCES == capsMode) {
                caps = 1;
            }
        } else {
            Glog.e("InputConnection(NULL):getCursorCaps");
        }

        return caps;
    }

    /**
     * Code 1 is treated as a separator on top of the characters from resources. Codes are cut to a
     * single char before the lookup.
     */
    private boolean isWordSeparator(int code) {
        String separators = mWordSeparators;
        if (separators.contains(String.valueOf((char) code))) {
            return true;
        } else if (code == 1) {
            return true;
        }

        return false;
    }

    private boolean isPunctuationOrSymbol(int code) {
        String puncs = mPunctuationSymbols;
        return puncs.contains(String.valueOf((char) code));
    }

    private boolean isWhiteSpace(char c) {
        return (c == ' ' || c == '\n' || c == '\r' || c == '\t');
    }

    /**
     * Modes 8, 9 and 15 are number modes. getDefaultMode and configurationChanged replace them
     * with the language mode.
     */
    private boolean isNumberMode(int skbMode) {
        if (skbMode == 8) {
            return true;
        }

        if (skbMode == 9) {
            return true;
        }
        if (skbMode == 15) {
            return true;
        }
        return false;
    }

    private boolean isEnterSpace(char c) {
        return (c == '\n' || c == '\r' || c == '\t');
    }

    /**
     * Composition is confirmed first, so DEL removes committed text instead of acting on a
     * composing region.
     */
    private void sendBackspace(int delay) {
        InputConnection current = mService.getCurrentInputConnection();
        if (current != null)
            current.finishComposingText();
        mService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);

        if (delay > DELETE_ACCELERATE_AT) {
            mService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        }
    }
    
    @Override
    public void showSettings() {
        finishComposing();
        setPreEditView(null, null);
        
        mService.launchSettings();
    }

    private void sendSpace() {
        mSpaceKey = true;
        mService.sendKeyChar(' ');
    }

    /**
     * Down and up share the same down time, and the up event gets a fresh event time. Both carry
     * the soft-keyboard and keep-touch-mode flags. Nothing is sent while there is no connection.
     */
    public void sendDownUpKeyEvents(int keyEventCode) {
        if (mService.getCurrentInputConnection() == null)
            return;
        long eventTime = SystemClock.uptimeMillis();
        mService.getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyEventCode, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        mService.getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(SystemClock.uptimeMillis(), eventTime, KeyEvent.ACTION_UP,
                        keyEventCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD
                        | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }


    /**
     * A raw ENTER key event is sent only for forced modes other than ABC and KOR, or when forced
     * 3x4 or prediction is set. Otherwise a '\n' character goes through the service.
     */
    private void sendEnter() {
        if (mPrivateForceMode != PRIVATE_FORCE_MODE_ABC
                && mPrivateForceMode != PRIVATE_FORCE_MODE_KOR
                && (mPrivateForce3x4
                        || mPrivateForcePrediction
                        || mPrivateForceMode != PRIVATE_FORCE_MODE_NONE)) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
        } else {
            mService.sendKeyChar('\n');
        }

        clearSuggestions();
    }

    private void sendAltEnter() {
        InputConnection ic = mService.getCurrentInputConnection();
        if (ic != null) {
            long eventTime = SystemClock.uptimeMillis();
            ic.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_ALT_ON, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
            ic.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime,
                    KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_ALT_ON, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        } else {
            Glog.e("InputConnection(NULL):sendAltEnter");
        }
    }

    /**
     * Redraws the composition from the engine. Predict-aware engines with prediction on rebuild
     * mComposing and mConfirm and drop predictions for keypad-table input. Other engines split the
     * buffer into committed and remaining text. Returns false when nothing is composing and
     * nothing was committed, or when the composition is unchanged.
     */
    private boolean updateCompose(int keyCode, boolean popKey, boolean setCompose, boolean suggestion) {
        boolean success = true;

        if (isPredictOn() && mInputClass.isPredictAware()) {
            Int spellCursor = new Int();
            Int digitIndex = new Int();
            mComposing.clear();
            mComposing.clearSpans();
            mConfirm.clear();
            mConfirm.clearSpans();

            List<CharSequence> spellList = new ArrayList<CharSequence>();
            List<CharSequence> prediction;
            if(mIsHardKeyInserted == 2){
                mInputClass.getCompose(mComposing, mConfirm, spellCursor);
                prediction = new ArrayList<CharSequence>();
            }else{
                prediction = mInputClass.getCompose(mComposing, mConfirm, spellCursor);
            }


            // Suggestions reach the strip only on layouts 0 and 1 with suggestions enabled, or
            // when the engine forces prediction, and only if the caller asked for them.
            if ((mShowSuggestion && (getSuitableSkbLayout(mInputView.getSkbInputMode()) == 0))
                    || (mShowSuggestion && (getSuitableSkbLayout(mInputView.getSkbInputMode()) == 1))
                    || (mInputClass.isForcePredict())) {
                    if (suggestion) {
                        if (mService.mAlphaWordListView != null && mService.mAlphaWordListViewContainer != null) {
                            mService.mAlphaWordListView.setSuggestions(prediction, false, spellCursor.getVal());
                            mService.mAlphaWordListViewContainer.requestLayout();
                            mService.mAlphaWordListViewContainer.invalidate();

                            mService.setComposing(spellList, spellCursor.getVal(), null);

                            if (spellList.size() > 0)
                                mService.showComposing(true);
                            else
                                mService.showComposing(false);
                        }
                        mService.setCandidatesViewShown(true);
                    }
                }

            if(prediction != null  && mComposing.length( ) > 0){

            if(suggestion) {
                mComposing.setSpan(mUnderlineComposing, 0, mComposing.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // When the new composition equals the last recorded one and this is not a popup key,
            // the method returns before resending anything.
            if (!popKey && (mStrBeforeCompo != null) && (mStrBeforeCompo.equals(mComposing.toString()))) {
                return false;
            }

            if (setCompose) {
                setComposing(mComposing);
            }
        }else {
                clearSuggestions();
                success = false;
            }
        } else if (isInputClassAvail()) {
            // Whatever getCompose returns is committed, and what it leaves in ss becomes the new
            // underlined composing text. When nothing remains, the editor's composing region is
            // confirmed.
            StringBuilder ss = new StringBuilder(mComposing);
            mComposing.clear();
            mComposing.clearSpans();

            StringBuilder compose = mInputClass.getCompose(ss);
            boolean committed;
            if (compose != null && compose.length() > 0) {
                commitText(compose);
                committed = true;
            } else {
                committed = false;
            }

            if (ss.length() > 0) {
                mComposing.append(ss);
                mComposing.setSpan(mUnderlineComposing, 0, mComposing.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setComposing(mComposing);

            } else {
                InputConnection ic = mService.getCurrentInputConnection();
                if (ic != null)
                    ic.finishComposingText();
                success = committed;
            }
        } else {
            success = false;
        }

        return success;
    }

    public void commitSuggestion(String suggestion) {
        commitComposing(suggestion);

    }

    /**
     * Only Chinese input with the service's views present is affected. With no completions and the
     * factory supporting it, default candidates replace the empty list. The emoji button is
     * enabled only when the strip ends up empty.
     */
    public void clearSuggestions() {
        if (isChnInput() && mService.mInputView != null && mService.mAlphaWordListView != null) {
            mService.mAlphaWordListView.setSuggestions(null, false, 0);
            mService.showComposing(false);
            
            if(!mCompletionOn && HIME.Factory.isSupportFillDefCandidate())
                fillDefCandiate();
            
            enableEmojiButton(mService.mAlphaWordListView.getListSize() == 0 ? true : false);
            if(mService.mAlphaWordListViewContainer != null){                
                mService.mAlphaWordListViewContainer.requestLayout();
                mService.mAlphaWordListViewContainer.invalidate();
            }
        }
    }

    /**
     * The engine is asked for a composition into emptied buffers, and the candidates it returns
     * are shown from position 0.
     */
    private void fillDefCandiate(){
        Int position = new Int();
        
        mComposing.clear();
        mComposing.clearSpans();
        mConfirm.clear();
        mConfirm.clearSpans();

        if (null != mInputClass) {
            List<CharSequence> prediction = mInputClass.getCompose(mComposing, mConfirm, position);
            
            position.setVal(0);
            mService.mAlphaWordListView.setSuggestions(prediction, false, position.getVal());
        }
        
    }

    @Override
    public void pickSuggestion(String suggestion, int cursor, boolean symbol) {
        if ((isNumberPad()) || !(HIME.isChineseMode(mUserSkbKorEng))) {
            if (mHanjaSuggestion) {
            int hcLength = mHanjaComposing.length();

            mHanjaConvTarget += suggestion;

            // Convert the composing Hangul piece by piece until all of it is replaced
            if (hcLength > suggestion.length()) {
                commitText(suggestion);
                mHanjaComposing = mHanjaComposing.substring(suggestion.length());

                setComposing(mHanjaComposing);
                collectHanjaList(mHanjaComposing);
                mSuggestStripVertical.hide();

            } else {
                mSuggestStripVertical.hide();
                if (HIME.getPreference().getHanjaConvFormat() == 1) {
                    commitComposing(suggestion);
                    commitComposing("(" + mHanjaConvSource + ")");
                } else if (HIME.getPreference().getHanjaConvFormat() == 2) {
                    // Format 2 writes the source before the pick. With source "AB" and pick "XY":
                    // after "XY" the cursor steps back 2, "AB(" is inserted before "XY", the
                    // cursor moves 2 past it, and ")" closes it, giving "AB(XY)". Format 1 gives
                    // "XY(AB)".
                    InputConnection ic = mService.getCurrentInputConnection();
                    commitComposing(suggestion);
                    int cursorPos = getCursorPos();
                    ic.setSelection(cursorPos - mHanjaConvSource.length(), cursorPos
                            - mHanjaConvSource.length());
                    commitComposing(mHanjaConvSource + "(");
                    cursorPos = getCursorPos();
                    ic.setSelection(mHanjaConvSource.length() + cursorPos, cursorPos
                            + mHanjaConvSource.length());
                    commitComposing(")");
                } else {
                    commitComposing(suggestion);
                }

                // The pair of whole source and all picked Hanja is added to the user dictionary.
                mInputClass.registerUserDic(mHanjaConvSource, mHanjaConvTarget);
                finishComposing();
                setCandidateSymbols(false);
            }

            return;
            }

            if (mEmojiSuggestion) {
                if (suggestion != null)
                    commitText(suggestion);
                return;
            }

            // The cursor indexes the saved symbol list, which holds at most 255 entries.
            StringTokenizer stok = new StringTokenizer(mCandidateSymbols, " ");
            String[] sym = new String[255];
            int k = 0;
            while (stok.hasMoreTokens())
                sym[k++] = stok.nextToken();
            String symbolText = sym[cursor];

            finishComposing();
            commitText(symbolText);

            if (!mHanjaSuggestion)
                saveCandidateSymbols(symbolText);
            if (!HIME.isChineseMode(mUserSkbKorEng))
                setCandidateSymbols(false);

        } else {
            if (cursor >= 0) {
                if (mEmojiSuggestion) {
                    if (suggestion != null)
                        commitText(suggestion);
                } else {
                    String strCompo = mInputClass.getComposingString();
                    if (strCompo != null && strCompo.length() > 0) {
                        // While composing, the engine's selection moves to the cursor and code 49
                        // is sent through putKey with ignoreMultiPress set. Without composition
                        // the candidate is committed and used to seed the next predictions.
                        mInputClass.setSelection(cursor, cursor);
                        putKey(49, 0, 0, symbol, true);
                    } else {
                        String candidate = mInputClass.getCandidate(cursor);
                        if (candidate != null) {
                            mInputClass.setPredictionCandidate(candidate);
                            commitText(candidate);
                        } else if (suggestion != null && suggestion.length() > 0) {
                            commitText(suggestion);
                        }
                        setCandidateWord();
                    }
                }
            }
        }

    }

    @Override
    public void putTone(int idx, boolean metaState) {
        HIMEManager mm = HIMEManager.getInstance(HIME.getInstance());
        String key = mm.getToneKeyCode(idx);
        int code = key.codePointAt(0);
        
        putKey(code, 0, 0, metaState, false);
    }

    /**
     * No keys, or hidden keys, turn hardware handling off, except while there is no view but a
     * hardware session still exists. In every other case the preference decides.
     */
    public boolean isHardKeyboard() {
        if ((mHardKeyboardType == Configuration.KEYBOARD_NOKEYS || mHardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
                && !((mInputView == null) && mHardKeyboards != null))
            return false;

        return mHardKeyboardSupport;
    }

    /**
     * Number, phone and date/time classes all count as number pads; they map to mode 10 and turn
     * prediction off.
     */
    private boolean isNumberPad() {
        int typeclass = mInputType & InputType.TYPE_MASK_CLASS;
        if (typeclass == InputType.TYPE_CLASS_NUMBER)
            return true;
        else if (typeclass == InputType.TYPE_CLASS_PHONE)
            return true;
        else if (typeclass == InputType.TYPE_CLASS_DATETIME)
            return true;

        return false;
    }

    /**
     * -1 and modes 7 to 15 count as symbol modes, in which hardware composing is off.
     */
    private boolean isSymbolMode() {
        if (mInputView != null) {
            int skbInputMode = mInputView.getSkbInputMode();
            switch (skbInputMode) {
                case -1:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    return true;
            }
        }
        return false;
    }

    private boolean isHardCompose() {
        if (mInputType == InputType.TYPE_NULL || isNumberPad() || isSymbolMode()) {
            return false;
        }
        return true;
    }

    /**
     * Function keys come first. Alt or Ctrl with a delete cancels Hanja and confirms Hangul, but
     * still returns false so the editor performs the delete. With any Alt or Ctrl held, no key is
     * consumed here.
     */
    private boolean processNoneComposeKey(int keyCode, KeyEvent event) {

        if (processFunctionKey(keyCode, event))
            return true;

        if (mHardKeyboards.isMetaAlt(event) ^ mHardKeyboards.isMetaCtrl(event)) {
            if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                cancelHanjaSuggestion();
                if (isHangulInput())
                    finishComposing();
            }
        }

        if ((mHardKeyboards.isMetaAlt(event) && mHardKeyboards.isMetaCtrl(event))
                || (mHardKeyboards.isMetaAlt(event) || mHardKeyboards.isMetaCtrl(event))) {
            return false;
        }


        // Enter and Space are always consumed. Delete is consumed only where hardware composing is
        // allowed. While Hanja or emoji is listed, the D-pad moves through candidates; otherwise
        // up and down move candidates and left and right move the spell.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                onEnter();
                return true;
            case KeyEvent.KEYCODE_SPACE:
                onSoftSpace();
                return true;
            case KeyEvent.KEYCODE_DEL:
                if (isHardCompose()) {
                    onDelete(true);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                if (isHardCompose()) {
                    cancelHanjaSuggestion();
                    return false;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (mHanjaSuggestion || mEmojiSuggestion)
                    return prevPageCandidate(true);
                else
                    return prevCharCandidate();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (mHanjaSuggestion || mEmojiSuggestion)
                    return nextPageCandidate(true);
                else
                    return nextCharCandidate();
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mHanjaSuggestion || mEmojiSuggestion)
                    return prevCharCandidate();
                else
                    return prevSpell();
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mHanjaSuggestion || mEmojiSuggestion)
                    return nextCharCandidate();
                else
                    return nextSpell();
            case KeyEvent.KEYCODE_PAGE_UP:
                return prevPageCandidate(false);
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return nextPageCandidate(false);
        }
        return false;
    }

    /**
     * Repeats return false, so holding a shortcut fires it once. With both Alt and Ctrl held, only
     * the switch keys at the end apply.
     */
    private boolean processFunctionKey(int keyCode, KeyEvent event) {
        Glog.d("ImsComposer.processFunctionKey: repeat count=" + event.getRepeatCount());
        if (event.getRepeatCount() != 0)
            return false;

        if (!(mHardKeyboards.isMetaAlt(event) && mHardKeyboards.isMetaCtrl(event))) {
            if (mHardKeyboards.isMetaAlt((event))) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ALT_RIGHT:
                        onSoftSkbLanguage(1);
                        return true;
                    case KeyEvent.KEYCODE_SEARCH:
                        mHardKeyboards.resetMetaState();
                        finishComposing();
                        mService.showOptionMenu();
                        return true;
                }
            } else if (mHardKeyboards.isMetaCtrl(event)) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SPACE:
                        onSoftSkbLanguage(-1);
                        return true;
                    // Ctrl+1 opens emoji; Ctrl+2 to Ctrl+6 pick categories 1 to 5, but only while
                    // emoji is already shown.
                    case KeyEvent.KEYCODE_1:
                        return setEmojiMode(0);
                    case KeyEvent.KEYCODE_2:
                        if (mEmojiSuggestion)
                            return setEmojiMode(1);
                        break;
                    case KeyEvent.KEYCODE_3:
                        if (mEmojiSuggestion)
                            return setEmojiMode(2);
                        break;
                    case KeyEvent.KEYCODE_4:
                        if (mEmojiSuggestion)
                            return setEmojiMode(3);
                        break;
                    case KeyEvent.KEYCODE_5:
                        if (mEmojiSuggestion)
                            return setEmojiMode(4);
                        break;
                    case KeyEvent.KEYCODE_6:
                        if (mEmojiSuggestion)
                            return setEmojiMode(5);
                        break;
                    case KeyEvent.KEYCODE_CTRL_RIGHT:
                        if (isHangulInput()) {
                            onSoftSpaceLong();
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        setCandidateWordExpand(true);
                        return true;
                    case KeyEvent.KEYCODE_COMMA:
                        if (isChineseInput()) {
                            setCandidateWordExpand(true);
                            return true;
                        } else {
                            return false;
                        }
                    case KeyEvent.KEYCODE_PERIOD:
                        if (isChineseInput()) {
                            setCandidateWordExpand(true);
                            return true;
                        } else {
                            return false;
                        }
                }
            } else {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MOVE_HOME:
                        return homePageCandidate();
                    case KeyEvent.KEYCODE_MOVE_END:
                        return endPageCandidate();
                }
            }
        }

        // Language-switch keys, code 1005 and the charset key act like Alt-right. EISU starts
        // Hanja only in Hangul input and otherwise passes through.
        if (keyCode == KeyEvent.KEYCODE_LANGUAGE_SWITCH
                || keyCode == 1005
                || keyCode == KeyEvent.KEYCODE_SWITCH_CHARSET) {
            onSoftSkbLanguage(1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_EISU) {
            if (isHangulInput()) {
                onSoftSpaceLong();
                return true;
            }
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_PICTSYMBOLS) {
            mHardKeyboards.resetMetaState();
            finishComposing();
            mService.showSimPicker();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSettings();
            return true;
        }
        return false;
    }

    /**
     * The IP-only force mode uses mode 10's layout whatever mode is asked for.
     */
    public int getSuitableSkbLayout(int skbMode) {
        if (mPrivateForceMode == PRIVATE_FORCE_MODE_IP_ONLY) {
            return HIMPreference.getSuitableKeyboardLayout(mService, 10);
        }
        return HIMPreference.getSuitableKeyboardLayout(mService, skbMode);
    }

    /**
     * URI, password and e-mail variations, or the force-ASCII option, keep the field in mode 0.
     */
    protected boolean isAsciiMode() {
        boolean asciiMode = false;
        int variation = (mInputType & InputType.TYPE_MASK_VARIATION);

        if (variation == InputType.TYPE_TEXT_VARIATION_URI
                || variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
            asciiMode = true;
        }

        if ((mImeOptions & EditorInfo.IME_FLAG_FORCE_ASCII) != 0)
            asciiMode = true;

        return asciiMode;
    }

    /**
     * Number pads give 10 and ASCII fields give 0 before any saved mode is considered. A saved 100
     * or -1 resolves through getDefaultMode; any other saved mode is returned as is.
     */
    public int getSuitableSkbMode() {
        if (isNumberPad()) {
            return 10;
        } else if (isAsciiMode()) {
            return 0;
        }

        if ((mLastSkbMode == 100 || HIME.isChineseMode(mLastSkbMode))
                && mLastSkbMode == 100) {
            return getDefaultMode();
        }
        return (mLastSkbMode != -1) ? mLastSkbMode : getDefaultMode();
    }

    /**
     * Chinese modes keep their number, Korean modes map to hardware mode 2, and all others map to
     * 0.
     */
    public int getMatchedHardKeyboard(int skbMode) {
        if (HIME.isChineseMode(skbMode))
            return skbMode;
        else if (HIME.isKoreanMode(skbMode))
            return 2;

        return 0;
    }

    /**
     * Only text-class fields get special layouts: e-mail variations give the e-mail mode and URI
     * the URL mode.
     */
    private int getSuitableKbdMode() {
        int variation = (mInputType & InputType.TYPE_MASK_VARIATION);
        int typeclass = (mInputType & InputType.TYPE_MASK_CLASS);

        if (typeclass == InputType.TYPE_CLASS_TEXT) {
            if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
                return R.id.mode_email;
            } else if (variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                return R.id.mode_email;
            } else if (variation == InputType.TYPE_TEXT_VARIATION_URI) {
                return R.id.mode_url;
            }
        }
        return R.id.mode_normal;
    }

    /**
     * Returns true for every input type.
     */
    private boolean getSuitableMultitap() {
        if (mInputType != 0)
        { return true; }
        return true;
    }

    /**
     * Returns -1 for no prediction, or 1 or 0 according to the suggestion preference. Flags are
     * compared as a whole set, so a field with only AUTO_COMPLETE counts, while AUTO_COMPLETE plus
     * other flags doesn't. For e-mail and auto-complete fields, mCompletionOn is set to whether
     * the screen is in landscape.
     */
    private int getSuitablePredict() {

        int variation = (mInputType & InputType.TYPE_MASK_VARIATION);
        int flags = (mInputType & InputType.TYPE_MASK_FLAGS);

        if (mPrivateNoExtractUI && mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return -1;
        }

        if (mInputType == InputType.TYPE_NULL) {
            return -1;
        } else if (isNumberPad()) {
            return -1;
        }

        if (!isAsciiMode() && variation != InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                && variation != InputType.TYPE_TEXT_VARIATION_FILTER
                && flags != InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) {
            isHardKeyboard();
            return mShowSuggestion ? 1 : 0;
        }

        if (mPrivateForcePrediction && flags == InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)
            return mShowSuggestion ? 1 : 0;

        if (flags == InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                || variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
            mCompletionOn = mOrientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        return -1;
    }

    /**
     * Turned off only for number or IP-only fields on layout 1. mInputView must be set.
     */
    private boolean getSuitableModeChangeEnabled() {
        if ((isNumberPad() || (mPrivateForceMode == PRIVATE_FORCE_MODE_IP_ONLY))
                && (getSuitableSkbLayout(mInputView.getSkbInputMode()) == 1)) {
            return false;
        }
        return true;
    }

    private boolean getSuitableLangChangeEnabled() {
        if (isNumberPad() || (mPrivateForceMode == PRIVATE_FORCE_MODE_IP_ONLY)) {
            return false;
        }
        return true;
    }

    /**
     * 1 marks short and long message text fields. The container receives it both when building
     * keyboards and when cycling languages.
     */
    private int getSuitableInputCategory() {
        int variation = (mInputType & InputType.TYPE_MASK_VARIATION);
        int typeclass = (mInputType & InputType.TYPE_MASK_CLASS);
        if (typeclass == InputType.TYPE_CLASS_TEXT) {
            if (variation == InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
                    || variation == InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE) {
                return 1;
            }
        }
        return 0;
    }

    private boolean getSuitableOptionEnabled() {
        if (getSuitableSkbMode() == 10)
            return false;

        return true;
    }

    public boolean isPhoneInput() {
        int typeclass = (mInputType & InputType.TYPE_MASK_CLASS);

        if (typeclass == InputType.TYPE_CLASS_PHONE)
            return true;

        return false;
    }

    private String getSelectDictGUID() {
        return HIME.getPreference().getSelectDictGUID(mService);
    }

    /**
     * Shows the container's null keyboard for an editor without attributes, using the current
     * mode's layout.
     */
    private void setNullSoftKeyboard() {
        try {
            if (mInputView != null) {
                int skbLayout = getSuitableSkbLayout(mInputView.getSkbInputMode());

                ImsSoftKeyboard keyboard = mKeyboardCon.getNullSoftKeyboard(mService);

                mInputView.setKeyboard(keyboard, mKeyboardCon.getLayout(skbLayout));
            }
        } catch (Exception e) {
            Glog.e("ImsComposer.setNullSoftKeyboard failed:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the soft keyboard for a mode and keyboard index. It also refreshes the candidates,
     * swaps the engine when the new mode needs a different class, and sets the engine's Hangul
     * mode and dictionary. Errors are logged and leave the rest of the rebuild undone.
     */
    private void setSoftKeyboard(int skbMode, int keyboard, boolean bInit) {
        try {
            if (mInputView != null) {
            	int skbLayout = getSuitableSkbLayout(skbMode);
            	boolean keytap = getSuitableMultitap();
            	int predict = getSuitablePredict();
            	int kbdMode = getSuitableKbdMode();
                boolean enabledModeChange = getSuitableModeChangeEnabled();
                boolean enabledLangChange = getSuitableLangChangeEnabled();
                int inputCategory = getSuitableInputCategory();
                boolean enabledOption = getSuitableOptionEnabled();
            	boolean mmsEnabled = HIME.getPreference().getFontMMSEnable();
                int keyHeightgrade = HIME.getPreference().getKeyboardHeight();
                double modifier = 1.0;
                // Height grades map to key scales: 0 to 0.8, 1 to 0.9, 3 to 1.1, 4 to 1.2, and
                // anything else (grade 2 included) to 1.0.
                switch(keyHeightgrade){
                    case 0:
                        modifier = 0.8;
                        break;
                    case 1:
                        modifier = 0.9;
                        break;
                    case 3:
                        modifier = 1.1;
                        break;
                    case 4:
                        modifier = 1.2;
                        break;
                    default:
                        break;
                }

                // After keypad-table input the engine's Hangul mode is restored from the view's
                // current mode. The source flag is then reset so the next hardware key runs its
                // transition in onHardKey again.
                if ((mIsHardKeyInserted == 2)) {
                    if (HIME.isKoreanMode(mInputView.getSkbInputMode()))
                        mInputClass.setHangulInputMode(true, getHanInputMethod());
                    else
                        mInputClass.setHangulInputMode(false, getHanInputMethod());
                }

                mIsHardKeyInserted = 0;

                mUseCapsLock = HIME.getPreference().useCapsLock();
                mMMSEnable = mmsEnabled;

                if (HIME.isChineseMode(skbMode)) {
                	if (!setCandidateWord()) {
                        enableEmojiButton(true);
                	}
                } else {
                	setCandidateSymbols(false);
                }

                // With bInit the candidate area is reconfigured and left shown.
                if (bInit) {
                    setCandidateViewShown(false);
                }

                ImsSoftKeyboard keyboard2 = mKeyboardCon.getSoftKeyboard(mService, skbLayout,
                        inputCategory, skbMode, kbdMode, keyboard, true, mUseCapsLock);
                keyboard2.setImeAction(mService.getResources(), mImeOptions);
                
                keyboard2.changeKeyHeight(modifier);

                mInputView.setKeyboardHeightModifier(modifier);
                mInputView.setKeyboard(keyboard2, mKeyboardCon.getLayout(skbLayout));
                mInputView.setKeyPredictState(predict, keytap);
                // Shift and alt are reset on every rebuild. Callers that need shift set it after
                // this call, as setAutoCapState does.
                mInputView.setShiftMetaState(0);
                mInputView.setAltMetaState(0);
                mInputView.setModeChangeEnabled(enabledModeChange);
                mInputView.setLangChangeEnabled(enabledLangChange);
                mInputView.setOptionEnabled(enabledOption);
                mInputView.setFontMMSEnabled(mmsEnabled);
                mInputView.setEnterEnabled(mPrivateDisableEnter ? false : true);

                mVoiceAware = keyboard2.isVoiceAware();


                mInputView.setLangauage("ko");

                mInputClassName = keyboard2.getSkbMode().getInputClass();
                if (mInputClassName != null && mInputClassName.length() > 0) {
                    // Composition is finished before the old engine is finished, so the editor's
                    // composing text is confirmed and not left stranded.
                    if (mInputClass != null && !mInputClass.isInput(keyboard2.getSkbMode())) {
                        finishComposing();
                        mInputClass.finish();
                        mInputClass = null;
                    }

                    if (mInputClass == null) {
                        mInputClass = ImsInput.Create(keyboard2.getSkbMode());
                        if (mInputClass != null) {
                            mInputClass.start();
                            mInputClass.spellCorrection(mSpellCorrection);
                            mInputClass.wordCompletion(mWordCompletion);
                        }
                    }

                    String strGUID = getSelectDictGUID();
                    if (mInputClass != null && HIME.isKoreanMode(skbMode)) {
                        mInputClass.setHangulInputMode(strGUID, true, getHanInputMethod());
                    } else if (mInputClass != null) {
                        mInputClass.setHangulInputMode(strGUID, false, getHanInputMethod());
                    }

                    // Without an engine, prediction is turned off for the keyboard.
                    if (mInputClass == null)
                        mInputView.setKeyPredictState(-1, keytap);
                }
            }
        } catch (Exception e) {
            Glog.e("ImsComposer.setKeyboard error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Method 1 is turned into 0 when there is neither trial nor subscription.
     */
    private int getHanInputMethod() {
        int inputmethod = HIME.getPreference().getHanInputMethod();
        if ((!mTrialMode && !mSubscribed) && inputmethod == 1) {
            return 0;
        } else {
            return inputmethod;
        }
    }

    /**
     * Pushes preference-driven settings into the engine. isChineseDictLoaded is true only when the
     * dictionary locale code equals the constant checked here. Tone buttons appear only when the
     * engine supports Han-Chinese input, with their count taken from the manager.
     */
    private void initInputEngineValues(Context context) {
        if (mInputClass != null) {
            HIMEManager mm = HIMEManager.getInstance(context);

            mInputClass.setUserDictMode(HIME.getUserDictMode());
            Glog.d("ImsComposer.initInputEngineValues: getDictLocale = "
                    + mm.getDictLocale(context, ImsInputHangul.getHanInput(), mSelectedDict));
            int currentDictLocale = mm.getDictLocale(context, ImsInputHangul.getHanInput(), mSelectedDict);
            if (currentDictLocale == 7301242){
                isChineseDictLoaded = true;
            }else{
                isChineseDictLoaded = false;
            }

            if (mService.mInputView != null && mService.mAlphaWordListViewContainer != null) {
                mService.mAlphaWordListViewContainer.showSettingButton(true);

                setToneKeyCodes();
                int toneCnt = 0;
                if (mInputClass != null) {
                    if (mInputClass.isSupportHanChnInput()) {
                        toneCnt = mm.getNeedToneKeyCount();
                    }
                }
                mService.mAlphaWordListViewContainer.showToneButtons(toneCnt);

                for (int i = 0; i < toneCnt; i++) {
                    mService.mAlphaWordListViewContainer.setToneKeyChar(i, mm.getToneKeyChar(i));
                }
            }

            mInputClass.setMethod(0);
            mInputClass.setSwitchHanjaType((HIME.getPreference().getChnSimpTrad() == 0) ? false
                    : true);
            mInputClass.setAllowAllJamo(HIME.getPreference().getAllowAllJamo());

            if (mInputView != null) {
                mInputView.setAllowAllJamo(HIME.getPreference().getAllowAllJamo());
            }


            mInputClass.setAllowExtHanja( false);
            mInputClass.setHangulSpellOfPinyin(HIME.getPreference().getHangulSpellOfPinyin());

            mInputClass.setFilterOutExtensionHanja(HIME.getPreference().getFilterOutExtHaja());
        }
    }

    /**
     * Fills up to four tone key codes from one of two fixed sets: one for portrait CheonJiIn and
     * one for landscape or other layouts. Tones past the fourth get no key code. Tone characters
     * come from the engine's code points through Character.toChars, so supplementary characters
     * convert whole.
     */
    private void setToneKeyCodes() {
        int tCount = mInputClass.getToneCount();
        String toneKeyCodes[] = new String[tCount];
        String toneKeyChars[] = new String[tCount];

        if (HIME.getPreference().isCheonJiInEnable()) {
            if (this.mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (tCount > 0)
                    toneKeyCodes[0] = "\u0088";
                if (tCount > 1)
                    toneKeyCodes[1] = "\u0089";
                if (tCount > 2)
                    toneKeyCodes[2] = "\u008a";
                if (tCount > 3)
                    toneKeyCodes[3] = "\u008b";
            } else {
                if (tCount > 0)
                    toneKeyCodes[0] = "d";
                if (tCount > 1)
                    toneKeyCodes[1] = "e";
                if (tCount > 2)
                    toneKeyCodes[2] = "f";
                if (tCount > 3)
                    toneKeyCodes[3] = "g";
            }
        } else {
            if (tCount > 0)
                toneKeyCodes[0] = "\u0088";
            if (tCount > 1)
                toneKeyCodes[1] = "\u0089";
            if (tCount > 2)
                toneKeyCodes[2] = "\u008a";
            if (tCount > 3)
                toneKeyCodes[3] = "\u008b";
        }

        for (int i = 0; i < tCount; i++) {
            toneKeyChars[i] = String.valueOf(Character.toChars(mInputClass.getToneChar(i)));
        }

        HIMEManager mm = HIMEManager.getInstance(HIME.getInstance());
        mm.setToneKeyCodes(toneKeyCodes);
        mm.setToneKeyChars(toneKeyChars);
    }

    /**
     * Mode 200 skips the rebuild but still reselects the dictionary and reapplies engine settings.
     * The hardware session uses layout 5. A new engine gets its Hangul mode before it is started.
     */
    private void setHardKeyboard(int skbMode) {
        if (skbMode != 200) {
            try {
                boolean multiTap = getSuitableMultitap();
                int predict = getSuitablePredict();
                int kdmode = getSuitableKbdMode();
                int inputCategory = getSuitableInputCategory();
                mHardKeyboards = mKeyboardCon.getHardKeyboards(mService, 5, inputCategory, skbMode, kdmode);
                mHardKeyboards.setKeyPredictState(predict, multiTap);

                mInputClassName = mHardKeyboards.getSkbMode().getInputClass();
                if (mInputClassName != null && mInputClassName.length() > 0) {
                    if (mInputClass != null && !mInputClass.isInput(mHardKeyboards.getSkbMode())) {
                        mInputClass.finish();
                        mInputClass = null;
                    }

                    if (mInputClass == null) {
                        mInputClass = ImsInput.Create(mHardKeyboards.getSkbMode());
                        if (mInputClass != null) {
                            String strGUID = getSelectDictGUID();
                            if (HIME.isKoreanMode(skbMode)) {
                                mInputClass.setHangulInputMode(strGUID, true, getHanInputMethod());
                            } else {
                                mInputClass.setHangulInputMode(strGUID, false, getHanInputMethod());
                            }
                            mInputClass.start();
                            mInputClass.spellCorrection(mSpellCorrection);
                            mInputClass.wordCompletion(mWordCompletion);
                        }
                    }

                    if (mInputClass == null) {
                        Glog.w("mInputClass is null");
                    }
                }
            } catch (Exception e) {
                Glog.e("ImsComposer.setHardKeyboard error:" + e);
            }
        }

        setDictWithGUID();
        initInputEngineValues(mService);
    }

    public boolean isUserDictSupport() {
        if (mKeyboardCon != null)
            return mKeyboardCon.isUserDictSupport();
        return false;
    }
    
    /**
     * Mode 200 is used when enabled; otherwise the suitable mode is restored. The result is always
     * false.
     */
    public boolean setUserDictMode( boolean enable )
    { 
        if( isUserDictSupport( ) ) {
                isHardKeyboard( );

            setSoftKeyboard( (enable? 200:getSuitableSkbMode( )), 0, true );
        }
                
        return false;
    }

    /**
     * Returns 0 without an engine; otherwise the engine fills the list and gives the count.
     */
    public int getUserDictWords( List<CharSequence> lists, int constraints )
    {
        int total = 0;
        if( mInputClass != null )
            total = mInputClass.getUserDictWords( lists, constraints );
        return total;
    }

    public boolean addUserDictWord( String word )
    {
        if( mInputClass != null )
            return mInputClass.addUserDictWord( word );
        return false;
    }

    /**
     * True when any character has a zero high byte (0 to 255). For example, "한a" is true because
     * of 'a'. Null and empty words are false.
     */
    private boolean isWordAbc( String word )
    {
        if( word != null && word.length( ) > 0  )
        {
            for( int i = 0; i < word.length( ); i++ )
            {
                char ch = word.charAt(i);
                if( ( ch & 0xff00) == 0 )
                    return true;
            }
        }

        return false;
    }

    /**
     * Confirms composition, then replaces the engine with one for the given mode on the current
     * layout, in user dictionary mode. mInputView must be set.
     */
    private boolean setUserDicInputMode( int mode )
    {
        try
        {
            finishComposing( );

            int skbLayout = getSuitableSkbLayout(mInputView.getSkbInputMode());

            mInputClass = ImsInput.Create(mKeyboardCon.getMode( skbLayout, 0, mode ));
            if( mInputClass != null )
            {
                mInputClass.start( );
                mInputClass.spellCorrection( mSpellCorrection );
                mInputClass.wordCompletion( mWordCompletion );
                mInputClass.setUserDictMode( true );

                return true;
            }
        }
        catch( Exception e )
        {
            Glog.e( "ImsComposer.setUserDicModeAbc error:" + e );
        }
        
        return false;
    }

    /**
     * Words containing a Latin-1 character switch to a mode 0 engine before the dictionary edit.
     * Other words keep the current engine, and with no engine the result is false.
     */
    private boolean setSuitableUserDicMode( String word )
    {
        if( mInputClass != null ) {
            if( isWordAbc( word ) )
                return setUserDicInputMode( 0 );
 
             return true;
        }
        return false;
    }


    public boolean deleteUserDictWord( String word )
    {
        if( mInputClass != null && setSuitableUserDicMode( word ) )
            return mInputClass.deleteUserDictWord( word );
        return false;
    }

    /**
     * The word only decides which engine resets its user dictionary; it is not passed to the
     * reset.
     */
    public boolean resetUserDictWords( String word )
    {
        if( mInputClass != null && setSuitableUserDicMode( word ) )
        {
            return mInputClass.resetUserDictWords( );
        }

        return false;
    }

    public boolean isValidInputClass( )
    { return (mInputClass != null); }

    public int getInputType()
    { return mInputType; }

    public void setSuggestionInfo( int count, int currentIndex )
    { mService.mAlphaWordListViewContainer.setCurrentIndex( count, currentIndex ); }

}
