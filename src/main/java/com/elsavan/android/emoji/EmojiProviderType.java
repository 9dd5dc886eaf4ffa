/*
 * Names the only kind of emoji source the code uses.
 */
package com.elsavan.android.emoji;

/**
 * Where an emoji's glyph comes from. The emoji here are all standard Unicode ones.
 */
public enum EmojiProviderType {
    UNICODE
}
