/*
 * Opens the settings screens as the app does and checks what each writes to the default
 * preferences and how the main screen's summaries follow. A new process state is set before every
 * test. enableKeyboard registers this package's HIME as enabled so the main screen shows its rows
 * rather than only the enable dialog. pick builds a list screen and clicks a row. Later tests
 * start the IME to see a choice take effect in the running keyboard.
 */
package com.elsavan.android.hime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.elsavan.android.utils.AppCompatListActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings app as the program starts it: the main screen, its rows and each list screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void newProcess() throws Exception {
        // Each test starts from newProcess, so no choice stored by one test reaches the next.
        ImeHost.newProcess();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void enableKeyboard() {
        InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(
                android.content.Context.INPUT_METHOD_SERVICE);
        // The enabled list holds only this package's HIME entry; without this call the main screen
        // raises the enable dialog.
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(
                RuntimeEnvironment.getApplication().getPackageName(), HIME.class.getName(), "Hangul IME", null)));
    }

    private static PreferenceFragmentCompat mainScreen() {
        HIMSettings settings = Robolectric.buildActivity(HIMSettings.class).setup().get();
        // Idles so the fragment's posted work has run before its preferences are looked up.
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens the list screen as its row's intent does, taps a row, and returns the screen. */
    private static Activity pick(Class<? extends AppCompatListActivity> screen, int position) {
        // The row's child view is clicked when it exists, the list otherwise; the id comes from
        // the adapter. getChildAt(position) treats the first visible row as position 0.
        AppCompatListActivity activity = Robolectric.buildActivity(screen).setup().get();
        ListView list = activity.getListView();
        list.performItemClick(list.getChildAt(position) != null ? list.getChildAt(position) : list,
                position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void mainScreenShowsItsRowsAndOpensAListScreen() {
        enableKeyboard();
        PreferenceFragmentCompat main = mainScreen();
        // The summaries of a fresh install: method Dan, languages Korean and English, the
        // Hangul-spelling dictionary and version 1.0(1).
        assertEquals("Dan", main.findPreference(HIMPreference.KOREAN_INPUT_METHOD).getSummary().toString());
        assertEquals("Korean, English", main.findPreference(HIMPreference.WRITING_LANGUAGE).getSummary().toString());
        assertEquals("Chinese (Hangul spelling)", main.findPreference(HIMPreference.SELECT_DICT).getSummary().toString());
        assertEquals("Version 1.0(1)", main.findPreference(HIMPreference.KEY_IME_VER).getSummary().toString());

        main.findPreference(HIMPreference.KEYBOARD_THEME).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HIMSettingsKeyboardTheme.class.getName(), next.getComponent().getClassName());

        main.findPreference("pref_help").performClick();
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Help opens the server URL's FAQ board with mobile as OsType and agent.
        assertEquals(HIMEManager.getServerURL() + "user/board.sjf?boardType=faq&keyword=&keywordType=&OsType=mobile&agent=mobile",
                next.getDataString());
    }

    @Test
    public void enableDialogWhileTheKeyboardIsOff() {
        // No enableKeyboard here, so the screen shows the dialog; its positive button opens the
        // system input method settings.
        mainScreen();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS, next.getAction());
    }

    @Test
    public void listScreensWriteTheirChoiceAsAStringAndTheSummaryFollows() {
        enableKeyboard();
        // the theme, height and simplified/traditional screens run the Hanja format screen's code
        Object[][] screens = {
                { HIMSettingsHanInputMethod.class, HIMPreference.KOREAN_INPUT_METHOD, 3, "Cheonjiin" },
                { HIMSettingsHanjaConvFormat.class, HIMPreference.HANJA_CONV_FORMAT, 0, "漢字" },
        };
        // For each screen, the tapped position is stored as its string ("3" for row 3), the screen
        // finishes, and a new main screen shows the matching summary.
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity screen = pick((Class<? extends AppCompatListActivity>) s[0], (Integer) s[2]);
            assertTrue(screen.isFinishing());
            assertEquals(String.valueOf(s[2]), prefs().getString((String) s[1], null));
            assertEquals(s[3], mainScreen().findPreference((String) s[1]).getSummary().toString());
        }
    }

    @Test
    public void listScreensWriteIntChoices() {
        // the word completion screen runs the input language screen's code
        pick(HIMSettingsPinyinToHangul.class, 0);
        // These keys hold ints; a default of -1 tells a missing value apart from a stored 0.
        assertEquals(0, prefs().getInt(HIMPreference.HANGUL_SPELL_OF_PINYIN, -1));
        pick(HIMSettingsInputLang.class, 0);
        assertEquals(0, prefs().getInt(HIMPreference.WRITING_LANGUAGE, -1));
    }

    @Test
    public void layoutScreensStoreTheLayoutAsTheStringHIMPreferenceReads() {
        // the symbol layout screen is the English one's code
        pick(HIMSettingsKeyboardListEng.class, 0);
        // The layout is stored as the string "0", the form HIMPreference reads.
        assertEquals("0", prefs().getString(HIMPreference.KEYBOARD_LAYOUT_ENG, null));
        // a later list screen still reads the stored settings
        pick(HIMSettingsKeyboardHeight.class, 3);
        // Row 3 stores "3"; the earlier pick did not stop this screen from reading stored
        // settings.
        assertEquals("3", prefs().getString(HIMPreference.KEYBOARD_HEIGHT, null));
    }

    /** A finger on the list row at this position. */
    private static void touchRow(ListView list, int position) {
        // The child index is relative to the first visible row. The tap lands 10 px in from the
        // row's left edge, at its vertical middle.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        ImeHost.tap(list, row.getLeft() + 10, row.getTop() + row.getHeight() / 2f);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the list clicks after its pressed state
    }

    @Test
    public void dictionaryScreenSelectsADictionaryAndNotAHeader() {
        mainScreen(); // its dictionary row installs the shipped dictionaries
        String selected = prefs().getString(HIMPreference.SELECT_DICT, null);
        Activity screen = Robolectric.buildActivity(HIMSettingsLanguageList.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = ((AppCompatListActivity) screen).getListView();
        int header = -1, row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // header is the first row of view type 1; row is the one titled Chinese (pinyin).
            if (header < 0 && list.getAdapter().getItemViewType(i) == 1) {
                header = i;
            }
            if ("Chinese (pinyin)".equals(String.valueOf(list.getAdapter().getItem(i)))) {
                row = i;
            }
        }
        // Touching a header changes neither the selection nor the screen, which stays open.
        // Touching the pinyin row stores its GUID.
        touchRow(list, header);
        assertEquals(selected, prefs().getString(HIMPreference.SELECT_DICT, null));
        assertFalse(screen.isFinishing());
        touchRow(list, row);
        assertEquals("78EEEFBADFDE4143B1EA447EEAE08213", prefs().getString(HIMPreference.SELECT_DICT, null));
    }

    @Test
    public void bannerShowsUnlessSubscribed() {
        Activity screen = Robolectric.buildActivity(HIMSettingsKeyboardHeight.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ad_view).getVisibility());

        // Subscribed state is read when a screen is built, so only the new screen hides the
        // banner.
        HIMEManager.getInstance(RuntimeEnvironment.getApplication()).setSubscribedState(true);
        screen = Robolectric.buildActivity(HIMSettingsKeyboardHeight.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.ad_view).getVisibility());
    }

    @Test
    public void purchaseRowOffersTheSubscriptionWhileUnpaid() {
        enableKeyboard();
        PreferenceFragmentCompat main = mainScreen();
        Preference buy = main.findPreference("pref_buy_1year_license");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buy_1year_license), buy.getTitle().toString());
        assertTrue(buy.isEnabled());
        buy.performClick();
        ShadowLooper.idleMainLooper();
        // Clicking buy leaves the license status summary null.
        assertNull(main.findPreference("pref_license_status").getSummary());

        // the billing client's error reaches the user, but for a cancel (code 1)
        HIMFragmentSettings fragment = (HIMFragmentSettings) main;
        // Code 1 gives no toast; any other code, such as 3, is shown with the code in parentheses.
        fragment.onBillingError(1, null);
        assertNull(ShadowToast.getLatestToast());
        fragment.onBillingError(3, null);
        assertEquals("The purchase could not be completed (3)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRunningImePicksUpAChoice() throws Exception {
        // Method "2" opens in mode 5. After row 0 is picked while the IME runs, two lang taps
        // bring back Korean in mode 4.
        ImeHost host = ImeHost.start(android.text.InputType.TYPE_CLASS_TEXT, HIMPreference.KOREAN_INPUT_METHOD, "2");
        assertEquals(5, host.keyboard.getSkbInputMode());
        pick(HIMSettingsHanInputMethod.class, 0);
        host.type("lang", "lang");
        assertEquals(4, host.keyboard.getSkbInputMode());
        ImeHost.stop();

        // from a Korean mode, Sky is stored as its own pad
        pick(HIMSettingsHanInputMethod.class, 5);
        host = ImeHost.start(android.text.InputType.TYPE_CLASS_TEXT);
        assertEquals(17, host.keyboard.getSkbInputMode());
        assertEquals("한", host.type("ㅅㅎ", "ㅅㅎ", "ㅏㅑ", "ㄴㄹ").text());
        ImeHost.stop();
    }

    @Test
    public void vibrationLastsTheChosenStrength() throws Exception {
        // With vibration on and strength row 4, a key press vibrates for 100 ms.
        prefs().edit().putBoolean(HIMPreference.VIBRATE_ON, true).commit();
        pick(HIMSettingsVibratorStrength.class, 4);
        ImeHost host = ImeHost.start(android.text.InputType.TYPE_CLASS_TEXT);
        host.type("ㅎ");
        assertEquals(100, shadowOf((android.os.Vibrator) host.ime.getSystemService(android.content.Context.VIBRATOR_SERVICE))
                .getMilliseconds());
        ImeHost.stop();
    }
}
