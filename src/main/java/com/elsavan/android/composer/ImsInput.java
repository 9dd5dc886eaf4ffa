/*
 * Defines the base input engine for the soft keyboard. Each instance remembers the input class
 * name of the keyboard mode it was made for, and nearly every method is a default that does
 * nothing and returns false, 0 or null, with a few returning true. The static Create factory reads
 * the mode's input class and returns an ImsInputHangul only for the Korean class names and only
 * when that engine reports support; otherwise it returns null. The static create and destroy pair
 * sets up and tears down the Hangul engine with a WordComposer shared across the class. The static
 * user-dictionary helpers open a temporary engine, switch it into dictionary mode, run one
 * operation and release it.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;

import com.elsavan.android.skbs.SkbContainer.SkbMode;
import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.Int;

import java.util.List;

public class ImsInput {
    private final String mClassName;
    /**
     * A single WordComposer for the class, handed to the Hangul engine in create; it is not
     * reassigned in this class.
     */
    static private WordComposer mWordComposer = new WordComposer();

    /**
     * Errors during engine setup are logged and swallowed, so the log is the caller's only sign of
     * a failure.
     */
    static public void create(final Context context) {
        try {
            Glog.i("ImsInput.create: prepare ImsInputHangul");
            ImsInputHangul.createInput(context, mWordComposer);
        } catch (Exception e) {
            Glog.e("ImsInput.init error:" + e);
        }
    }

    static public void destroy() {
        ImsInputHangul.destroyInput();
    }

    /**
     * Returns null when the class name is null, is not one of the Korean names or is unsupported,
     * or when any exception occurs while checking or constructing; callers must null-check the
     * result.
     */
    public static ImsInput Create(SkbMode skbMode) {
        ImsInput imsInput = null;
        String class_name = skbMode.getInputClass();

        try {
            if (class_name != null) {
                // The match ignores case, so "AutoHan" also selects the Hangul engine.
                if (class_name.compareToIgnoreCase("autohan") == 0
                    || class_name.compareToIgnoreCase("autohan_kor") == 0) {
                    if (ImsInputHangul.isSupport(skbMode)) {
                        imsInput = new ImsInputHangul(skbMode);
                    }
                    else {
                        Glog.w("ImsInput.Create.ImsInputHangul: not supported");
                    }
                }
            }
        } catch (Exception e) {
            Glog.e("ImsInput.Create error:" + e);
        }

        return imsInput;
    }

    public ImsInput(SkbMode skbMode) {
        // Copies the mode's class name; a null name throws here, so only modes that have an input
        // class can build an engine.
        mClassName = new String(skbMode.getInputClass());
    }

    public ImsInput(String class_name) {
        mClassName = new String(class_name);
    }

    /**
     * True only when both names exist and match ignoring case. A null class name on skbMode makes
     * compareToIgnoreCase throw, which is caught and yields false.
     */
    public boolean isInput(SkbMode skbMode) {
        boolean result = false;
        try {
            if (skbMode != null && mClassName != null && mClassName.compareToIgnoreCase(skbMode.getInputClass()) == 0)
                result = true;
        } catch (Exception e) {
            Glog.e("ImsInput.isInput error:" + e);
        }
        return result;
    }

    public String getInputClassName() {
        return mClassName;
    }

    /**
     * Uses the same two names as Create, so an engine counts as Korean exactly when Create would
     * have tried the Hangul engine for its mode.
     */
    public boolean isInputClassKorean() {
        return (mClassName != null && (mClassName.compareToIgnoreCase("autohan") == 0
                || mClassName.compareToIgnoreCase("autohan_kor") == 0));
    }

    /**
     * The lifecycle hooks do nothing in the base class.
     */
    public void start() {
    }

    public void finish() {
    }

    public void reset() {
    }

    /**
     * Prediction is off by default: both flags are false, and the context setters report that
     * nothing was taken.
     */
    public boolean isForcePredict() {
        return false;
    }

    public boolean isPredictAware() {
        return false;
    }

    public boolean setContext(CharSequence text) {
        return false;
    }

    public boolean updateContext(CharSequence text) {
        return false;
    }

    public int setPredictionCandidate(String candi) {
        return 0;
    }

    public boolean isSupportHanChnInput() {
        return false;
    }

    public boolean isUserDictSupport() {
        return false;
    }

    public boolean isSupportUserDict(String locale) {
        return false;
    }

    public boolean delKey() {
        return false;
    }

    public boolean hwDelKey() {
        return false;
    }

    /**
     * Every key-input path returns false in the base class.
     */
    public boolean putKey(int key_code, int keys[], int meta, int len) {
        return false;
    }

    public boolean putMultiTapKey(int key_code, int keys[], int meta, int len) {
        return false;
    }

    public boolean putHardKey(int key_code, int keys[], int meta, int len) {
        return false;
    }

    public boolean putHwrInk(Rect dim, short[] x, short[] y, int numX, int numStrokes, int onscreen) {
        return false;
    }

    public boolean putChars(char[] text, int start, int end, int run_mode) {
        return false;
    }

    /**
     * Returns null rather than an empty list, so callers must null-check the composition result.
     */
    public List<CharSequence> getCompose(SpannableStringBuilder builder, SpannableStringBuilder builder_key, Int key_len) {
        return null;
    }

    public StringBuilder getCompose(StringBuilder key) {
        return null;
    }

    public String getComposingString() {
        return null;
    }

    /**
     * Defaults to true, unlike most queries, so composing text from the base engine is treated as
     * committable.
     */
    public boolean isComposingCommitable() {
        return true;
    }

    public String getResString() {
        return null;
    }

    public int getKeyCount() {
        return 0;
    }

    public int getToneChar(int index) {
        return 0;
    }

    public int getToneCount() {
        return 0;
    }

    public String getComposingStringOrg() {
        return null;
    }

    public void setSelection(int a, int b) {
    }

    public int getCandidateCount() {
        return 0;
    }

    public String getCandidate(int pos) {
        return null;
    }

    /**
     * Package-private, so only classes in this package can select a candidate through it.
     */
    boolean selectWord(int pos, StringBuilder key) {
        return false;
    }

    public boolean cycleTone() {
        return false;
    }

    public boolean compo(int key_code) {
        return false;
    }

    public void clearInnerComposition() {
    }

    public void finishCompose() {
    }

    public boolean isAddableSuggestion() {
        return false;
    }

    /**
     * Defaults to true, like isComposingCommitable.
     */
    public boolean getOverCompo() {
        return true;
    }

    public int getNounType(CharSequence target) {
        return 0;
    }

    public List<CharSequence> getSpells(Int spellIndex) {
        return null;
    }

    public String getSpellString() {
        return null;
    }

    public boolean setActiveSpell(int index) {
        return false;
    }

    public String collectHangul(String key) {
        return null;
    }

    public int collectHanjaListByHangul(String key) {
        return 0;
    }

    public boolean selectDict(String dict) {
        return false;
    }

    public void setHangulInputMode() {
    }

    public void setHangulInputMode(boolean isL, int pLen) {
    }

    public void setHangulInputMode(String cand, boolean verify, int pLen) {
    }

    public void setMethod(int len) {
    }

    public int getUserDictWords(List<CharSequence> context, int maxAlloc) {
        return 0;
    }

    /**
     * Returns the count from a temporary user-dictionary engine, or 0 when skbMode is null or no
     * engine is created. The engine is put into dictionary mode before the query and destroyed
     * afterwards.
     */
    static public int getUserDictWords(final Context context, final SkbMode skbMode,
        final List<CharSequence> context_arg, final int maxAlloc) {
        final int n;

        if (skbMode != null) {
            ImsInput imsInput = createUserDictInput(context, skbMode);

            if (imsInput != null) {
                imsInput.setUserDictMode(true);
                n = imsInput.getUserDictWords(context_arg, maxAlloc);

                // The release comes after the query so that the temporary engine does not outlive
                // this call.
                destroyUserDictInput(imsInput, skbMode);
            }
            else {
                n = 0;
            }
        }
        else {
            n = 0;
        }

        return n;
    }

    public boolean addUserDictWord(String key) {
        return false;
    }

    public boolean deleteUserDictWord(String key) {
        return false;
    }

    /**
     * Follows the same open, switch mode, act and release sequence as getUserDictWords; the result
     * stays false when no engine is available.
     */
    static public boolean deleteUserDictWord(final Context context, final SkbMode skbMode,
        final String key) {
        boolean result = false;

        if (skbMode != null) {
            ImsInput imsInput = createUserDictInput(context, skbMode);

            if (imsInput != null) {
                imsInput.setUserDictMode(true);
                result = imsInput.deleteUserDictWord(key);

                destroyUserDictInput(imsInput, skbMode);
            }
        }

        return result;
    }

    public boolean resetUserDictWords() {
        return false;
    }

    /**
     * Clears the user dictionary through a temporary engine; it returns false when skbMode is null
     * or no engine is created.
     */
    static public boolean resetUserDictWords(final Context context, final SkbMode skbMode) {
        boolean result = false;

        if (skbMode != null) {
            ImsInput imsInput = createUserDictInput(context, skbMode);

            if (imsInput != null) {
                imsInput.setUserDictMode(true);
                result = imsInput.resetUserDictWords();

                destroyUserDictInput(imsInput, skbMode);
            }
        }

        return result;
    }

    public boolean registerUserDic(String hangul, String hanja) {
        return false;
    }

    /**
     * Returns null in this class, so each static user-dictionary helper takes its fallback branch
     * and yields 0 or false.
     */
    static private ImsInput createUserDictInput(final Context context, final SkbMode skbMode) {
        return null;
    }

    static private void destroyUserDictInput(final ImsInput imsInput, final SkbMode skbMode) {
    }

    public int timerExpired() {
        return 0;
    }

    /**
     * Returns false in the base class; the static helpers call it but ignore its return value.
     */
    public boolean setUserDictMode(boolean verify) {
        return false;
    }

    public int getEmojiCount(int category, int iDefArr) {
        return 0;
    }

    public String getEmoji(int category, int iDefArr, int n) {
        return null;
    }

    public int[] getExtraInfo() {
        return null;
    }

    public void notifyTimerExpire() {
    }

    public boolean isTimerNecessary() {
        return false;
    }

    public void setHangulSpellOfPinyin(int pin) {
    }

    public void spellCorrection(boolean spell) {
    }

    public void saveUserDict() {
    }

    public void setAllowExtHanja(boolean enable) {
    }

    public void setFilterOutExtensionHanja(boolean enable) {
    }

    public String getHanjaByIndex(int index) {
        return null;
    }

    public void wordCompletion(int target) {
    }

    /**
     * Defaults to true, so any dictionary pair counts as supported in the base class.
     */
    public boolean isSupportDict(String hanDict, String chnDict) {
        return true;
    }

    public int returnInputRes() {
        return 0;
    }

    public void setAllowAllJamo(boolean allow) {
    }

    public void setSwitchHanjaType(boolean type) {
    }

    public void setLastSyncTime(long time) {
    }

    /**
     * Accepts every key string by default.
     */
    public boolean isAcceptableKey(String curString) {
        return true;
    }

    public void closeHanjaDict() {
    }

    public void setChineseFuzzyPinyin(boolean[] fuzzyState) {
    }
}
