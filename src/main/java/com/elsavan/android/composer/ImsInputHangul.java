/*
 * Adapts a shared Hangul engine (HanInput) to the ImsInput interface: key, delete and hardware-key
 * events go to the engine, and most query and setting calls pass straight through to it. The
 * engine, WordComposer, Context and word separators are static, set by createInput and shared by
 * every instance, so createInput must run before reset or getCompose use the word composer. Each
 * instance keeps engine-confirmed text in mConfirmed and the open syllable in mComposing;
 * getCompose pulls both from the engine, rebuilds the WordComposer and returns a deduplicated
 * suggestion list. Suggestion StringBuilders are recycled through a static pool rather than
 * reallocated.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.elsavan.android.hangul.HanInput;
import com.elsavan.android.hime.R;
import com.elsavan.android.skbs.SkbContainer;
import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.Int;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImsInputHangul extends ImsInput {
    /**
     * Single engine shared by all instances; created by createInput, or lazily by
     * getHanInput(Context).
     */
    static HanInput msHanInput;

    private static WordComposer mWordComposer;

    private static boolean mAutoJosa = false;

    private static final int HANGUL_KBD_TYPE_QWERTY = 0;
    private static final int HANGUL_KBD_TYPE_PHONEPAD = 1;

    public static final int CORRECTION_NONE = 0;
    public static final int CORRECTION_BASIC = 1;
    public static final int CORRECTION_FULL = 2;
    private int mCorrectionMode = CORRECTION_NONE;

    private static Context mContext;

    /**
     * Text the engine has already confirmed; it grows in getCompose and finishCompose and loses
     * its last char when a delete is not handled by the engine.
     */
    private StringBuilder mConfirmed = new StringBuilder();
    /**
     * Syllable still being composed, refilled from the engine by getCompose(StringBuilder).
     */
    private StringBuilder mComposing = new StringBuilder();
    private List<CharSequence> mSuggestions = new ArrayList<CharSequence>();
    private List<CharSequence> mSuggestions2 = new ArrayList<CharSequence>();
    private CharSequence mOriginalWord;

    /**
     * Cap on the suggestions addWord keeps and on how large collectGarbage lets the pool grow; it
     * also sizes mPriorities and mNounType when an instance is built.
     */
    private static int mPrefMaxSuggestions = 64;
    /**
     * Recycled StringBuilders shared by all instances; filled from dropped suggestions and drained
     * by addWord.
     */
    private static List<CharSequence> mStringPool = new ArrayList<CharSequence>();
    private int[] mPriorities = new int[mPrefMaxSuggestions];
    private byte[] mNounType = new byte[mPrefMaxSuggestions];
    private int[] mNextLettersFrequencies = new int[128 * 10];
    private int mBuff;
    private static String mWordSeparators;
    private boolean mIsHanMode = false;
    private int mHanMethod = 0;
    /**
     * Locale last applied by the three-argument setHangulInputMode, compared case-insensitively to
     * skip redundant dictionary switches.
     */
    private String mGUID = "";
    private int mLdbId;    
    private int mKdbId;
    
    public ImsInputHangul(SkbContainer.SkbMode mode)
    {
        super(mode);
        // The LDB and KDB ids are captured once so isInput can tell this instance apart from
        // others for the same base mode.
        mLdbId = mode.getXT9LDB();
        mKdbId = mode.getXT9KDB();
    }
      
    /**
     * Creates the engine, stores the context and composer, then loads the separator set from
     * resources; any exception is logged and swallowed, keeping whatever fields were set before
     * it.
     */
    public static void createInput(Context context, WordComposer wct) {
        try {
            msHanInput = new HanInput();
            mContext = context;
            mWordComposer = wct;
            if (msHanInput != null) {
                Glog.i("ImsInputHangul.createInput: prepare msHanInput.init");
                msHanInput.init(context);
            }
            mWordSeparators = context.getResources().getString(R.string.word_separators);
        } catch (Exception e) {
            Glog.e("ImsInputHangul.init error: " + e);
        }
    }

    public static void destroyInput() {
        try {
            if (msHanInput != null) {
                msHanInput.closeHanjaDict();
                // The Hanja dictionary is closed before the engine is killed.
                msHanInput.kill();
            }
        } catch (Exception e) {
            Glog.e("ImsInputHangul.destroyInput error: " + e);
        }
    }

    public static HanInput getHanInput() {
        return msHanInput;
    }

    /**
     * Creates and initialises the engine only if none exists yet; otherwise returns the existing
     * one and ignores context.
     */
    public static HanInput getHanInput(Context context) {
        if (msHanInput == null) {
            msHanInput = new HanInput();
            msHanInput.init(context);
        }
        return msHanInput;
    }

    public static boolean isSupport(SkbContainer.SkbMode mode) {
        try {
            // The input class must equal one of the two names exactly; an exception from the mode
            // is logged and reported as unsupported.
            return (mode.getInputClass().compareTo("autohan") == 0) || (mode.getInputClass().compareTo("autohan_kor") == 0);
        } catch (Exception e) {
            Glog.e("ImsInputHangul.isSupport error: " + e);
        }
        return false;
    }
    
    /**
     * XT9 LDB에 따라서 분기 수행한다.
     */
    @Override
    public boolean isInput(SkbContainer.SkbMode mode)
    {
        // A mode matches only if the base check passes and both XT9 ids equal those captured in
        // the constructor.
        return super.isInput(mode)
        && mLdbId == mode.getXT9LDB()
        && mKdbId == mode.getXT9KDB();
    }

    @Override
    public void start()
    {
        super.start();
        // Both start and finish call reset after the base call, so the buffers, engine and word
        // composer begin empty.
        reset();
    }
    
    @Override
    public void finish()
    {
        super.finish();
        reset();
    }

    @Override
    public void setHangulInputMode(String localeString, boolean han_mode, int han_method) {
        // The engine is touched only when mode, method or locale changed. Entering Hanja mode
        // opens the Hanja dictionary; leaving it closes that dictionary and loads the locale's
        // dictionary instead.
        if(this.mIsHanMode != han_mode || this.mHanMethod != han_method || !this.mGUID.equalsIgnoreCase(localeString)) {
            if(msHanInput != null) {
                if(han_mode) {
                    msHanInput.initHanjaDict(mContext);
                }
                else {
                    msHanInput.closeHanjaDict();
                    msHanInput.replaceDict(mContext, localeString);
                }
                msHanInput.setHangulInputMode(han_mode, han_method);
            }
        }
        // Stored even when nothing changed, so the no-argument overload and negative-method calls
        // reuse these values.
        this.mIsHanMode = han_mode;
        this.mHanMethod = han_method;
        this.mGUID = localeString;
    }

    @Override
    public boolean selectDict(String localeString) {
        if(msHanInput != null) {
            return msHanInput.replaceDict(mContext, localeString);
        }
        return false;
    }

    @Override
    public void reset() {
        super.reset();
        mConfirmed.setLength(0);
        mComposing.setLength(0);
        if(msHanInput != null) msHanInput.reset();
        // mWordComposer is used without a null check, so createInput must already have run.
        mWordComposer.reset();
    }

    @Override
    public void finishCompose() {
        // The composing syllable is moved into confirmed text before being cleared and the engine
        // reset, so typed text is kept when composition ends.
        mConfirmed.append(mComposing);
        mComposing.setLength(0);
        if(msHanInput != null) msHanInput.reset();
        
        super.finishCompose();
    }

    
    protected String getWordSeparators() {
        return mWordSeparators;
    }
    
    public boolean isWordSeparator(int code) {
        // code is narrowed to a char, so only its low 16 bits are looked up in the separator
        // string.
        return getWordSeparators().contains(String.valueOf((char) code));
    }

    @Override
    public boolean isPredictAware() {
        return true;
    }
   
    @Override
    public void setHangulInputMode(boolean han_mode, int han_method) {
        if(msHanInput != null) {
            // A negative method keeps the stored mHanMethod; unlike the three-argument overload,
            // this one does not update the stored fields.
            if(han_method < 0) han_method = mHanMethod;
            msHanInput.setHangulInputMode(han_mode, han_method);
        }
    }
    
    @Override
    public void setHangulInputMode() {
        if(msHanInput != null) msHanInput.setHangulInputMode(mIsHanMode, mHanMethod);
    }

    @Override
    public boolean putChars(char[] chars, int offset, int length, int length2) {
        return false;
    }

    @Override
    public boolean putHardKey(int KeyValue, int[] nearByKeyCodes, int length, int length2)
    {
        try {
            // Hardware keys go through hwInput and soft keys through input; both return the
            // engine's handled flag, or false if it throws.
            return msHanInput.hwInput(KeyValue);
        } catch (Exception e) {
            Glog.e("ImsInputHangul.putKey error: " + e);
        }
        return false;
    }

    @Override
    public boolean putKey(int KeyValue, int[] nearByKeyCodes, int shiftState, int length) {
        try {
            return msHanInput.input(KeyValue);
        } catch (Exception e) {
            Glog.e("ImsInputHangul.putKey error: " + e);
        }
        return false;
    }

    @Override
    public boolean addUserDictWord(String wordKey) {
        return false;
    }

    @Override
    public int getKeyCount() {
        try {
            return msHanInput.getKeyCount();
        } catch (Exception e) {
            Glog.e("ImsInputHangul.getKeyCount error: " + e);
        }
        return 0;
    }

    @Override
    public boolean hwDelKey() {
        try {
            // 13 is the delete key code of the hardware input
            if (msHanInput.hwInput(13)) {
                return true;
            }
            else {
                // The engine had nothing to delete, so the last confirmed char is dropped from
                // both mConfirmed and the word composer to keep them in step; true is returned
                // even when nothing was left.
                int len = mConfirmed.length();
                if (len >= 1) {
                    mConfirmed.delete(len - 1, len);
                    mWordComposer.deleteLast();
                }
                return true;
            }
        } catch (Exception e) {
            Glog.e("ImsInputHangul.putKey error: " + e);
        }
        return false;
    }

    @Override
    public boolean delKey() {
        try {
            // Same fallback as hwDelKey, but asking the engine's soft delete first.
            if (msHanInput.delete()) {
                return true;
            }
            else {
                int len = mConfirmed.length();
                if (len >= 1) {
                    mConfirmed.delete(len - 1, len);
                    mWordComposer.deleteLast();
                }
                return true;
            }
        } catch (Exception e) {
            Glog.e("ImsInputHangul.putKey error: " + e);
        }
        return false;
    }

    public boolean isValidWord(CharSequence charSequence) {
        return !(charSequence == null || charSequence.length() == 0);
    }


    /**
     * From here these getters and setters forward straight to the shared engine without a null
     * check.
     */
    @Override
    public String getComposingString() {
        return msHanInput.getComposingString();
    }

    @Override
    public String getComposingStringOrg() {
        return msHanInput.getComposingStringOrg();
    }

    @Override
    public String getResString() {
        return msHanInput.getResString();
    }

    @Override
    public boolean getOverCompo() {
        return msHanInput.getOverCompo();
    }

    @Override
    public String getSpellString() {
        return msHanInput.getSpellString();
    }

    @Override
    public boolean compo(int n) {
        return msHanInput.compo(n);
    }
    
    @Override
    public String getCandidate(int n) {
        return msHanInput.getCandidate(n);
    }

    @Override
    public void saveUserDict() {
        msHanInput.saveUserDict();
        // Clearing the remembered locale makes the next three-argument setHangulInputMode call
        // whose locale differs from it reapply dictionary and mode setup.
        mGUID = "";
    }
    
    @Override
    public void closeHanjaDict()
    {
        msHanInput.closeHanjaDict();
    }
   
    @Override
    public int getCandidateCount() {
        return msHanInput.getCandidateCount();
    }
    
    @Override
    public void setFilterOutExtensionHanja(boolean filterOut) {
        msHanInput.setFilterOutExtensionHanja(filterOut);
    }
    
    @Override
    public List<CharSequence> getCompose(SpannableStringBuilder sb, SpannableStringBuilder typedWord, Int typedWordPos) {
        // Returns the previous suggestion builders to the pool and empties the list before it is
        // rebuilt.
        collectGarbage();
        Arrays.fill(mPriorities, 0);
        Arrays.fill(mNounType, (byte) 0);

        // Refreshes mComposing from the engine and appends any newly confirmed text.
        StringBuilder composing = getCompose(mComposing);
        if(composing != null) mConfirmed.append(composing);

        // codes is one longer than the text; each add receives the array filled up to and
        // including the current char.
        int codesSize = mConfirmed.length() + 1;
        int[] codes = new int[codesSize];
        mWordComposer.reset();
        for (int i = 0; i < mConfirmed.length(); i++) {
            codes[i] = (int) mConfirmed.charAt(i);
            mWordComposer.add(mConfirmed.charAt(i), codes);
        }

        // typedWord is replaced only when some text is confirmed; otherwise the caller's content
        // is left as is.
        if (mConfirmed.length() > 0) {
            typedWord.clear();
            typedWord.append(mWordComposer.getTypedWord());
        }

        // Composing chars are added after the confirmed ones, so the typed word becomes confirmed
        // text plus the open syllable.
        if (mComposing.length() > 0) {
            codesSize = mComposing.length() + 1;
            codes = new int[codesSize];
            for (int i = 0; i < mComposing.length(); i++) {
                codes[i] = (int) mComposing.charAt(i);
                mWordComposer.add(mComposing.charAt(i), codes);
            }
        }

        Arrays.fill(mNextLettersFrequencies, 0);

        mWordComposer.size();

        mOriginalWord = mWordComposer.getTypedWord();
        if (mOriginalWord != null) {
            mSuggestions.add(0, mOriginalWord.toString());
        }

        // Candidates are inserted at indexes 0 to n-1, pushing the typed word behind them: with
        // two candidates the list becomes [c0, c1, typed].
        if(msHanInput.getCandidateCount() > 0) {
            for(int i = 0; i < msHanInput.getCandidateCount(); i++) {
                mSuggestions.add(i, msHanInput.getCandidate(i));
            }
        }

        sb.clear();
        if (mOriginalWord != null) {
            sb.append(mOriginalWord);
        }
        // Dedupe keeps the earlier entry, so a typed word equal to a candidate is the one removed.
        removeDupes();
        
        return mSuggestions;
    }

    @Override
    public int setPredictionCandidate(String Candidate) {
        return msHanInput.setPredictionCandidate(Candidate);
    }

    @Override
    public boolean isTimerNecessary()
    {
        return msHanInput.isTimerNecessary();
    }
    
    @Override
    public void notifyTimerExpire()
    {
        msHanInput.notifyTimerExpire();
    }
    
    @Override
    public int timerExpired()
    {
        return msHanInput.timerExpired();
    }

    @Override
    public void clearInnerComposition()
    {
        msHanInput.clearInnerComposition();
    }
 
    @Override
    public boolean isSupportUserDict(String userDicLang) {
        return msHanInput.isSupportUserDict(userDicLang);
    }
    
    @Override
    public boolean isSupportDict(String dictPriLang, String dictSecLang)
    {
        return msHanInput.isSupportDict(dictPriLang, dictSecLang);
    }

    @Override
    public boolean isSupportHanChnInput() {
        return msHanInput.isSupportHanChnInput();
    }

    @Override
    public void setSwitchHanjaType(boolean hanja_type) {
        msHanInput.setSwitchHanjaType(hanja_type);
    }

    @Override
    public void setAllowAllJamo(boolean allow_all_jamo) {
        msHanInput.setAllowAllJamo(allow_all_jamo);
    }
    
    @Override
    public void setAllowExtHanja(boolean allow_ext_hanja)
    {
        msHanInput.setAllowExtHanja(allow_ext_hanja);
    }
    
    @Override
    public boolean isAcceptableKey(String locale_string) {
        return msHanInput.isAcceptableKey(locale_string);
    }
    
    @Override
    public int collectHanjaListByHangul(String hangulString) {
        return msHanInput.collectHanjaListByHangul(hangulString);
    }

    @Override
    public String collectHangul(String hangulString) {
        return msHanInput.collectHangul(hangulString);
    }

    @Override
    public String getHanjaByIndex(int index) {
        return msHanInput.getHanjaByIndex(index);
    }

    @Override
    public void setHangulSpellOfPinyin(int engId) {
        msHanInput.setHangulSpellOfPinyin(engId);
    }

    @Override
    public int getToneCount() {
        return msHanInput.getToneCount();
    }

    @Override
    public int getToneChar(int n) {
        return msHanInput.getToneChar(n);
    }

    @Override
    public void setMethod(int index) {
        msHanInput.setMethod(index);
    }
    
    @Override
    public int[] getExtraInfo()
    {
        return msHanInput.getExtraInfo();
    }
    
    @Override
    public void setSelection(int selectionStartIndex, int selectionEndIndex)
    {
        msHanInput.setSelection(selectionStartIndex, selectionEndIndex);
    }
    
    @Override
    public String getEmoji(int unicode,int skinTone,int type)
    {
        return msHanInput.getEmoji(unicode, skinTone, type);
    }             
    
    @Override
    public int getEmojiCount(int unicode,int skinTone) {
        return msHanInput.getEmojiCount(unicode, skinTone);
    }         
    
    @Override
    public void setLastSyncTime(long lastSyncTime)
    {        
        msHanInput.setLastSyncTime(lastSyncTime);
    }

    @Override
    public boolean registerUserDic(String hangul, String hanja) {
        return msHanInput.registerUserDic(hangul, hanja);
    }

    /**
     * Inserts a word at the front of mSuggestions and its priority and noun type at the front of
     * the parallel arrays, since to is fixed at 0. The builder is taken from the end of the pool
     * when one is available. Always returns true.
     */
    public boolean addWord(char[] word, int offset, int length2, int priority, byte n) {
        int[] priorities = mPriorities;
        byte[] nounType = mNounType;
        int prefMaxSuggestions = mPrefMaxSuggestions;
        int to = 0;
        if (prefMaxSuggestions <= 0) {
            return true;
        }
        int moveCount = prefMaxSuggestions + to - 1;
        // Shifts prefMaxSuggestions - 1 entries right by one. With 64 slots, [0..62] moves to
        // [1..63] and the old last value is dropped.
        System.arraycopy(priorities, to, priorities, to + 1, moveCount);
        System.arraycopy(nounType, to, nounType, to + 1, moveCount);
        priorities[to] = priority;
        nounType[to] = n;
        int pool_size = mStringPool.size();

        StringBuilder new_word = pool_size > 0 ?
                (StringBuilder) mStringPool.remove(pool_size - 1)
                : new StringBuilder(32);
        new_word.setLength(0);
        new_word = new_word.append(word, offset, length2);
        mSuggestions.add(to, new_word);
        // Once the list exceeds the cap, for example 65 entries with a cap of 64, the entry at
        // index 64 is removed and recycled if it is a StringBuilder.
        if (mSuggestions.size() > mPrefMaxSuggestions) {
            CharSequence cs = mSuggestions.remove(mPrefMaxSuggestions);
            if (cs instanceof StringBuilder) {
                mStringPool.add(cs);
            }
        }
        return true;
    }

    /**
     * Walks the list from its end, pooling StringBuilder entries until the pool holds
     * mPrefMaxSuggestions; plain Strings such as the typed word are never pooled. The list is
     * cleared regardless.
     */
    private void collectGarbage() {
        int poolSize = mStringPool.size();
        int garbageSize = mSuggestions.size();
        while (poolSize < mPrefMaxSuggestions && garbageSize > 0) {
            CharSequence garbage = mSuggestions.get(garbageSize - 1);
            if (garbage != null && garbage instanceof StringBuilder) {
                mStringPool.add(garbage);
                ++poolSize;
            }
            --garbageSize;
        }
        mSuggestions.clear();
    }

    private void removeFromSuggestions(int index) {
        CharSequence garbage = mSuggestions.remove(index);
        if (garbage != null && garbage instanceof StringBuilder) {
            mStringPool.add(garbage);
        }
    }

    /**
     * Quadratic pass keeping the first occurrence of each text. After a removal i is decremented
     * and then incremented, so the entry that slid into index i is checked next: [A, B, A, B]
     * becomes [A, B].
     */
    private void removeDupes() {
        ArrayList<CharSequence> suggestions = (ArrayList<CharSequence>)mSuggestions;
        if (suggestions.size() < 2) return;
        int i = 1;
        while (i < suggestions.size()) {
            CharSequence cur = suggestions.get(i);
            // Compare each candidate with each previous candidate
            for (int j = 0; j < i; j++) {
                CharSequence previous = suggestions.get(j);
                if (TextUtils.equals(cur, previous)) {
                    removeFromSuggestions(i);
                    i--;
                    break;
                }
            }
            i++;
        }
    }

    @Override
    public StringBuilder getCompose(StringBuilder compo) {
        StringBuilder sbConf = new StringBuilder();
        compo.setLength(0);
        msHanInput.getConfirm(sbConf);
        msHanInput.getCompose(compo);
        if(sbConf.length() > 0) return sbConf;
        else return null;
    }

}
