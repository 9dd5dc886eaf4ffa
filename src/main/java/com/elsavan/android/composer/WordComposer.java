/*
 * Holds the typed word in a StringBuilder that grows by one char on add and shrinks by one on
 * deleteLast. reset empties it.
 */
package com.elsavan.android.composer;

/**
 * The word being typed, one char per added code. ImsInputHangul rebuilds it from the confirmed and
 * composing text on every key.
 */
public class WordComposer {

    private final StringBuilder mTypedWord = new StringBuilder();

    public void reset() {
        mTypedWord.setLength(0);
    }

    public void add(int primaryCode, int[] codes) {
        // Only primaryCode is kept, cast to a single char; the codes array is not used.
        mTypedWord.append((char) primaryCode);
    }

    public void deleteLast() {
        // Deleting from an empty word does nothing.
        if (mTypedWord.length() > 0) {
            mTypedWord.setLength(mTypedWord.length() - 1);
        }
    }

    public int size() {
        return mTypedWord.length();
    }

    /** The word, or null while it is empty. */
    public CharSequence getTypedWord() {
        return mTypedWord.length() == 0 ? null : mTypedWord.toString();
    }
}
