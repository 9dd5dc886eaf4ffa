/*
 * Uses Paint.hasGlyph on the default paint to check whether a string has a glyph. Null or empty
 * text never counts as renderable.
 */
package com.elsavan.android.emoji;

import android.graphics.Paint;

/**
 * Tells whether the device font can draw an emoji, so the strip lists only those it can show.
 */
public class EmojiRenderableChecker {
    private final Paint mPaint = new Paint();

    public boolean isRenderable(String text) {
        try {
            return text != null && text.length() > 0 && mPaint.hasGlyph(text);
        } catch (RuntimeException e) {
            // If the check itself throws, the text is treated as renderable.
            return true;
        }
    }
}
