/*
 * Decides which keys a soft numeric pad offers for an Android input type and what letter label
 * each digit key carries. The input type is split with the InputType masks into class, variation
 * and flags. getNumberPadSymbols picks the allowed punctuation from that split, isKeyEnable
 * filters keys against it, and getSticker labels keys for phone or numeric-password fields.
 */
package com.elsavan.android.composer;

import android.text.InputType;

import com.elsavan.android.hime.HIME;
import com.elsavan.android.skbs.Keyboard;

public class ImsSoftKeyboardNum {
	public static final String plusPopupCharacter      = "+";
	public static final String nullKeyCodes            = "";
	public static final String decimalKeyCodes         = ".";
	public static final String signedKeyCodes          = "-+,.";
	
	public static final String phoneKeyCodesAdd = "+*#";
	public static final String phoneKeyCodes     = "-();,./N ";
	
	public static final String timeKeyCodes     = ":apm";
	public static final String dateKeyCodes     = "/-.";
	public static final String datetimeKeyCodes = "/-:apm ";
	

		
	/**
	 * True only when no hardware keyboard is reported and the whole value, not a masked class,
	 * equals 10 or 12.
	 */
	public static boolean isNumKeyboard(int numberPadSymbolType) {
		if (!isHardKeyboard()) {
			if (numberPadSymbolType == 10
			  ||numberPadSymbolType == 12) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isHardKeyboard() {
		// With no composer available, the keyboard is treated as soft.
		ImsComposer composer = HIME.getComposer();
		if (composer == null) return false;
		return composer.isHardKeyboard();
	}
	
	/**
	 * Only the phone class, or the number class with the password variation, gets digit labels;
	 * every other class returns false.
	 */
	public static boolean isNumKeyNeedSticker(int numberPadSymbolType) {
		boolean bRet = false;
		
		int inputType = numberPadSymbolType & InputType.TYPE_MASK_CLASS;
		
		switch (inputType) {
		case InputType.TYPE_CLASS_NUMBER: 
			{
				int variation = numberPadSymbolType & InputType.TYPE_MASK_VARIATION;
				if (variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
					bRet = true;
				}
			}
			break;
		case InputType.TYPE_CLASS_PHONE:
			bRet = true;
			break;
		}
		
		return bRet;
	}
	
	public static boolean isNumKeySigned(int numberPadSymbolType) {
		boolean bRet = false;
		int type = numberPadSymbolType & InputType.TYPE_MASK_CLASS;
		if (type == InputType.TYPE_CLASS_NUMBER) {
			type = numberPadSymbolType & InputType.TYPE_MASK_FLAGS;
			if ((type & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0) {
				bRet = true;
			}
		}
		return bRet;
	}
	
	/**
	 * Returns "" for plain numbers and number passwords, and null for classes other than number,
	 * phone and datetime. Signed wins over decimal when both flags are set, so a signed decimal
	 * field gets "-+,.", which already holds the dot.
	 */
	public static String getNumberPadSymbols(boolean includeExtras, int numberPadSymbolType) {
		String panDat = nullKeyCodes;
		
		int inputType = numberPadSymbolType & InputType.TYPE_MASK_CLASS;
		int type      = numberPadSymbolType & InputType.TYPE_MASK_VARIATION;
		
		switch (inputType) {
		case InputType.TYPE_CLASS_NUMBER: 
			{
				if (type != InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
					type = numberPadSymbolType & InputType.TYPE_MASK_FLAGS;
					if ((type & InputType.TYPE_NUMBER_FLAG_SIGNED)!= 0) {
						panDat = signedKeyCodes;
					}
					else
					if ((type & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
						panDat = decimalKeyCodes;
					}
				}
			}
			break;
		case InputType.TYPE_CLASS_PHONE:
			panDat = phoneKeyCodes;
			// With the extras appended, the pad becomes "-();,./N +*#".
			if (includeExtras) {
				panDat +=  phoneKeyCodesAdd;
			}
			break;
		case InputType.TYPE_CLASS_DATETIME:
			switch (type) {
			case InputType.TYPE_DATETIME_VARIATION_DATE:
				panDat = dateKeyCodes;
				break;
			case InputType.TYPE_DATETIME_VARIATION_TIME:
				panDat = timeKeyCodes;
				break;
			default:
				panDat = datetimeKeyCodes;
				break;
			}
			break;
		default:
			panDat = null;
			break;
		}
		return panDat;
	}
	
	/**
	 * Digits are always allowed. A null pad means the class imposes no limit, while an empty pad
	 * allows digits only. For example, a number password field yields "" so '.' is refused, and a
	 * text field yields null so '.' passes.
	 */
	public static boolean isKeyEnable(int key, int numberPadSymbolType) {
		if (key >= '0' && key <= '9') {
			return true;
		}
		
		String pad = getNumberPadSymbols(true, numberPadSymbolType);
		if (pad != null) {
			if (pad.indexOf(key) < 0)
				return false;
		}
		return true;
	}
	
	public static String getSticker(int numberPadSymbolType, int eKeyId, Keyboard.Key key) {
		String sticker = null;
		// The sticker test reads eKeyId as the input type; a null result means no label.
		if (isNumKeyNeedSticker(eKeyId) == false)
			return sticker;
		
		switch (key.codes[0]) {
		case '1':
		case '#':
		case '*':
			sticker = "";
			break;
		case '0':
			sticker = "";
			// On a phone keypad the 0 key also gets "+" as its popup character, so this call
			// changes the passed key.
			if (isPhoneKeypad(eKeyId)) {
				key.popupCharacters = plusPopupCharacter;
				sticker = "+";
			}
			break;
		case '2':
			sticker = "ABC";
			break;
		case '3':
			sticker = "DEF";
			break;
		case '4':
			sticker = "GHI";
			break;
		case '5':
			sticker = "JKL";
			break;
		case '6':
			sticker = "MNO";
			break;
		case '7':
			sticker = "PQRS";
			break;
		case '8':
			sticker = "TUV";
			break;
		case '9':
			sticker = "WXYZ";
			break;
		}
		return sticker;
	}
	
	public static boolean isPhoneKeypad(int numberPadSymbolType) {
		return (numberPadSymbolType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE;
	}
}
