/*
 * Robolectric tests that drive HIME through ImeHost and check the field's text, the suggestion
 * strip or the keyboard mode. Each test starts its hosts with settings passed as key and value
 * pairs, where METHOD and LAYOUT are the keys of the Korean input method and Hangul layout
 * settings. Starting another host within a test destroys the previous one. stopIme destroys
 * whichever host is still running after each test.
 */
package com.elsavan.android.hime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavan.android.composer.WordViewAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The IME's other jobs, each from the service as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class ImeJobsTest {

    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private static final String METHOD = HIMPreference.KOREAN_INPUT_METHOD;
    private static final String LAYOUT = HIMPreference.KEYBOARD_LAYOUT_HAN;

    @After
    public void stopIme() {
        ImeHost.stop();
    }

    @Test
    public void koreanKeypadsComposeWithTheirMultiTapTimer() throws Exception {
        // Repeated presses of one key cycle its letters, so ㅅㅎ twice gives ㅎ, and with ㅣ, ㆍ and ㄴㄹ
        // this spells 한. After the space, ㄱㅋ twice gives ㅋ.
        ImeHost cheonjiin = ImeHost.start(TEXT, METHOD, "3");
        cheonjiin.type("ㅅㅎ", "ㅅㅎ", "ㅣ", "ㆍ", "ㄴㄹ", "space", "ㄱㅋ", "ㄱㅋ");
        assertEquals("한 ㅋ", cheonjiin.text());
        // One idle second lets the multi-tap timer expire. The next ㄱㅋ then starts a new letter
        // instead of cycling ㅋ, which gives ㅋㄱ.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        cheonjiin.type("ㄱㅋ");
        assertEquals("한 ㅋㄱ", cheonjiin.text());

        // The other method values reach the same syllable with their own key sequences. With
        // method "2" and LAYOUT "0", pressing ㄱ twice gives ㄲ.
        assertEquals("한", ImeHost.start(TEXT, METHOD, "4").type("ㅇ", "획", "ㅏㅓ", "ㄴ").text());
        assertEquals("한", ImeHost.start(TEXT, METHOD, "5").type("ㅅㅎ", "ㅅㅎ", "ㅏㅑ", "ㄴㄹ").text());
        assertEquals("까", ImeHost.start(TEXT, METHOD, "2", LAYOUT, "0").type("ㄱ", "ㄱ", "ㅏ").text());
    }

    @Test
    public void oldHangulTypesWithASubscription() throws Exception {
        ImeHost host = ImeHost.startSubscribed(TEXT, METHOD, "1");
        assertEquals(2, host.keyboard.getSkbInputMode());
        // Labels that contain a newline name keys showing two letters. Shift applies only to the
        // next key, so ㅇ\nㆁ types its second letter and ㅏ\nㆍ types its first.
        host.type("ㅅ", "shift", "ㅇ\nㆁ", "ㅏ\nㆍ");
        assertEquals("ㅅᅌᅡ", host.text());
    }

    @Test
    public void languageModeAndLongPressKeys() throws Exception {
        // With method "0" and WRITING_LANGUAGE 0, the keyboard starts in mode 1. Each lang press
        // steps 1 → 0 → 4 → 1, and code -215 sent to onKey jumps straight to 0.
        ImeHost host = ImeHost.startSubscribed(TEXT, METHOD, "0", HIMPreference.WRITING_LANGUAGE, 0);
        assertEquals(1, host.keyboard.getSkbInputMode());
        host.type("lang");
        assertEquals(0, host.keyboard.getSkbInputMode());
        host.type("lang");
        assertEquals(4, host.keyboard.getSkbInputMode());
        host.type("lang");
        assertEquals(1, host.keyboard.getSkbInputMode());
        host.ime.onKey(-215, new int[] { -215 }, 0, 0);
        assertEquals(0, host.keyboard.getSkbInputMode());

        // A long press on . opens its mini keyboard, and tapping ? there types it.
        host.longPress(".").tapPopupKey("?");
        assertEquals("?", host.text());

        // From mode 0, two lang presses lead back to mode 1 (0 → 4 → 1). There a long press on '
        // starts the settings activity.
        host.type("lang", "lang").longPress("'");
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HIMSettings.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void hanjaConversionLearnsThePick() throws Exception {
        ImeHost host = ImeHost.startSubscribed(TEXT, METHOD, "0");
        // A long press on space after 한자 puts the Hanja list on the strip. Picking index 2 writes
        // the reading followed by the Hanja in parentheses.
        host.type("ㅎ", "ㅏ", "ㄴ", "ㅈ", "ㅏ").longPress("space");
        assertEquals("漢字", host.strip().get(0).toString());
        host.ime.mAlphaWordListView.pickSuggestion(2);
        assertEquals("한자(韓子)", host.text());

        // The same reading now lists the earlier pick first, which shows that it was learned.
        host.type("space", "ㅎ", "ㅏ", "ㄴ", "ㅈ", "ㅏ").longPress("space");
        assertEquals("韓子", host.strip().get(0).toString());

        // the expand button lays the whole list over the keyboard, and takes it away
        View expand = host.ime.mInputView.findViewById(R.id.candidate_expand);
        // The recycler is private to the vertical strip, so it is reached through ImeHost.field.
        View list = (View) ImeHost.field(ImeHost.field(host.ime, "mSuggestStripVertical"), "mRecycler");
        ImeHost.tap(expand, 5, 5);
        assertTrue(list.isShown());
        ImeHost.tap(expand, 5, 5);
        assertFalse(list.isShown());
    }

    @Test
    public void chineseFromHangulSpellingWithTonesAndPinyin() throws Exception {
        ImeHost host = ImeHost.startSubscribed(TEXT, METHOD, "0", HIMPreference.WRITING_LANGUAGE, 0);
        host.type("ㅈ", "ㅜ", "ㅇ", "ㄱ", "ㅜ", "ㅓ");
        assertEquals("[中国, 中]", host.strip().toString());
        // The composing view shows the Hangul transcription followed by numbered pinyin tones.
        assertEquals("중궈(zhong1 guo2)", host.ime.getComposingView().getSuggestion().get(0).toString());
        // Space commits the first candidate, 中国, and the strip then offers a following character.
        host.type("space");
        assertEquals("中国", host.text());
        assertEquals("[人]", host.strip().toString());
        // After 마, the tone key narrows the candidates to 妈, and picking it appends it to the
        // text.
        host.type("ㅁ", "ㅏ", "ˉˊˇˋ");
        assertEquals("[妈]", host.strip().toString());
        host.ime.mAlphaWordListView.pickSuggestion(0);
        assertEquals("中国妈", host.text());

        ImeHost punctuation = ImeHost.startSubscribed(TEXT, METHOD, "0", HIMPreference.WRITING_LANGUAGE, 0, HIMPreference.AUTO_PUNC, true);
        // With AUTO_PUNC on, the spaces after 吃饭 commit it and then add a full-width full stop and
        // a space.
        punctuation.type("ㅊ", "ㅡ", "ㅍ", "ㅏ", "ㄴ", "space", "space", "space");
        assertEquals("吃饭。 ", punctuation.text());

        ImeHost pinyin = ImeHost.startSubscribed(TEXT, METHOD, "0", HIMPreference.WRITING_LANGUAGE, 0,
                HIMPreference.SELECT_DICT, "78EEEFBADFDE4143B1EA447EEAE08213");
        assertEquals(3, pinyin.keyboard.getSkbInputMode());
        pinyin.type("n", "i", "h", "a", "o");
        assertEquals("你好", pinyin.strip().get(0).toString());
    }

    @Test
    public void emojiTabsSkinTonesAndPick() throws Exception {
        ImeHost host = ImeHost.start(TEXT, METHOD, "0");
        // Both emoji buttons on the strip are tapped in turn, after which recycler1 of the list
        // starts with 👍.
        ImeHost.tap(host.ime.mInputView.findViewById(R.id.candidate_emoji1), 5, 5);
        ImeHost.tap(host.ime.mInputView.findViewById(R.id.candidate_emoji2), 5, 5);
        View list = (View) ImeHost.field(ImeHost.field(host.ime, "mSuggestStripVertical"), "mRecycler");
        RecyclerView emoji = list.findViewById(R.id.recycler1);
        assertEquals("👍", ((WordViewAdapter) emoji.getAdapter()).getSuggestion(0).toString());

        View skins = (View) ImeHost.field(host.ime.mAlphaWordListViewContainer, "mEmojiHumanSkinLayout");
        // emoji_skin2 sets a skin tone, and the next pick carries it: tapping the first emoji, 👍,
        // types 👍🏼.
        ImeHost.tap(skins.findViewById(R.id.emoji_skin2), 5, 5);
        View first = emoji.getChildAt(0);
        ImeHost.tap(emoji, first.getLeft() + 5, first.getTop() + 5);
        assertEquals("👍🏼", host.text());
        // Typing a letter closes the emoji list.
        host.type("ㅎ");
        assertFalse(list.isShown());
    }

    @Test
    public void hardwareKeyboardTypesKoreanAndEnglish() throws Exception {
        // input restarts on the same field before any input view was shown, as with a hardware keyboard
        ImeHost.newProcess();
        HIME hidden = Robolectric.buildService(HIME.class).create().get();
        EditorInfo field = new EditorInfo();
        field.packageName = hidden.getPackageName();
        field.fieldId = 1;
        InputMethodService.InputMethodImpl input = (InputMethodService.InputMethodImpl) hidden.onCreateInputMethodInterface();
        input.startInput(null, field);
        input.restartInput(null, field);
        hidden.onDestroy();

        ImeHost host = ImeHost.startSubscribed(TEXT, METHOD, "0");
        // On the Korean layout, G, K and shift+R compose the single syllable 핚.
        host.hardKey(KeyEvent.KEYCODE_G, 0).hardKey(KeyEvent.KEYCODE_K, 0).hardKey(KeyEvent.KEYCODE_R, KeyEvent.META_SHIFT_ON);
        assertEquals("핚", host.text());
        // After lang the same kind of keys type Latin letters, and the shift meta state gives a
        // capital.
        host.type("lang").hardKey(KeyEvent.KEYCODE_A, 0).hardKey(KeyEvent.KEYCODE_B, KeyEvent.META_SHIFT_ON);
        assertEquals("핚aB", host.text());

        // Another lang returns to Korean, where W and K compose 자 and EISU opens its Hanja list
        // with 子 first.
        host.type("lang").hardKey(KeyEvent.KEYCODE_W, 0).hardKey(KeyEvent.KEYCODE_K, 0).hardKey(KeyEvent.KEYCODE_EISU, 0);
        assertEquals("子", host.strip().get(0).toString());
        // a digit picks the numbered candidate while the list is shown, and is typed otherwise
        host.hardKey(KeyEvent.KEYCODE_2, 0).hardKey(KeyEvent.KEYCODE_3, 0);
        assertEquals("핚aB자(自)3", host.text());
    }

    @Test
    public void hardwareHanjaListTakesTheArrows() throws Exception {
        ImeHost host = ImeHost.startSubscribed(TEXT, METHOD, "0");
        // EISU opens the list for 한자. The two right arrows move the selection, and enter writes
        // the selected pair.
        for (int key : new int[] { KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_K,
                KeyEvent.KEYCODE_EISU, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER })
            host.hardKey(key, 0);
        assertEquals("한자(韓子)", host.text());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void symbolStripPicksLeaveTheKeyboardUncoveredOnAPhoneScreen() throws Exception {
        ImeHost host = ImeHost.start(TEXT, METHOD, "0");
        host.type("ㅎ", "ㅏ");
        // With 하 composing, the strip offers symbols, with ! first.
        assertEquals("!", host.strip().get(0).toString());
        View list = (View) ImeHost.field(ImeHost.field(host.ime, "mSuggestStripVertical"), "mRecycler");
        for (int i = 0; i < 3; i++) {
            // Picking index 1, ?, three times leaves the full list closed after every pick, so the
            // keyboard stays uncovered.
            host.ime.mAlphaWordListView.pickSuggestion(1);
            ImeHost.idle();
            assertFalse(list.isShown());
        }
        assertEquals("하???", host.text());
        // The expand button still opens the list on demand.
        ImeHost.tap(host.ime.mInputView.findViewById(R.id.candidate_expand), 5, 5);
        assertTrue(list.isShown());

        // in Chinese, with nothing composing, the pick is the Chinese symbol
        ImeHost chinese = ImeHost.startSubscribed(TEXT, METHOD, "0", HIMPreference.WRITING_LANGUAGE, 0);
        // With nothing composing in Chinese, index 1 gives the full-width ？.
        chinese.ime.mAlphaWordListView.pickSuggestion(1);
        assertEquals("？", chinese.text());
    }

    @Test
    public void learnedHanjaPairIsSavedAndFoundAfterRestart() throws Exception {
        ImeHost host = ImeHost.startSubscribed(TEXT, METHOD, "0");
        host.type("ㅎ", "ㅏ", "ㄴ", "ㅈ", "ㅏ").longPress("space");
        host.ime.mAlphaWordListView.pickSuggestion(1);
        // onFinishInput ends the session. The next host's newProcess drops the app's singletons,
        // so the learned pair must come back from storage.
        host.ime.onFinishInput();

        ImeHost again = ImeHost.startSubscribed(TEXT, METHOD, "0");
        again.type("ㅎ", "ㅏ", "ㄴ", "ㅈ", "ㅏ").longPress("space");
        assertEquals("漢子", again.strip().get(0).toString());
    }

    @Test
    public void chinesePickIsLearnedAndComesFirstAfterRestart() throws Exception {
        ImeHost host = ImeHost.startSubscribed(TEXT, METHOD, "0", HIMPreference.WRITING_LANGUAGE, 0);
        host.type("ㅁ", "ㅏ");
        assertEquals("[吗, 妈, 马]", host.strip().toString());
        // Picking 马 at index 2 and then finishing input moves it ahead of 吗 and 妈 for 마 in the
        // next host.
        host.ime.mAlphaWordListView.pickSuggestion(2);
        host.ime.onFinishInput();

        ImeHost again = ImeHost.startSubscribed(TEXT, METHOD, "0", HIMPreference.WRITING_LANGUAGE, 0);
        again.type("ㅁ", "ㅏ");
        assertEquals("[马, 吗, 妈]", again.strip().toString());
    }

    @Test
    public void hangulSpellingOfPinyinFollowsTheSetting() throws Exception {
        // 0 Korean reading (중국), 1 loanword transcription (중궈), 2 both
        String[][] firstCandidates = { { "中国", "中" }, { "中", "中国" }, { "中国", "中国" } };
        // For each mode, 중국 is typed, erased jamo by jamo with six dels, and then 중궈 is typed. The
        // first candidate after each is checked against that mode's row of the table.
        for (int mode = 0; mode < 3; mode++) {
            ImeHost host = ImeHost.startSubscribed(TEXT, METHOD, "0", HIMPreference.WRITING_LANGUAGE, 0,
                    HIMPreference.HANGUL_SPELL_OF_PINYIN, mode);
            host.type("ㅈ", "ㅜ", "ㅇ", "ㄱ", "ㅜ", "ㄱ");
            assertEquals(firstCandidates[mode][0], host.strip().get(0).toString());
            host.type("del", "del", "del", "del", "del", "del", "ㅈ", "ㅜ", "ㅇ", "ㄱ", "ㅜ", "ㅓ");
            assertEquals(firstCandidates[mode][1], host.strip().get(0).toString());
        }
    }

    @Test
    public void arrowKeysMoveTheCursorInKorean() throws Exception {
        ImeHost host = ImeHost.start(TEXT, METHOD, "0");
        List<Integer> keys = new ArrayList<>();
        // The listener records each key code that reaches the field and returns false, so the
        // field still handles the key.
        host.field.setOnKeyListener((v, keyCode, event) -> keys.add(keyCode) && false);
        host.type("ㅎ", "ㅏ");
        // The test checks that code -300 sent to onKey reaches the field as DPAD_LEFT and leaves
        // the text 하 unchanged.
        host.ime.onKey(-300, new int[] { -300 }, 0, 0);
        ImeHost.idle();
        assertEquals("하", host.text());
        assertTrue(keys.contains(KeyEvent.KEYCODE_DPAD_LEFT));
    }

    @Test
    public void appTouchCommandEndsTheChineseSpellingAndTheHideBroadcastIsReceived() throws Exception {
        ImeHost host = ImeHost.startSubscribed(TEXT, METHOD, "0", HIMPreference.WRITING_LANGUAGE, 0);
        host.type("ㅈ", "ㅜ", "ㅇ");
        Bundle touch = new Bundle();
        // Sent between 중 and 궈, this command makes the IME treat the following letters as a new
        // spelling.
        touch.putInt("TOUCH.EVENT.ACTION", 1);
        host.ime.onAppPrivateCommand("TEXT.VIEW.PRIVATE.COMMAND", touch);
        host.type("ㄱ", "ㅜ", "ㅓ");
        assertEquals("[国]", host.strip().toString()); // not 中国: the spelling 중 ended

        // the host does not emulate the hide itself, only its delivery to the IME
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(HIME.ACTION_HIDE_SOFT_INPUT)));
    }
}
