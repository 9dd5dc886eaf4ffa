/*
 * Static helpers for classifying emoji code points and editor contexts; the range check compares
 * against the two public bounds, with no shared mutable state.
 */
package com.elsavan.android.emoji;

import android.view.inputmethod.EditorInfo;

public class EmojiUtil {
    /**
     * Both bounds are inclusive, so 1040384 and 1044128 count as carrier emoji while 1044129 does
     * not.
     */
    public static final int MIN_EMOJI_PUA_CODE_POINT = 1040384;
    public static final int MAX_EMOJI_PUA_CODE_POINT = 1044128;

    // True when the code point lies in the carrier emoji private use area range.
    public static boolean isCarrierEmoji(int codePoint) {
        return MIN_EMOJI_PUA_CODE_POINT <= codePoint && codePoint <= MAX_EMOJI_PUA_CODE_POINT;
    }

    private static final int UNICODE_EMOJI_SUPPORT_API_VERSION = 16;

    public static boolean isUnicodeEmojiAvailable(int version) {

        return false;

    }

    public static boolean isCarrierEmojiAllowed(EditorInfo editorInfo) {
        return false;
    }

    public static boolean isCarrierEmojiProviderType(EmojiProviderType type) {
        return false;
    }


    /**
     * Private constructor blocks instantiation, since every member is static.
     */
    private EmojiUtil(){

    }


}
