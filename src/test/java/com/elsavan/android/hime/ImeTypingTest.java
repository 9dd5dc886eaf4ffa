/*
 * Drives the keyboard service through ImeHost the way a host app would, and checks either the
 * field's text or the keyboard's input mode. Each test starts the service with an input type and
 * key/value preference pairs, so the Korean input method and layout are fixed before any key is
 * touched. Keys are named by their labels in type, key and longPress, and one label may hold
 * several letters. The @After method stops the host after every test, a failed one included.
 */
package com.elsavan.android.hime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IME as the host joins it: keys touched on the keyboard view, text read from the field. */
@RunWith(RobolectricTestRunner.class)
public class ImeTypingTest {

    /**
     * Every test that picks a Korean input method passes this key, followed by the method's value
     * such as "0" or "3".
     */
    private static final String METHOD = HIMPreference.KOREAN_INPUT_METHOD;

    @After
    public void stopIme() {
        ImeHost.stop();
    }

    @Test
    public void keyboardFollowsLayoutAndInputMethodPreferences() throws Exception {
        // Method "0" with no other setting is expected to give input mode 4 and a key whose label
        // is ㅂ.
        ImeHost qwerty = ImeHost.start(InputType.TYPE_CLASS_TEXT, METHOD, "0");
        assertEquals(4, qwerty.keyboard.getSkbInputMode());
        qwerty.key("ㅂ");

        // Method "3" together with Han layout "0" gives mode 16, where one key carries both ㄱ and
        // ㅋ.
        ImeHost pad = ImeHost.start(InputType.TYPE_CLASS_TEXT, METHOD, "3", HIMPreference.KEYBOARD_LAYOUT_HAN, "0",
                HIMPreference.DEF_PREDICTION, true);
        assertEquals(16, pad.keyboard.getSkbInputMode());
        pad.key("ㄱㅋ");
        // the settings the service reads at its start are written back as they were
        assertTrue(PreferenceManager.getDefaultSharedPreferences(pad.activity).getBoolean(HIMPreference.DEF_PREDICTION, false));
    }

    @Test
    public void korean2SetComposesJamoByJamoAndCommitsOnSpace() throws Exception {
        ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT, METHOD, "0");
        // Trace: ㅇ ㅏ ㄴ compose 안, and the second ㄴ starts a new syllable that ㅕ joins. The final ㅇ
        // is then still composing as the last consonant of 녕.
        host.type("ㅇ", "ㅏ", "ㄴ", "ㄴ", "ㅕ", "ㅇ");
        assertEquals("안녕", host.text());
        // del takes back only the composing final ㅇ and leaves 녀 open, so the next ㅇ rebuilds 녕
        // and space commits it followed by a space.
        host.type("del");
        assertEquals("안녀", host.text());
        host.type("ㅇ", "space");
        assertEquals("안녕 ", host.text());
    }

    @Test
    public void englishShiftCapsLockAndSentenceCapitals() throws Exception {
        // CAP_SENTENCES makes the h at the start of the field uppercase. After the space, a single
        // shift capitalises only t, so o stays lowercase.
        ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, METHOD, "0");
        host.type("lang");
        assertEquals(0, host.keyboard.getSkbInputMode());
        host.type("h", "i", "space", "shift", "t", "o");
        assertEquals("Hi To", host.text());
        // Two shift taps in a row lock capitals, so both a and b come out uppercase.
        host.type("shift", "shift", "a", "b");
        assertEquals("Hi ToAB", host.text());
    }

    @Test
    public void numbersAndSymbolsKeyboardsAndNumberFields() throws Exception {
        ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT, METHOD, "0");
        // mode gives mode 8 and #+= gives 9, where 1/2 and 2/2 switch symbol pages; 123 returns to
        // 8 and mode returns to 4. Only 1, ♥ and € reach the field.
        host.type("mode");
        assertEquals(8, host.keyboard.getSkbInputMode());
        host.type("1", "#+=");
        assertEquals(9, host.keyboard.getSkbInputMode());
        host.type("1/2", "♥", "2/2", "€", "123");
        assertEquals(8, host.keyboard.getSkbInputMode());
        host.type("mode");
        assertEquals(4, host.keyboard.getSkbInputMode());
        assertEquals("1♥€", host.text());

        // A number field needs no preference and opens in mode 10.
        assertEquals(10, ImeHost.start(InputType.TYPE_CLASS_NUMBER).keyboard.getSkbInputMode());
    }

    @Test
    public void deleteWithNothingComposingDeletesTheCharacterBefore() throws Exception {
        ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT, METHOD, "0");
        // space commits 하, so the following del finds nothing composing and removes the committed
        // space.
        host.type("ㅎ", "ㅏ", "space", "del");
        assertEquals("하", host.text());
    }

    @Test
    public void holdingDeleteKeepsDeletingAndItsReleaseEndsTheHold() throws Exception {
        ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT, METHOD, "0");
        // "well done" is nine characters, so an assertion of at most six left means the held del
        // removed at least three.
        host.type("lang", "w", "e", "l", "l", "space", "d", "o", "n", "e").longPress("del");
        // one character a repeat (the host's key events move its clock, so the count is not fixed)
        assertTrue(host.text(), host.text().length() <= 6 && "well done".startsWith(host.text()));
        // the hold is over: a one-shot shift ends after one letter again
        host.type("shift", "x", "y");
        assertTrue(host.text(), host.text().endsWith("Xy"));
    }

    @Test
    public void englishPhonePadCyclesALettersKeyOnRepeatedTaps() throws Exception {
        ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT, METHOD, "3", HIMPreference.KEYBOARD_LAYOUT_HAN, "0");
        // Two taps on abc stay within one cycle and give b; def then commits b and starts at d.
        host.type("lang", "abc", "abc", "def");
        assertEquals("bd", host.text());
    }
}
