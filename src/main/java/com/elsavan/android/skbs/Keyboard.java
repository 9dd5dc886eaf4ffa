/*
 * Makes every key of these keyboards the Key subclass below. While the platform parses a layout it
 * calls createKeyFromXml for each key element, and this class overrides that call. The
 * constructors only pass their arguments to the platform keyboard.
 */
package com.elsavan.android.skbs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

/**
 * The platform keyboard model (keyboard XML with the public android:keyWidth, android:codes, ...
 * attributes), with a key that always carries a code.
 */
public class Keyboard extends android.inputmethodservice.Keyboard {

    public Keyboard(Context context, int xmlLayoutResId, int modeId) {
        super(context, xmlLayoutResId, modeId);
    }

    /** A mini keyboard of the given characters, as for a key's popupCharacters. */
    public Keyboard(Context context, int layoutTemplateResId, CharSequence characters, int columns,
            int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }

    /** Left edge of the keyboard in its window: keyboards are laid out from x 0. */
    public static int getStartX() {
        return 0;
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        // This factory is why getKeys() holds Keyboard.Key objects, so callers such as the test
        // host can cast them.
        return new Key(res, parent, x, y, parser);
    }

    /**
     * A key whose codes are never missing: without android:codes and a label they are the first
     * char of its output text, else 0.
     */
    public static class Key extends android.inputmethodservice.Keyboard.Key {

        public Key(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
            // This runs after the platform has read the key's attributes. For example, a key with
            // android:text="ab" and no codes gets codes {97}, the char 'a', and a key with neither
            // gets {0}, so codes[0] can always be read.
            if (codes == null || codes.length == 0) {
                codes = new int[] { text != null && text.length() > 0 ? text.charAt(0) : 0 };
            }
        }
    }
}
