/*
 * Turns hardware key presses into characters by looking each key's base character up in tables
 * loaded from an XML resource, with one table per shift/alt mode, and drives multi-tap cycling for
 * keys whose table entry holds several characters. The constructor parses the XML, following
 * HkbInclude tags into merged files, into a map from mode to HKeyboard, and each HKeyboard maps a
 * lower-case character to its string. onKeyDown first records modifier presses, then either runs
 * the multi-tap state machine (inMultiTap, setMultiTap, resetMultiTap) or sends a single character
 * to the composer. The multi-tap state is shared between onKeyDown, onKeyUp and a 700 ms timeout
 * Handler. startInput should run before keys arrive so the composer and meta states are set, and
 * finishInput ends a session.
 */
package com.elsavan.android.skbs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Message;
import android.text.method.MetaKeyKeyListener;
import android.util.Xml;
import android.view.KeyEvent;

import com.elsavan.android.composer.ImsComposer;
import com.elsavan.android.hime.HIME;
import com.elsavan.android.hime.R;
import com.elsavan.android.utils.Glog;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * HKB(HardKeyBoard) Keyboards, for T9 keyboard and QWERTY/AZERTY
 * etc
 */
public class HkbKeyboards
{
    /**
     * Layout constants that the constructor stores and getLayout returns; nothing in this class
     * branches on them.
     */
    public static final int HKB_KEYPAD_QWERTY = 0;
    public static final int HKB_KEYPAD_AZERTY = 1;
    public static final int HKB_KEYPAD_QWERTZ = 2;

    /** HKeyboard flag: caps lock */
    private static final int HKB_FLAG_CAPS_LOCKS = 1 << 20;

    /**
     * Tag names matched by the flat XML walks: HkbMerge is recognised only inside included files,
     * while HkbInclude and HkbSymbols are recognised only in the top-level file.
     */
    private static final String TAG_KEYBOARDS = "HkbKeyboards";
    private static final String TAG_KEYBOARD  = "HKeyboard";
    private static final String TAG_INCLUDE   = "HkbInclude";
    private static final String TAG_MERGE     = "HkbMerge";
    private static final String TAG_HKEY      = "HKey";
    private static final String TAG_HKB_SYMBOLS = "HkbSymbols";

    /**
     * Modifier modes that key mHKeyboards, read from each HKeyboard's mode attribute; ALT_SHIFT
     * (3) is SHIFT|ALT. The same values double as off / one-shot / locked states for
     * mMetaShiftState and mMetaAltState.
     */
    private static final int HKB_NORMAL = 0x00;
    private static final int HKB_SHIFT = 0x01;
    private static final int HKB_ALT = 0x02;
    private static final int HKB_ALT_SHIFT = 0x03;


    /**
     * A locked multi-tap session is reset when no further tap arrives within MST_MULTITAP_DELAY
     * milliseconds.
     */
    private static final int MSG_MULTITAP_TIME_OUT = 1;
    private static final int MST_MULTITAP_DELAY = 700;

    /**
     * OFF means no session; ON starts at the first press of a multi-character key; LOCK is entered
     * on the key's first auto-repeat, after which taps replace the previous character.
     */
    private static final int MULTITAP_OFF = 0;
    private static final int MULTITAP_ON  = 1;
    private static final int MULTITAP_LOCK = 2;


    /** multi-tap flags */
    public static final int MTF_ADD_CHAR = 0;
    /**
     * Passed to the composer: ADD appends a new character, REPLACE overwrites the character
     * produced by the previous tap.
     */
    public static final int MTF_REPLACE_CHAR = 1;


    /**
     * Set by startInput and cleared by finishInput; onKeyDown falls back to HIME.getComposer()
     * when it is null.
     */
    private ImsComposer mComposer;
    private HIME mService;

    /**
     * The first three flags come from the root tag's attributes in loadKeyboards; mCapitalAware
     * comes from the constructor.
     */
    private boolean mDisableCapsLock;
    private boolean mAutoCapAware;
    private boolean mPredictAware;
    private boolean mCapitalAware;
    
