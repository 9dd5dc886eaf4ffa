/*
 * Provides a soft keyboard whose keys are all built as enable-aware keys while the layout is
 * parsed; keys whose first code marks shift, alt, predict, mode, language, option, voice or enter
 * are recorded in fields. Those fields decide what the keyboard supports: the shift, alt and
 * predict state machines and the enabled flags act only when their key exists, and they copy the
 * state onto the key's on flag or its icon's drawable state. Static helpers sort integer key codes
 * into function, alias, reserved and normal codes, and convert characters to upper case with
 * special cases for a few Latin and Korean-range characters. Keyboard navigation and input-mode
 * queries go to the SkbMode given to the constructor, with failures logged and replaced by a
 * fallback value. changeKeyHeight rescales all keys from geometry captured on its first call.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import java.util.List;

import com.elsavan.android.hime.HIME;
import com.elsavan.android.hime.R;
import com.elsavan.android.skbs.Keyboard;
import com.elsavan.android.skbs.SkbContainer;
import com.elsavan.android.utils.Glog;

public class ImsSoftKeyboard extends Keyboard{

    // layout
    public final static int KBD_MODE_NORMAL = R.id.mode_normal;
    public final static int KBD_MODE_URL    = R.id.mode_url;
    public final static int KBD_MODE_EMAIL  = R.id.mode_email;

    /**
     * Codes 0, 1 and 2 are reserved: isValidInputKey rejects them, and SoftKey.isEnabled reports
     * any key whose first code is one of them as disabled.
     */
    public final static int IM_KEYCODE_NULL_CODE    = 0;
    
    public final static int IM_KEYCODE_HIDDEN_CODE  = 1;
    public final static int IM_KEYCODE_HAND_WRITE   = 2;
    public final static int IM_KEYCODE_DUMMY_TEXT   = 5;
    /**
     * Shares the value 1 with IM_KEYCODE_HIDDEN_CODE, so a key carrying this code counts as hidden
     * in isHiddenKey and as disabled in SoftKey.isEnabled.
     */
    public final static int IM_KEYCODE_ALIAS_HKB_DOT_COM = IM_KEYCODE_HIDDEN_CODE;
    
    /**
     * These three are positive code points rather than negative function codes; isAliasKey matches
     * exactly these three, which keeps them out of isNormalKey.
     */
    public final static int IM_KEYCODE_ALIAS_SPACE  = 0x2423;
    public final static int IM_KEYCODE_ALIAS_TAP    = 0x21B9;
    public final static int IM_KEYCODE_ALIAS_RETURN = 0x21B5;
    
    // -1 ~ -99
    public final static int IM_KEYCODE_SHIFT        = -1;
    /**
     * Like IM_KEYCODE_SHIFT above, every negative code counts as a function key in isFunctionKey,
     * whatever group its value falls in.
     */
    public final static int IM_KEYCODE_MODE_CHANGE  = -2;
    public final static int IM_KEYCODE_CANCEL       = -3;
    public final static int IM_KEYCODE_DONE         = -4;
    public final static int IM_KEYCODE_DELETE       = -5;
    public final static int IM_KEYCODE_ALT          = -6;
    public final static int IM_KEYCODE_MMS          = -217;    

    // -100 ~ -199
    public final static int IM_KEYCODE_ENTER        = -100;
    public final static int IM_KEYCODE_SPACE        = -102;
    public final static int IM_KEYCODE_RETURN       = -101;

    // -200 ~ -299
    public final static int IM_KEYCODE_OPTION       = -200;
    public final static int IM_KEYCODE_PREDICT      = -201;
    public final static int IM_KEYCODE_CPTONE       = -202;
    public final static int IM_KEYCODE_NULL_META    = -203;

    // -200 ~ -299
    public static final int IM_KEYCODE_SKB_NEXT = -204;
    public static final int IM_KEYCODE_SKB_PREV = -205;
    public static final int IM_KEYCODE_SKB_TOGGLE           = -206;
    public static final int IM_KEYCODE_SKB_MODE_ABC         = -207;
    public static final int IM_KEYCODE_SKB_MODE_DEFAULT     = -208;
    public static final int IM_KEYCODE_SKB_MODE_EMOTICON    = -209;
    public static final int IM_KEYCODE_SKB_MODE_NUMBER      = -210;
    public static final int IM_KEYCODE_SKB_MODE_SYMBOL      = -211;
    public static final int IM_KEYCODE_SKB_LANGUAGE         = -212;
    public static final int IM_KEYCODE_VOICE                = -213;
    public static final int IM_KEYCODE_SKB_LANGUAGE_KOREAN  = -214;
    public static final int IM_KEYCODE_SKB_LANGUAGE_ENGLISH = -215;
    public static final int IM_KEYCODE_SKB_NUMBER_MODE      = -216;
    /**
     * Negative like the other function codes, yet isValidInputKey still accepts it through its
     * final, separate test.
     */
    public static final int IM_KEYCODE_SKB_DOMAIN           = -257;

    // for popup and function of shift key
    public final static int IM_KEYCODE_SKB_DOUBLE_CHAR      = 98;
    /**
     * Both this and IM_KEYCODE_SKB_DOUBLE_CHAR are positive, so isFunctionKey and isAliasKey
     * return false and isNormalKey returns true for them.
     */
    public final static int IM_KEYCODE_SKB_ADD_CHAR         = 97;
    public final static int IM_KEYCODE_SKB_PAGE_UPDN        = -256; // 'up/dn'
    public final static int IM_KEYCODE_SKB_X2               = -299; // 'X2'

    // for popup and function of shift key
    public final static int IM_KEYCODE_SKB_ARROW_LEFT       = -300;
    public final static int IM_KEYCODE_SKB_ARROW_RIGHT      = -301;
    /**
     * This shares the value 98 with IM_KEYCODE_SKB_DOUBLE_CHAR, so the two cannot be told apart by
     * code.
     */
    public final static int IM_KEYCODE_SKB_ARROW_LEFT_TRAN_3x4 = 98;
    public final static int IM_KEYCODE_SKB_ARROW_RIGHT_TRAN_3x4 = 99;
    public final static int IM_KEYCODE_SKB_ARROW_LEFT_TRAN_QWERTY = 251;
    public final static int IM_KEYCODE_SKB_ARROW_RIGHT_TRAN_QWERTY = 252;

    public final static int IM_KEYCODE_SKB_FN               = -305; // 'Fn'
    public final static int IM_KEYCODE_SKB_HW_CAPSLOCK_STATUS = -306; // 'HW_CAPSLOCK'
    public final static int IM_KEYCODE_SKB_HW_NUMLOCK_STATUS = -307; // 'HW_NUMLOCK'
   
    /**
     * Normal means non-negative and not one of the three alias code points; the reserved codes 0,
     * 1 and 2 still count as normal here, unlike in isValidInputKey.
     */
    public static boolean isNormalKey(int keyCode) {
        return (!isFunctionKey(keyCode)) && (!isAliasKey(keyCode));
    }

    /**
     * The negation covers function codes and the four reserved codes, and the trailing test sits
     * outside it, so IM_KEYCODE_SKB_DOMAIN is accepted although it is negative. Example: -257
     * makes isFunctionKey true and the negated group false, then the last test makes the result
     * true; 5 gives true and 2 gives false.
     */
    public static boolean isValidInputKey(int keyCode) {
        return !(isFunctionKey(keyCode) || (keyCode == IM_KEYCODE_NULL_META) ||
        		(keyCode == IM_KEYCODE_HIDDEN_CODE) || (keyCode == IM_KEYCODE_NULL_CODE) 
	        	|| (keyCode == IM_KEYCODE_HAND_WRITE) )|| (keyCode == IM_KEYCODE_SKB_DOMAIN);
    }    
    
    // add for hidden key -- start
    public static boolean isHiddenKey(Key key) {
        // Only the first code counts; 1 and 2 are the values of IM_KEYCODE_HIDDEN_CODE and
        // IM_KEYCODE_HAND_WRITE, and a null key, null codes or empty codes give false.
        return (key != null) && (key.codes != null) && (key.codes.length > 0) && ((key.codes[0] == 1) || (key.codes[0] == 2));
    }
    // add for hidden key -- end
    public static boolean isKeyPlayable(Key key) {
        // Requires an enabled SoftKey. A key with no codes is playable on that alone; otherwise
        // its first code must not be IM_KEYCODE_NULL_META and must be a function code or a valid
        // input code. Example: codes {-5} pass as a function code, codes {0} fail.
        return (key != null) && (key instanceof SoftKey) && ((SoftKey)key).isEnabled() &&
        		((key.codes == null) || (key.codes.length <= 0) || 
        				( (key.codes[0] != IM_KEYCODE_NULL_META) && (isFunctionKey(key.codes[0]) || isValidInputKey(key.codes[0])) ) );
    }
    /**
     * Returns the first code, or 0 for a null key or null codes. An empty codes array throws on
     * the index, which the catch logs before returning the same 0, so 0 cannot tell a missing key
     * from a real code 0.
     */
    public static int getPrimaryCode(Key key){
    	int code = 0;
    	try{
    		if(key != null){
    			if(key.codes != null){
    				code = key.codes[0];
    			}
    		}
    	}
    	catch(Exception e){
    		Glog.e("ImsSoftKeyboard.getPrimaryCode failed:" + e);
    	}
    	return code;
    }

    // for chinese
    public final static int PREDICT_OFF = 0;
    /**
     * PREDICT_DISABLED is the start state set by the constructor; togglePredict only moves between
     * PREDICT_OFF and PREDICT_ON.
     */
    public final static int PREDICT_ON = 1;
    public final static int PREDICT_DISABLED = -1;

    // for alt/sym
    public final static int META_OFF = 0;
    /**
     * Shift and alt share these states: toggleShift and toggleAlt step from OFF to ON, then to
     * LOCKED only when caps lock is in use, and back to OFF; META_DISABLED marks a keyboard
     * without that key.
     */
    public final static int META_ON = 1;
    public final static int META_LOCKED = 2;
    public final static int META_DISABLED = -1;
    
    /**
     * May be null; the mode getters below either test it or catch the resulting exception, and
     * fall back to -1, 0 or false.
     */
    private final SkbContainer.SkbMode mSkbMode;
    
    /**
     * Holds the layout resource id, passed to SkbMode when looking up the previous or next
     * keyboard.
     */
    private final int mKeyboardId;
    private final int mSkbLayout;
    private final int mKbdModeId;

    /**
     * Each special-key field holds the last parsed key whose first code matches, set in
     * createKeyFromXml; a null field means the layout lacks that key and turns off the related
     * state methods. These fields have no initializers on purpose: Java runs initializers after
     * the super constructor returns, which would wipe keys recorded during it.
     */
    private Key mShiftKey;
    private Key mAltKey;
    private Key mPridictKey;
    private Key mModeChangeKey;
    private Key mLangChangeKey;
    private Key mOptionKey;
    private Key mModeDefaultKey;
    private Key mVoiceKey;
    private Key mEnterKey;
   
    /**
     * Holds one of the META_ values; the constructor starts it at META_OFF when a shift key exists
     * and at META_DISABLED otherwise.
     */
    private int mShiftState;
    private boolean mCapitalAware;
    /**
     * Set by disablePopupShift; nothing here sets it back.
     */
    private boolean mDisablePopupShift = false;
    
    private int mAltState;
    private int mPredictState;
    /**
     * These flags start true exactly when the matching key exists, and the enabled getters read
     * them only when that key exists.
     */
    private boolean mModeChangeEnabled;
    private boolean mLangChangeEnabled;
    private boolean mOptionEnabled;
    private boolean mVoiceEnabled;
    private boolean mEnterEnabled;
    /**
     * Decides whether a second toggle of shift or alt locks it or turns it off.
     */
    private boolean mUseCapsLock;
    
    public ImsSoftKeyboard(Context context, int xmlLayout,
            int xmlSkinNormal, SkbContainer.SkbMode skbMode, 
            boolean capitalAware , int kbdModeId,
            boolean usePredict, boolean useCapsLock) {

        // The checks that follow read the key fields, so the layout's keys must already have been
        // created through createKeyFromXml when this call returns.
        super(context, xmlLayout , kbdModeId);

        mKeyboardId = xmlLayout; 
        mSkbLayout = xmlSkinNormal;
        mSkbMode = skbMode;
        mKbdModeId = kbdModeId;

        mCapitalAware = capitalAware;
        mUseCapsLock = useCapsLock;
        
        // Example: a layout with a shift key but no alt key starts with shift at META_OFF (0) and
        // alt at META_DISABLED (-1), so toggleAlt then does nothing and returns META_DISABLED.
        mShiftState = isShiftAware() ? 0 : -1;
        mAltState = isAltAware() ? 0: -1;
        mPredictState = PREDICT_DISABLED;
        mModeChangeEnabled = isModeChangeAware();
        mLangChangeEnabled = isLangChangeAware();
        mOptionEnabled = isOptionAware();
        mVoiceEnabled = isVoiceAware();
        mEnterEnabled  = isEnterAware();
        
        // The mode icon goes on the mode change key when there is one; only when that key is
        // absent does it go on the mode default key, which is then enabled so its icon shows the
        // enabled state.
        Drawable icon = null;
        if (mSkbMode != null) {
            icon = mSkbMode.getModeIcon(context);
        }
        if ((icon != null) && (mModeChangeKey != null)) {
            mModeChangeKey.icon = icon;               
        } else if (icon != null) {
                if (mModeDefaultKey != null) {
                    mModeDefaultKey.icon = icon;
                    ((SoftKey)mModeDefaultKey).setEnable(true);
                }
        }   
        // icon is reused, so with a null mode it stays null from above and neither key is changed.
        if (mSkbMode != null) {
            icon = mSkbMode.getLangIcon(context);
        }
        if ((icon != null) && (mLangChangeKey != null)) {
            mLangChangeKey.icon = icon;               
        } 
    }
    /**
     * Reports four times getKeyHeight, regardless of how many rows the layout has.
     */
    @Override
    public int getHeight() {
        return getKeyHeight()*4;
    }
    
    /**
     * Unscaled height and y of each key, taken on the first call: a cached keyboard is scaled again
     * on every switch, and each scale starts from these.
     */
    private int[][] mBaseGeometry;

    /**
     * Scales every key's height and y from the cached base values, never from the current ones, so
     * repeated calls do not compound. Example: base height 100 and y 200 with coef 0.8 give 80 and
     * 160; a later call with 1.2 gives 120 and 240, not 96 and 192. The int casts truncate, so 101
     * at 0.85 becomes 85.
     */
    public void changeKeyHeight(double coef)
    {
    	int kbh = 0;
    	List<android.inputmethodservice.Keyboard.Key> keys = getKeys();
    	// The cache is filled once, in list order, so index i must keep meaning the same key on
    	// later calls.
    	if (mBaseGeometry == null) {
    		mBaseGeometry = new int[keys.size()][];
    		for (int i = 0; i < keys.size(); i++)
    			mBaseGeometry[i] = new int[] { keys.get(i).height, keys.get(i).y };
    	}
    	for(int i = 0; i < keys.size(); i++)
    	{
    		android.inputmethodservice.Keyboard.Key k = keys.get(i);
    		k.height = (int)(((double)mBaseGeometry[i][0])*coef);
    		k.y = (int)(((double)mBaseGeometry[i][1])*coef);
    		// kbh ends as the last key's scaled height, which becomes the keyboard's key height.
    		kbh = k.height;
    	}
    	
    	
    	setKeyHeight(kbh);
    	getNearestKeys(0, 0); // FORCE
    }
    /**
     * Builds every key as a SoftKey so enable state applies to all of them, and files special keys
     * by their first code; if two keys share a code, the later one replaces the earlier in its
     * field. The five mode-switch codes are enabled here, which also puts any icon they already
     * carry into the enabled drawable state.
     */
    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
            XmlResourceParser parser) {
        SoftKey key = new SoftKey(res, parent, x, y, parser);
        if ( (key.codes != null) && (key.codes.length > 0) ) {
            if (key.codes[0] == IM_KEYCODE_SHIFT) {
                mShiftKey = key;
            } else if (key.codes[0] == IM_KEYCODE_ALT) {
                mAltKey = key;
            } else if (key.codes[0] == IM_KEYCODE_PREDICT) {
                mPridictKey = key;
            } else if (key.codes[0] == IM_KEYCODE_VOICE) {
                mVoiceKey = key;
            } else if (key.codes[0] == IM_KEYCODE_OPTION) {
                mOptionKey = key;
            } else if (key.codes[0] == IM_KEYCODE_ENTER) {
                mEnterKey = key;
            } else if (key.codes[0] == IM_KEYCODE_MODE_CHANGE) {
                mModeChangeKey = key;
            }else if (key.codes[0] == IM_KEYCODE_SKB_LANGUAGE) {
                    mLangChangeKey = key;
            } else if (key.codes[0] == IM_KEYCODE_SKB_MODE_DEFAULT) {
                key.setEnable(true);
                mModeDefaultKey = key;
            } else if (key.codes[0] == IM_KEYCODE_SKB_MODE_ABC) {
                key.setEnable(true);                
            } else if (key.codes[0] == IM_KEYCODE_SKB_MODE_EMOTICON) {
                key.setEnable(true);                
            } else if (key.codes[0] == IM_KEYCODE_SKB_MODE_NUMBER) {
                key.setEnable(true);
            } else if (key.codes[0] == IM_KEYCODE_SKB_MODE_SYMBOL) {
                key.setEnable(true);
            }
        }
        return key;
    }
    
    public int getSkbLayout() {
        return mSkbLayout;
    }
    
    /**
     * False when there is no mode; otherwise the mode decides.
     */
    public boolean isHandWriteKeyboard() {
	 if(mSkbMode != null)
	 {
	 	return mSkbMode.isHandWriteKeyboard();
	 }
	 else
	 {
	 	return false;
	 }
    }
    
    public final SkbContainer.SkbMode getSkbMode() {
        return mSkbMode;
    }
    
	public void setLangauage(String lang)
	{
	}
	
    /**
     * -1 stands both for no mode and for a failure inside getInputMode, which is logged with its
     * stack trace.
     */
    public int getSkbInputMode() {
        int skbInputMode = -1;
        try{
            skbInputMode = (mSkbMode != null)? mSkbMode.getInputMode():-1;
        }
        catch (Exception e){
            Glog.e("ImsSoftKeyboard.getSkbInputMode error:" + e);
            e.printStackTrace();
		}
		return skbInputMode;
    }
    public int getKbdModeId() {
        return mKbdModeId;
    }
    /**
     * No null test here: with a null mode the call throws, the catch logs it, and -1 is returned.
     */
    public int getPrevKeyboardIndex() {
        int kbdId = -1;
		try{
            kbdId = mSkbMode.getPrevKeyboardIndex(mKeyboardId);
        }
		catch (Exception e){
            Glog.e("ImsSoftKeyboard.getNextKeyboardIndex error:" + e);
		}
        return kbdId;
    }
    
    /**
     * Falls back to 0 when the mode is null or the call fails.
     */
    public int countKeyboard() {
        int kbdNum = 0;
        try{
            kbdNum = mSkbMode.countKeyboard();
        }
		catch (Exception e){
            Glog.e("ImsSoftKeyboard.countKeyboard error:" + e);
		}
        return kbdNum;
    }
    /**
     * Mirrors getPrevKeyboardIndex, looking up by the layout id kept in mKeyboardId and returning
     * -1 on failure.
     */
    public int getNextKeyboardIndex() {
        int kbdId = -1;
		try{
            kbdId = mSkbMode.getNextKeyboardIndex(mKeyboardId);
        }
		catch (Exception e){
            Glog.e("ImsSoftKeyboard.getNextKeyboardIndex error:" + e);
		}
        return kbdId;
    }
    public boolean isCapitalAware(){
        return mCapitalAware;
    }
    
    //////////////////////////////////////////////////////////////
    //
    //  Shift status operations
    //
    /////////////////////////////////////////////////////////////   
    
    public boolean isShiftAware() {
        return (mShiftKey != null);
    }
    
    /**
     * True for both a one-shot ON and LOCKED; isShiftState and isShiftLockState below tell them
     * apart.
     */
    public boolean isShift() {
        return (mShiftState == ImsSoftKeyboard.META_ON || mShiftState == ImsSoftKeyboard.META_LOCKED);        
    }
    
    public boolean isShiftState() {
        return (mShiftState == ImsSoftKeyboard.META_ON);        
    }

    public boolean isShiftLockState() {
        return (mShiftState == ImsSoftKeyboard.META_LOCKED);        
    }

    /**
     * Needs a shift key and a state other than META_DISABLED, so setShiftState(META_DISABLED) can
     * switch shift off even when the key exists.
     */
    public boolean isShiftEnabled() {
        return isShiftAware() && (mShiftState != ImsSoftKeyboard.META_DISABLED);        
    }
    
    public int getShiftState(){
        return mShiftState;
    }
    
    /**
     * Stores any value without checking it against the META_ constants and lights the key for ON
     * or LOCKED; returns false, changing nothing, when there is no shift key or the state is
     * already the same.
     */
    public boolean setShiftState(int shiftState){
        boolean consumed = false;
        if (isShiftAware() && (mShiftState != shiftState)) {
            mShiftState = shiftState;
            mShiftKey.on = (mShiftState == ImsSoftKeyboard.META_LOCKED) || (mShiftState == ImsSoftKeyboard.META_ON);
            consumed = true;
        }
        return consumed;
    }
    
    /**
     * Example with caps lock in use: successive calls give ON, LOCKED, OFF starting from OFF;
     * without it, ON, OFF. Any other stored value is left as it is, the key's on flag is refreshed
     * either way, and a disabled shift returns META_DISABLED with no change.
     */
    public int toggleShift() {
        if (isShiftEnabled()) {
            if (mShiftState == ImsSoftKeyboard.META_OFF) {
                mShiftState = ImsSoftKeyboard.META_ON;
            } else if (mShiftState == ImsSoftKeyboard.META_ON) {
                if (mUseCapsLock) {
                    mShiftState = ImsSoftKeyboard.META_LOCKED;
                } else {
                    mShiftState = ImsSoftKeyboard.META_OFF;
                }
            } else if (mShiftState == ImsSoftKeyboard.META_LOCKED) {
                mShiftState = ImsSoftKeyboard.META_OFF;
            }
            
            mShiftKey.on = (mShiftState == ImsSoftKeyboard.META_LOCKED) || (mShiftState == ImsSoftKeyboard.META_ON);
            return mShiftState;
        }
        return ImsSoftKeyboard.META_DISABLED;
    }
    
    
    //////////////////////////////////////////////////////////////
    //
    //  Alt status operations
    //
    /////////////////////////////////////////////////////////////   
    
    public boolean isAltAware() {
        return (mAltKey != null);
    }
    
    public boolean isAlt() {
        return (mAltState == ImsSoftKeyboard.META_ON || mAltState == ImsSoftKeyboard.META_LOCKED);        
    }
    
    public boolean isAltState() {
        return (mAltState == ImsSoftKeyboard.META_ON);        
    }

    public boolean isAltLockState() {
        return (mAltState == ImsSoftKeyboard.META_LOCKED);        
    }

    public boolean isAltEnabled() {
        return isAltAware() && (mAltState != ImsSoftKeyboard.META_DISABLED);        
    }
    
    public int getAltState(){
        return mAltState;
    }
    
    /**
     * Same contract as setShiftState, applied to mAltState and the alt key.
     */
    public boolean setAltState(int shiftState){
        boolean consumed = false;
        if (isAltAware() && (mAltState != shiftState)) {
            mAltState = shiftState;
            mAltKey.on = (mAltState == ImsSoftKeyboard.META_LOCKED) || (mAltState == ImsSoftKeyboard.META_ON);
            consumed = true;
        }
        return consumed;
    }
    
    /**
     * Follows the toggleShift cycle and also reads mUseCapsLock, so the same caps lock setting
     * decides whether alt can lock.
     */
    public int toggleAlt() {
        if (isAltEnabled()) {
            if (mAltState == ImsSoftKeyboard.META_OFF) {
                mAltState = ImsSoftKeyboard.META_ON;
            } else if (mAltState == ImsSoftKeyboard.META_ON) {
                if (mUseCapsLock) {
                    mAltState = ImsSoftKeyboard.META_LOCKED;
                } else {
                    mAltState = ImsSoftKeyboard.META_OFF;
                }
            } else if (mAltState == ImsSoftKeyboard.META_LOCKED) {
                mAltState = ImsSoftKeyboard.META_OFF;
            }
            
            mAltKey.on = (mAltState == ImsSoftKeyboard.META_LOCKED) || (mAltState == ImsSoftKeyboard.META_ON);
            return mAltState;
        }
        return ImsSoftKeyboard.META_DISABLED;
    }
    
    //////////////////////////////////////////////////////////////
    //
    //  Predict status operations
    //
    /////////////////////////////////////////////////////////////   
    
    public boolean isPredictAware() {
        return (mPridictKey != null);
    }
    public boolean isVoiceAware() {
        return (mVoiceKey != null);
    }
    
    public boolean isPredict() {
        return (mPredictState == ImsSoftKeyboard.PREDICT_ON);
    }    

    /**
     * Because the constructor starts at PREDICT_DISABLED, this stays false until setPredictState
     * is given PREDICT_OFF or PREDICT_ON.
     */
    public boolean isPredictEnabled() {
       return isPredictAware() && (mPredictState != ImsSoftKeyboard.PREDICT_DISABLED);
    }

    /**
     * Unlike setShiftState, returns true whenever a predict key exists, even if the state does not
     * change; the key is enabled for any value but PREDICT_DISABLED and lit only for PREDICT_ON.
     */
    public boolean setPredictState(int predictState){
        boolean consumed = false;
        if (isPredictAware()) {
            mPredictState = predictState;
            if (mPridictKey instanceof SoftKey) {
                ((SoftKey)mPridictKey).setEnable(predictState != ImsSoftKeyboard.PREDICT_DISABLED);
            }
            mPridictKey.on = (mPredictState == ImsSoftKeyboard.PREDICT_ON);
            consumed = true;
        }
        return consumed;
    }

    /**
     * Flips between OFF and ON only; with a disabled state or no predict key it returns
     * PREDICT_DISABLED and leaves everything alone.
     */
    public int togglePredict() {
        if (isPredictEnabled()) {
            if (mPredictState == ImsSoftKeyboard.PREDICT_OFF) {
                mPredictState = ImsSoftKeyboard.PREDICT_ON;
            } else if (mPredictState == ImsSoftKeyboard.PREDICT_ON) {
                mPredictState = ImsSoftKeyboard.PREDICT_OFF;
            } 
           
            mPridictKey.on = (mPredictState == ImsSoftKeyboard.PREDICT_ON);
            return mPredictState;
        }
        return ImsSoftKeyboard.PREDICT_DISABLED;
    }
    
    //////////////////////////////////////////////////////////////
    //
    //  Begin ModeChange status operations
    //
    /////////////////////////////////////////////////////////////   

    public boolean isModeChangeAware() {
        return (mModeChangeKey != null);
    }
    
    /**
     * Reads the stored flag, not the key's own enabled state; the two agree because
     * setModeChangeEnabled updates both together.
     */
    public boolean isModeChangeEnabled() {
        boolean enabled = false;
        if (isModeChangeAware()) {
            enabled = mModeChangeEnabled;
        }
        return enabled;
    }

    /**
     * The key's enabled state set here also feeds isKeyPlayable through SoftKey.isEnabled. Returns
     * false and stores nothing when the layout has no mode change key, so the flag stays false.
     */
    public boolean setModeChangeEnabled(boolean enable) {
        boolean done = false;
        if (isModeChangeAware()) {
            mModeChangeEnabled = enable;
            if (mModeChangeKey instanceof SoftKey) {
               ((SoftKey)mModeChangeKey).setEnable(enable);
            }
            done = true;
        }
        return done;
    }
    
    //////////////////////////////////////////////////////////////
    //
    // Begin LangChange status operations
    //
    /////////////////////////////////////////////////////////////   

    public boolean isLangChangeAware() {
        return (mLangChangeKey != null);
    }
    
    public boolean isLangChangeEnabled() {
        boolean enabled = false;
        if (isLangChangeAware()) {
            enabled = mLangChangeEnabled;
        }
        return enabled;
    }

    /**
     * Same pattern as setModeChangeEnabled for the language key: flag and key enable state change
     * together, and false means no such key.
     */
    public boolean setLangChangeEnabled(boolean enable) {
        boolean done = false;
        if (isLangChangeAware()) {
            mLangChangeEnabled = enable;
            if (mLangChangeKey instanceof SoftKey) {
                ((SoftKey)mLangChangeKey).setEnable(enable);
            }
            done = true;
        }
        return done;
    }    
    
    //////////////////////////////////////////////////////////////
    //
    // Begin Option status operations
    //
    /////////////////////////////////////////////////////////////   
    
    public boolean isOptionAware() {
        return  (mOptionKey != null);
    }
    
    public boolean isOptionEnabled() {
        boolean enabled = false;
        if (isOptionAware()) {
            enabled = mOptionEnabled;
        }
        return enabled;
    }
    
    /**
     * Same pattern for the option key; a false result means the layout has none.
     */
    public boolean setOptionEnabled(boolean enable) {
        boolean done = false;
        if (isOptionAware()) {
            mOptionEnabled = enable;
            if (mOptionKey instanceof SoftKey) {
                ((SoftKey)mOptionKey).setEnable(enable);
            }
            done = true;
        }
        return done;
    }
    
    //////////////////////////////////////////////////////////////
    //
    //  Begin Voice status operations
    //
    /////////////////////////////////////////////////////////////   
    public boolean isVoiceEnabled() {
        boolean enabled = false;
        if (isVoiceAware()) {
            enabled = mVoiceEnabled;
        }
        return enabled;
    }
    
    /**
     * Same pattern for the voice key, whose existence also set the starting value of
     * mVoiceEnabled.
     */
    public boolean setVoiceEnabled(boolean enable) {
        boolean done = false;
        if (isVoiceAware()) {
            mVoiceEnabled = enable;
            if (mVoiceKey instanceof SoftKey) {
                ((SoftKey)mVoiceKey).setEnable(enable);
            }
            done = true;
        }
        return done;
    }
    
    //////////////////////////////////////////////////////////////
    //
    //  Begin Enter status operations
    //
    /////////////////////////////////////////////////////////////   

    private boolean isEnterAware() {
        return  (mEnterKey != null);
    }
    
    /**
     * Returns false when the layout has no enter key, and isEnterEnabled then stays false.
     */
    public boolean setEnterEnabled(boolean enable) {
        boolean done = false;
        if (isEnterAware()) {
            mEnterEnabled = enable;
            if (mEnterKey instanceof SoftKey) {
                ((SoftKey)mEnterKey).setEnable(enable);                 
            }
            done = true;
        }
        return done;
    }

    public boolean isEnterEnabled() {
        boolean enabled = false;
        if (isEnterAware()) {
            enabled = mEnterEnabled;
        }
        return enabled;
    }  

    private static int mEnterDrawable;

    public static int getEnterDrawalbe(){
        return mEnterDrawable;
    }

    /**
     * actionId does not change the result: an enter key always loses its label and preview icon
     * and gets the same enter drawable, and a layout without one is left untouched.
     */
    void setImeAction(Resources res, int actionId) {
        if (mEnterKey != null) {
            mEnterKey.iconPreview = null;
            mEnterKey.label = null;
            mEnterKey.icon = HIME.getDrawable(res, R.drawable.sqr_sym_enter);
        }
    }
    
    
    /**
     * One-way switch: once called, isPopupShiftEnabled returns false for the rest of this
     * keyboard's life.
     */
    public void disablePopupShift() {
    	mDisablePopupShift = true;
    }
    
    public boolean isPopupShiftEnabled() {
    	return !mDisablePopupShift;
    }
    
    /**
     * Only single-character input gets special handling. Sharp s and the micro sign come back as
     * given instead of going through String.toUpperCase, which keeps sharp s one character long,
     * and dotless i becomes capital I. Longer input, or any other single character outside the
     * Korean range, goes through String.toUpperCase with the default locale; an empty sequence
     * gives an empty string.
     */
    public static CharSequence toUpper(CharSequence aKey) {
    	
    	if (aKey.length() == 1) {
            char c = aKey.charAt(0);
           if (c == 0x00DF) {
               // sharp s
               return aKey;
           } else if (c == 0x0131) {
               // latin small letter dotless i
               return Character.toString((char) 0x0049);
           } else if (c == 0x00B5) {
               // micro sign
               return aKey;
           } else if (c > 0x3130 && c < 0x3155) {
               // For Korean
               
               if (c == 0x3131) {
                   c = 0x3132;
               } else if (c == 0x3137) {
                   c = 0x3138;
               } else if (c == 0x3142) {
                   c = 0x3143;
               } else if (c == 0x3145) {
                   c = 0x3146;
               } else if (c == 0x3148) {
                   c = 0x3149;
               } else if (c == 0x3150) {
                   c = 0x3152;
               } else if (c == 0x3154) {
                   c = 0x3156;
               }
               
               // Characters in the range that match none of the seven tests reach here unchanged.
               // Example: 0x3133 is returned as it is, while 0x3154 becomes 0x3156, just past the
               // range tested above.
               return Character.toString(c);
           }
       }
       return aKey.toString().toUpperCase();
    }

    /**
     * The seven Korean-range code points here are the same ones toUpper(CharSequence) maps, so
     * within that range a character counts as lower exactly when that method would change it; the
     * two lists must stay in step.
     */
    public static boolean isLower(char c) {
        if (Character.isLowerCase(c)) {
            return true;
        } else if (c > 0x3130 && c < 0x3155) {
            if (c == 0x3131 ||
                c == 0x3137 ||
                c == 0x3142 ||
                c == 0x3145 ||
                c == 0x3148 ||
                c == 0x3150 ||
                c == 0x3154) {
                return true;
            } 
        } 

        return false;
    }

    /**
     * No special cases here, unlike the CharSequence overload: a Korean-range character such as
     * 0x3131 comes back unchanged.
     */
    public static char toUpper(char c) {
    	
        return  Character.toUpperCase(c);
    }
    
    
    public static boolean isAliasKey(int keyCode) {
        if (IM_KEYCODE_ALIAS_SPACE == keyCode) {
            return true;
        } else if (IM_KEYCODE_ALIAS_TAP == keyCode) {
            return true;
        } else if (IM_KEYCODE_ALIAS_RETURN == keyCode) {
            return true;
        }
        return false;
    }

    /**
     * Any negative code counts, so every code in the negative groups above, IM_KEYCODE_SKB_DOMAIN
     * included, is a function key.
     */
    public static boolean isFunctionKey(int keyCode) {
        return (keyCode < 0);
    }
    /**
     * Adds an enabled flag to a key: isEnabled combines it with the key's code, and press handling
     * and the icon's drawable state follow it.
     */
    static class SoftKey extends Key {
        /**
         * Taken once at construction, so changing codes afterwards does not change what isEnabled
         * tests.
         */
        private int mKeyCode;
        private boolean mEnabled;
        /**
         * Drawable state sets that setEnable hands to the icon.
         */
        public static final int[] ENABLE_STATE_SET = {
            android.R.attr.state_enabled
        };
         public static final int[] DISABLE_STATE_SET = {
            android.R.attr.state_empty
        };
        public SoftKey(Resources res, Row parent, int x, int y,
                XmlResourceParser parser) {
            super(res, parent, x, y, parser);
            // Without codes, the first character of the key text serves as the code; with neither,
            // 0 makes isEnabled always false.
            if ( (codes != null) && (codes.length > 0) ) {
                mKeyCode = codes[0];
            } else if ( (text != null) && (text.length() > 0) ) {
                mKeyCode = text.charAt(0);
            }else{
            	mKeyCode = 0;
            } 
          
            mEnabled = true;
            // An empty popup string clears popupResId, leaving the key with no popup resource.
            if ((popupCharacters != null) && (popupCharacters.length() == 0)){
                popupResId = 0;
            }
        }
       
        
        
        /**
         * Without an icon only the flag changes; the icon's state is refreshed only by a later
         * call made once an icon is present.
         */
        public void setEnable(boolean enabled) {
            mEnabled = enabled;
            if (icon != null) {
                icon.setState(mEnabled ? ENABLE_STATE_SET : DISABLE_STATE_SET);
            } 
        }

        /**
         * The four reserved codes make a key disabled whatever setEnable was given, so
         * setEnable(true) cannot bring those keys back.
         */
        public boolean isEnabled() {
            return (mKeyCode != IM_KEYCODE_NULL_META) && (mKeyCode != IM_KEYCODE_NULL_CODE) &&
            		(mKeyCode != IM_KEYCODE_HIDDEN_CODE) && (mKeyCode != IM_KEYCODE_HAND_WRITE) &&
            		mEnabled;
        }
        
        /**
         * Enabled keys flip pressed on press and flip it back on release; a disabled key clears
         * pressed and also on, so a lit key that is disabled loses its on state when touched.
         */
        @Override
        public void onPressed() {
            if (isEnabled()) {
                pressed = !pressed;
            } else {
                on = false;
                pressed = false;
            }
        }
        /**
         * Ignores inside, so release handling is the same whether the touch ends on the key or off
         * it.
         */
        @Override
        public void onReleased(boolean inside) {
            if (isEnabled()) {
                pressed = !pressed;
            } else {
                on = false;
                pressed = false;
            }
        }
        @Override
        public boolean isInside(int x, int y) {
            boolean isInside = super.isInside(x, y);
            if (isInside) {
                return true;
            }
            return false;
        }
    }

    
    
}