    /** what predict mode it is */
    private int mPredict;

    /**
     * Taken from the HkbMerge tag of an included file; a later include overwrites an earlier one.
     */
    private String mHKBLayout;
    private String mHKBType;

    private int mLayout;
    private String mLanguageTitle;

    /**
     * Auto-capitalisation state fetched from the composer; getMetaShift reports it when no shift
     * is active.
     */
    private int mMetaAutoCapState;
    private int mMetaAltState;
    private int mMetaShiftState;
    /**
     * Multi-tap session: mMultiTapKeyCode identifies the session's key and mMultiTapIndex counts
     * its taps; their idle values are 0 and -1.
     */
    private int mMultitapState;
    private int mMultiTapKeyCode;
    private int mMultiTapIndex;       // chars index for KeyCode

    /**
     * Recomputed by setMetaKeys on every fresh (non-repeat) press, so at most one of them is true
     * at a time.
     */
    private boolean mCtrlPressed;
    private boolean mAltPressed;
    private boolean mShiftPressed;

    /** current HkbInputMode */
    private SkbContainer.SkbMode mSkbMode;

    /**
     * One table per modifier mode; if two HKeyboard tags declare the same mode, the later one
     * replaces the earlier.
     */
    private Map<Integer, HKeyboard> mHKeyboards;
    /**
     * Text of the last HkbSymbols tag parsed, or null if there is none.
     */
    private CharSequence mSymbols;

    /**
     * Create a HkbKeyboard from the res xml file
     * 
     * @param cxt The Context
     * @param title The string resource of the language title
     * @param resId The xml for create keyboard
     * @param layout The keypad layout
     * @param skbMode The soft keyboard mode
     * @param capital whether capitals are supported
     */
    public HkbKeyboards(Context cxt, int title, int resId, int layout,
    		SkbContainer.SkbMode skbMode, boolean capital)
    {
        // The title resource is assigned after parsing, so it overrides any title read from the
        // XML root tag.
        Resources res = cxt.getResources();
        XmlResourceParser parser = res.getXml(resId);
        try {
            loadKeyboards(res, parser);
        } finally {
            // The finally block closes the parser even if parsing throws; loadKeyboards also
            // catches its own errors.
            parser.close();
        }
        mLanguageTitle = res.getString(title);
        mLayout = layout;

        mSkbMode = skbMode;
        mCapitalAware = capital;

        // Meta states start released, and an index of -1 marks that no tap has happened yet.
        mMetaAltState = HKB_NORMAL;
        mMetaShiftState = HKB_NORMAL;
        mMultitapState = MULTITAP_OFF;
        mMultiTapKeyCode = 0;
        mMultiTapIndex = -1;
    }
    
    public int getLayout() {
        return mLayout;
    }
    
    public int getHkbInputMode() {
		// Returns -1 if the mode is null (the call then throws a NullPointerException) or if
		// getInputMode throws.
		try
		{
			return this.mSkbMode.getInputMode();
		}
		catch (Exception e)
		{
			Glog.e("HkbKeyboards.getHkbInputMode failed:" + e);
		}
		
		return -1;
    }

    public final SkbContainer.SkbMode getSkbMode() {
    	return mSkbMode;
    }
    
    public boolean isCapitalAware() {
    	return mCapitalAware;
    }

    public String getLanguageTitle() {
        return mLanguageTitle;
    }


    /**
	 * Get the HKeyboard for the Modifier states
     */
    private HKeyboard getKeyboard(KeyEvent event, boolean shifted, boolean alted)
    {
    	
    	try
    	{
    		// Alt with shift selects HKB_ALT_SHIFT (3), alt alone HKB_ALT (2), shift alone
    		// HKB_SHIFT (1). HashMap.get returns null when no table was loaded for that mode.
    		if (alted && shifted)
    			return mHKeyboards.get(HKB_ALT_SHIFT);
    		else if (alted)
    			return mHKeyboards.get(HKB_ALT);
    		else if (shifted)
    			return mHKeyboards.get(HKB_SHIFT);
    		else
    			return mHKeyboards.get(HKB_NORMAL);
    	}
    	catch (Exception e)
    	{
    		Glog.e("HkbKeyboards.getKeyboard failed:" + e);
    	}
    	
    	return null;
    }
    
    public CharSequence getSymbols()
    {
    	return mSymbols;
    }


    /**
     * @param event KeyEvent
     * @return Unicode char of the KeyEvent, with meta states cleared
     */
    private int getKeyUnicodeChar(KeyEvent event)
    {
        // getMetaState(0L) is 0, so this returns the key's unmodified base character. That base
        // character is the lookup key whatever the modifiers are; shift and alt only choose the
        // table.
        return event.getUnicodeChar(MetaKeyKeyListener.getMetaState(0L));
    }


    /**
     * get the key char for KeyCode for the current metaKeyState
     * 
     * @param event the keyevent
     * @return the CapitalChar or SmallChar of the KeyCode
     */
    private int getKeyChar(KeyEvent event)
    {
        // Takes the first character of the key's string. Worked example: with caps lock on and no
        // shift, 'a' becomes 'A'; with shift held, the shifted table's character is lowered
        // instead. A return of 0 means no table entry, and onKeyDown treats that as "no
        // character".
        int value;
        boolean shifted = isMetaShift(event);
        boolean alted = isMetaAlt(event);

        // API for the keycode
        int sign = getKeyUnicodeChar(event);
        CharSequence chars = getKeyCharSequence(event, sign, shifted, alted);

        if (chars != null && chars.length() > 0)
        {
            value = chars.charAt(0);

            // if caps-locked, flip the case
            if (!mDisableCapsLock && (event.getMetaState() & KeyEvent.META_CAPS_LOCK_ON) != 0)
            {
                if (shifted)
                    value = Character.toLowerCase(value);
                else
                    value = Character.toUpperCase(value);
            }

            return value;
        }

        return 0;
    }


    /**
     * multi-taps support
     * 
     * @param event KeyEvent
     * @return true if the key carries more than one char
     */
    private final boolean isMultiTapKey(KeyEvent event)
    {
        // A key counts as multi-tap when its entry holds more than one character, for example
        // "abc".
        CharSequence chars;
        chars = getKeyCharSequence(event, getKeyUnicodeChar(event),
                isMetaShift(event), isMetaAlt(event));

        if (chars != null && chars.length() > 1)
            return true;

        return false;
    }


    /**
     * The index wraps modulo the string length: for "abc", index 4 gives 'b'. A single-character
     * entry always yields that character.
     */
    private int getMultiTapKeyChar(KeyEvent event, int index)
    {
        CharSequence chars;
        chars = getKeyCharSequence(event, getKeyUnicodeChar(event),
                isMetaShift(event), isMetaAlt(event));

        if (chars != null)
        {
            int count = chars.length();
            if (count > 1)
                return (int) chars.charAt(index % count);
            else
                return (int) chars.charAt(0);
        }

        return 0;
    }


    private CharSequence getKeyCharSequence(KeyEvent event, int sign, boolean shifted, boolean alted)
    {
        // A sign of 0 means the key has no base character, so there is nothing to look up.
        if (sign != 0)
        {
            try
            {
                // keys are looked up by their lower-case char
                char lsign = Character.toLowerCase((char) sign);
                // The char is widened to int when passed on, so it matches the Integer keys stored
                // by createKeyFromXml.
                HKeyboard kbd = getKeyboard(event, shifted, alted);
                if (kbd != null)
                {
                    return kbd.getKeyCharSequence(lsign);
                }
            }
            catch (Exception e)
            {
                Glog.e("HkbKeyboards.getKeyCharSequence failed:" + e);
            }
        }

        return null;
    }


    /**
     * 
     * @param res Resources
     * @param parser res.getXml(id)
     */
    private void loadKeyboards(Resources res, XmlResourceParser parser)
    {
        // A fresh map is built on each call. The walk looks only at start tags, so an HKey
        // attaches to the most recently opened HKeyboard regardless of nesting. Any exception ends
        // the walk but keeps the tables built so far.
        mHKeyboards = new HashMap<>();
        try
        {
            // parse entire 'HkbKeyboards'
            HKeyboard curHKeyboard = null;

            int event = 0;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT)
            {
                if (event != XmlPullParser.START_TAG)
                    continue;

                String tagName = parser.getName();

                if (TAG_KEYBOARDS.equals(tagName))
                {
                	 // Root attributes: mAutoCapAware and mPredictAware default to true, and
                	 // mDisableCapsLock defaults to false.
                	 TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
                             R.styleable.hkb);

                     mAutoCapAware = a.getBoolean(2, true);
                     mPredictAware = a.getBoolean(6, true);
                     mDisableCapsLock = a.getBoolean(1, false);
                     mLanguageTitle = a.getString(3);

                     a.recycle();
                }
                else if (TAG_KEYBOARD.equals(tagName))
                {
                    curHKeyboard = createKeyboardFromXml(res, parser);
                }
                else if (TAG_INCLUDE.equals(tagName))
                {
                    // The include is parsed immediately with its own parser, so its keyboards join
                    // the same map. curHKeyboard is not updated here, so later HKey tags in this
                    // file still attach to the keyboard opened before the include.
                    parseIncludeInternal(res, parser);
                }
                else if (TAG_HKEY.equals(tagName))
                {
                    curHKeyboard.createKeyFromXml(res, parser);
                }
                else if (TAG_HKB_SYMBOLS.equals(tagName))
                {
                    mSymbols = loadSymbolsFromXml(res, parser);
                }
            }
        }
        catch (Exception e)
        {
            Glog.e("HkbKeyboards.Parse error:" + e);
            e.printStackTrace();
        }
    }


    private HKeyboard createKeyboardFromXml(Resources res, XmlResourceParser parser)
    {
        HKeyboard curHKeyboard = new HKeyboard(res, parser);

        // The table is stored under its declared mode, so a duplicate mode replaces the earlier
        // table.
        mHKeyboards.put(curHKeyboard.mHkbMode, curHKeyboard);

        return curHKeyboard;
    }

    
    private CharSequence loadSymbolsFromXml(Resources res, XmlResourceParser parser)
    {
    	TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.hkb);
 
    	// Uses the same attribute index that HKey labels are read from.
    	CharSequence symbols = a.getText(0);
    	a.recycle();
    	return symbols;
    }

    
    private void parseIncludeInternal(Resources res, XmlResourceParser parser) {
        TypedArray array = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.hkb);
        int resId = 0;
        try {
            // 0 is the default when the attribute is absent; finally recycles the array even if
            // reading throws.
            resId = array.getResourceId(9, 0);
        } finally {
            array.recycle();
        }

        // If the resource cannot be opened, the exception reaches the catch in loadKeyboards and
        // ends the top-level walk.
        XmlResourceParser xmlResourceParser = res.getXml(resId);
        try {
            parseMerge(res, xmlResourceParser);
        } finally {
                xmlResourceParser.close();
        }
    }
    

    /**
     * Same flat walk as loadKeyboards, but it recognises only HkbMerge, HKeyboard and HKey, so
     * nested includes and symbols in merged files are ignored. curHKeyboard starts as null for
     * each file.
     */
    private void parseMerge(Resources res, XmlResourceParser parser)
    {
    	try 
        {
            HKeyboard curHKeyboard = null;

            int event = 0;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT)
            {
                if (event != XmlPullParser.START_TAG)
                    continue;

                String tagName = parser.getName();

                if (TAG_MERGE.equals(tagName))
                {
                	TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
                            R.styleable.hkb);
                	mHKBLayout = a.getString(4);
                	mHKBType = a.getString(7);
                	a.recycle();                	
                }
                else if (TAG_KEYBOARD.equals(tagName))
                {
                    curHKeyboard = createKeyboardFromXml(res, parser);
                }
                else if (TAG_HKEY.equals(tagName))
                {
                    curHKeyboard.createKeyFromXml(res, parser);
                }
            }
        } 
    	catch (Exception e) 
        {
            Glog.e("HkbKeyboards.Parse error:" + e);
            e.printStackTrace();            
        }
    }


    public void setKeyPredictState(int predict, boolean multiTapOn)
    {
    	// isPredictOn treats a value of 1 as prediction on.
    	mPredict = predict;
    }

   
    /**
     * Resets per-session state. The auto-cap state is read after mComposer is assigned so that
     * getAutoCapState can query it.
     */
    public void startInput(HIME ims, ImsComposer imsc)
    {
        mService = ims;
        mComposer = imsc;

        mCtrlPressed = false;
        mAltPressed = false;
        mShiftPressed = false;
        mMetaAutoCapState = getAutoCapState();
        mMetaAltState = HKB_NORMAL;
        mMetaShiftState = HKB_NORMAL;
        mMultitapState = MULTITAP_OFF;
        mMultiTapKeyCode = 0;
        mMultiTapIndex = -1;
    }
    

    public void finishInput()
    {
        // Reset runs before mComposer is cleared so that onMultiTapReset still reaches the
        // composer.
        resetMultiTap();

        mService = null;
        mComposer = null;
    }
    
    
    public void updateMetaState() {
        // Skipped during a multi-tap session, so a one-shot modifier survives while the user
        // cycles characters.
        if (mMultitapState == MULTITAP_OFF)
        {
            // one-shot meta states are released after a key,
            // locked ones are kept
            if (mMetaShiftState == HKB_SHIFT)
            {
                mMetaShiftState = HKB_NORMAL;
            }

            if (mMetaAltState == HKB_ALT)
            {
                mMetaAltState = HKB_NORMAL;
            }

            clearMetaKeyStates();
        }
    }

    
    public boolean isPredictOn() {
    	return mPredictAware && mPredict == 1;
    }


    public boolean isShiftPressed() {
        return mShiftPressed;
    }


    public boolean isAltPressed() {
        return mAltPressed;
    }


    public boolean isCtrlPressed() {
        return mCtrlPressed;
    }


    /**
     * @param event KeyEvent
     * @return true if shift-meta is on
     */
    public boolean isShift(KeyEvent event)
    {
        // True if either a sticky shift (one-shot or locked) or the event's own shift flag is set.
        return (mMetaShiftState != HKB_NORMAL || isMetaShift(event));
    }


    /**
     * @param event KeyEvent
     * @return true if alt-meta is on
     */
    public boolean isAlt(KeyEvent event)
    {
        if (mMetaAltState != HKB_NORMAL)
            return true;

        return isMetaAlt(event);
    }


    /**
     * @param event KeyEvent
     * @return true if Ctrl-meta is on
     */
    public boolean isCtrl(KeyEvent event)
    {
        return isMetaCtrl(event);
    }


    /**
     * @param event KeyEvent
     * @return true if left Ctrl-meta is on
     */
    public boolean isCtrlLeft(KeyEvent event)
    {
        return isMetaCtrlLeft(event);
    }


    /**
     * @param event KeyEvent
     * @return true if NumLock is on
     */
    public boolean isNumLock(KeyEvent event)
    {
        return isMetaNumLock(event);
    }


    /**
     * isMetaShift
     * 
     * @param event KeyEvent
     * @return true if metaSHIFT is on
     */
    public boolean isMetaShift(KeyEvent event)
    {
        return (event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0;
    }


    /**
     * isMetaAlt
     * 
     * @param event KeyEvent
     * @return true if metaALT is on
     */
    public boolean isMetaAlt(KeyEvent event)
    {
        return (event.getMetaState() & KeyEvent.META_ALT_ON) != 0;
    }


    /**
     * isMetaCtrlLeft
     *
     * @param event KeyEvent
     * @return true if metaCtrlLeft is on
     */
    public boolean isMetaCtrlLeft(KeyEvent event)
    {
       return (event.getMetaState() & KeyEvent.META_CTRL_LEFT_ON) != 0;
    }

    
    /**
     * isMetaCtrl
     *
     * @param event KeyEvent
     * @return true if metaCtrl is on
     */
    public boolean isMetaCtrl(KeyEvent event)
    {
       return (event.getMetaState() & KeyEvent.META_CTRL_ON) != 0;
    }


    /**
     * isMetaNumLock
     * 
     * @param event KeyEvent
     * @return true if metaNUM_LOCK is on
     */
    public boolean isMetaNumLock(KeyEvent event)
    {
        return (event.getMetaState() & KeyEvent.META_NUM_LOCK_ON) != 0;
    }


    private int getAutoCapState()
    {
        // Returns 0 when auto-cap is disabled by the XML or no composer is attached.
        if (mAutoCapAware && mComposer != null)
        {
            return mComposer.getAutoCapState();
        }

        return 0;
    }


    private int getMetaShift(KeyEvent event)
    {
        // Priority is sticky state, then the event's shift, then auto-cap. Example: no sticky
        // shift, no shift key, auto-cap 1 gives 1.
        if (mMetaShiftState == HKB_NORMAL)
        {
            if (isMetaShift(event))
                return HKB_SHIFT;

            return mMetaAutoCapState;
        }

        return mMetaShiftState;
    }


    private int getMetaAlt(KeyEvent event)
    {
        // Returns the sticky alt state if set; otherwise a nonzero value if the event carries alt,
        // else HKB_NORMAL.
        if (mMetaAltState == HKB_NORMAL)
        {
            if (isMetaAlt(event))
                return HKB_SHIFT;

            return HKB_NORMAL;
        }

        return mMetaAltState;
    }


    public void resetMetaState()
    {
        // Releases both sticky modifiers, including locked ones.
        mMetaAltState = HKB_NORMAL;
        mMetaShiftState = HKB_NORMAL;

        clearMetaKeyStates();
    }


    /**
     * Returns true when the key was consumed and false when the event should pass on.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // for uiservice not started, service not-null while keyboard null
        if (mComposer == null) {
        	mComposer = HIME.getComposer();
        }
        
        // make MetaKey consistently
        if (setMetaKeys(keyCode, event))
        {
            return false;
        }
      
        int repeatCount = event.getRepeatCount();
        
        // Worked example for "abc": press and hold adds 'a' (ON, index 0). The first auto-repeat
        // locks the session and replaces it with 'b'. Each fresh press within 700 ms then replaces
        // with 'c', then 'a' again (index 3 mod 3). A short tap is reset by onKeyUp, so the next
        // press adds a new 'a'.
        if (isMultiTapKey(event))
        {
            int unicode = 0;
            int multitapIndex = 0;

            // get multi-tap index
            if (repeatCount == 0)
            {
                // When the same key is already locked, a fresh press advances to the next
                // character instead of starting over.
                if (inMultiTap(keyCode) == MULTITAP_LOCK)
                {
                    // starts second-tap
                    multitapIndex = setMultiTap(keyCode, repeatCount);
                    unicode = getMultiTapKeyChar(event, multitapIndex);
                    if (unicode != 0)
                    {
                        mComposer.onMultiTapKey(unicode, null, 
                        			MTF_REPLACE_CHAR, getMetaShift(event),
                                    getMetaAlt(event));
                    }
                }
                else
                {
                    // starts first-tap
                    resetMultiTap();
                    // The reset above ends any session on another key before this one starts at
                    // index 0.
                    multitapIndex = setMultiTap(keyCode, repeatCount);
                    unicode = getKeyChar(event);

                    if (unicode != 0)
                    {
                    	mComposer.onMultiTapKey(unicode, null,
                    			MTF_ADD_CHAR, getMetaShift(event),
                                getMetaAlt(event));
                    }
                }
            }
            else if (repeatCount == 1)
            {
                // per multi-tap char in given repeat-time
                multitapIndex = setMultiTap(keyCode, repeatCount);
                unicode = getMultiTapKeyChar(event, multitapIndex);
                if (unicode != 0)
                {
                	mComposer.onMultiTapKey(unicode, null,
                			MTF_REPLACE_CHAR, getMetaShift(event),
                            getMetaAlt(event));
                }
            }
            else
            {
                // disable repeat-rate for long-pressed MultiTap
                setMultiTap(keyCode, repeatCount);
            }

            return true;
        }
        else
        {
            // handle non-multitap key
            resetMultiTap();

        	// Ctrl combinations pass through, but only after any multi-tap session has been ended.
        	if (isMetaCtrl(event))
        		return false;
        	
        	int shift = isMetaShift(event) ? 1 : 0;
        	int alted = isMetaAlt(event) ? 1 : 0;
			int unicode = getKeyChar(event);
			if (unicode != 0)
			{
				// A table entry of code 1 stands for the ".com" text key.
				if (unicode == 1) // .com key
				{
					mComposer.onText(".com");
				}
				else
					mComposer.onHardKey(unicode, null, shift, alted);
				
				return true;
			}

           // An alt combination with no table character passes through unconsumed.
           if (isMetaAlt(event))
               return false;

            // numeric keypad with NumLock on
            if (isNumLock(event) && keyCode >= KeyEvent.KEYCODE_NUMPAD_0
                    && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
            {
                return mComposer.onHardKey(keyCode - KeyEvent.KEYCODE_NUMPAD_0,
                				ImsComposer.NUMPAD_HANGUL_TABLE, shift, alted);
            }

            // function keys F1-F12 map to fe00-fe0b
            if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12)
            {
                // F1 to F12 are consecutive key codes, so F3, for example, gives 0xfe02.
                return mComposer.onHardKey(keyCode + 0xfe00 - KeyEvent.KEYCODE_F1,
				    null, shift, alted);
            }
        }

        return false;
    }


    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // If no repeat has locked the session, releasing the key ends it, so a short tap keeps
        // only the first character. A locked session survives until the timeout or another key.
        if (event.getRepeatCount() == 0)
        {
            // break multi-taps for a single tap key
            if (inMultiTap(keyCode) == MULTITAP_ON)
            {
                resetMultiTap();
            }
        }
        
        return false;
    }


    private boolean setMetaKeys(int keyCode, KeyEvent event)
    {
        boolean isMetaKey = false;

        // On repeats the previous press flags are kept, and a repeat is never reported as a meta
        // key.
        if (event.getRepeatCount() == 0)
        {
        	mShiftPressed =  keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
                    || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT;
        	mAltPressed = keyCode == KeyEvent.KEYCODE_ALT_LEFT
                    || keyCode == KeyEvent.KEYCODE_ALT_RIGHT;
            mCtrlPressed = keyCode == KeyEvent.KEYCODE_CTRL_LEFT
            			 || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT;

            isMetaKey = mShiftPressed || mAltPressed || mCtrlPressed;
        }

        // A shift press cancels auto-cap. Otherwise auto-cap is refreshed from the composer, but
        // only outside a multi-tap session, so the case does not change mid-cycle.
        if (mShiftPressed)
        {
            mMetaAutoCapState = 0;
        }
        else if (mMultitapState == MULTITAP_OFF)
        {
            mMetaAutoCapState = getAutoCapState();
        }

        return isMetaKey;
    }


    /**
     * Cycle the shift/alt meta states: off, on, locked
     */
    private void updateMetaKeys()
    {
        // Each press advances NORMAL → SHIFT (one-shot, released by updateMetaState) → ALT
        // (locked) → NORMAL. Clearing the press flags afterwards keeps the next call from cycling
        // again.
        if (mShiftPressed || mAltPressed || mCtrlPressed)
        {
            // only handle special keycodes
            if (mShiftPressed)
            {
                if (mMetaShiftState == HKB_NORMAL)
                    mMetaShiftState = HKB_SHIFT;
                else if (mMetaShiftState == HKB_SHIFT)
                    mMetaShiftState = HKB_ALT;
                else if (mMetaShiftState == HKB_ALT)
                    mMetaShiftState = HKB_NORMAL;

            }
            else if (mAltPressed)
            {
                if (mMetaAltState == HKB_NORMAL)
                    mMetaAltState = HKB_SHIFT;
                else if (mMetaAltState == HKB_SHIFT)
                    mMetaAltState = HKB_ALT;
                else if (mMetaAltState == HKB_ALT)
                    mMetaAltState = HKB_NORMAL;
            }
            
            mCtrlPressed = mAltPressed = mShiftPressed = false;
        }

        clearMetaKeyStates();
    }


    private int inMultiTap(int keyCode)
    {
        // check if this is in MultiTap
        if (mMultiTapKeyCode == keyCode)
            return mMultitapState;

        return MULTITAP_OFF;
    }


    /**
     * setMultiTap
     * 
     * @param keyCode KeyCode
     * @param repeatCount Repeats on the key
     * @return multiTap index along onKeyDown
     */
    private int setMultiTap(int keyCode, int repeatCount)
    {
        // check if this is in MultiTap
        if (mMultitapState == MULTITAP_OFF)
        {
            // start per-tap mode
            mMultitapState = MULTITAP_ON;
            mMultiTapIndex = 0;
        }
        else if (mMultitapState == MULTITAP_ON)
        {
            // second tap, lock multi-tap
            mMultitapState = MULTITAP_LOCK;
            // The second step of a session locks it and jumps straight to index 1.
            mMultiTapIndex = 1;
        }
        else
        {
            // In a locked session only fresh presses advance; auto-repeats keep the index.
            if (repeatCount == 0)
            {
                // further tap, increase to next char
                mMultiTapIndex++;
            }
        }

        // setting last pressed KeyCode
        mMultiTapKeyCode = keyCode;

        // The timer is cancelled on every call and re-armed only in LOCK, so each tap in a locked
        // session extends the 700 ms window.
        mTimeOutHandler.removeMessages(MSG_MULTITAP_TIME_OUT);
        if (mMultitapState == MULTITAP_LOCK)
        {
            Message msg = mTimeOutHandler.obtainMessage(MSG_MULTITAP_TIME_OUT);
            mTimeOutHandler.sendMessageDelayed(msg, MST_MULTITAP_DELAY);
        }

        return mMultiTapIndex;
    }


    private void resetMultiTap()
    {
        // set to multi-tap switch off
        mTimeOutHandler.removeMessages(MSG_MULTITAP_TIME_OUT);
        // The composer is notified only when a session was active; otherwise the call just cancels
        // the timer.
        if (mMultitapState != MULTITAP_OFF)
        {
            mMultiTapKeyCode = 0;
            mMultiTapIndex = -1;
            mMultitapState = MULTITAP_OFF;

            if (mComposer != null)
            {
            	mComposer.onMultiTapReset(-1);
            }
        }
    }

    
	private void clearMetaKeyStates()
	{
	}


    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * object, and the timeout reset runs on that thread.
     */
    private Handler mTimeOutHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_MULTITAP_TIME_OUT:
                    // multi-tap timed out
                    resetMultiTap();
                    break;
            }
        }
    };

    
    /**
     * One table for a single modifier mode, mapping a lower-case character code to the string of
     * characters the key produces.
     */
    private static class HKeyboard
    {
        // current Hkb state
        private int mHkbMode;

        // keys, keyed by char code
        private Map<Integer, CharSequence> mKeys;

        private HKeyboard(Resources res, XmlResourceParser parser)
        {
        	TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.hkb);

            // The mode attribute defaults to HKB_NORMAL.
            mHkbMode = a.getInt(5, HKB_NORMAL);
            mKeys = new HashMap<Integer, CharSequence>();
            
            a.recycle();
        }
        

        private void createKeyFromXml(Resources res, XmlResourceParser parser)
        {
        	TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.hkb);

            int keyCode = a.getInt(8, 0);
            CharSequence label = a.getText(0);

            // Entries without a code or a label are skipped. The code must equal the lower-case
            // base character's value, since lookups use that value.
            if (keyCode != 0 && label != null)
                mKeys.put(keyCode, label);
            a.recycle();
        }


        private CharSequence getKeyCharSequence(int keyCode)
        {
            // Returns null when the key has no entry in this table.
            return mKeys.get(keyCode);
        }
    }
}
