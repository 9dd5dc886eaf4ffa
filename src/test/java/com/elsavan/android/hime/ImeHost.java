package com.elsavan.android.hime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.elsavan.android.composer.ImsSoftInputView;
import com.elsavan.android.skbs.Keyboard;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The host's part for HIME under Robolectric, as Android does it when a text field gets focus:
 * the service is created, its window gets a token, input starts on the field's connection, the
 * candidates and input views are created and shown, and the keyboard view is touched where a key
 * is drawn. Nothing of the app is replaced.
 */
final class ImeHost {
    final Activity activity;
    final EditText field;
    final HIME ime;
    final ImsSoftInputView keyboard;

    private static ImeHost sCurrent;

    private ImeHost(int inputType, String... prefs) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i + 1 < prefs.length; i += 2) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(prefs[i], prefs[i + 1]).commit();
        }
        field = new EditText(activity);
        field.setInputType(inputType);
        activity.setContentView(field);
        field.requestFocus();
        // The field's window has the focus, so key events from the IME reach it.
        ShadowViewRootImpl root = Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(true);
        idle();
        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(editorInfo);
        editorInfo.packageName = activity.getPackageName();
        editorInfo.fieldId = field.getId();

        ime = Robolectric.buildService(HIME.class).create().get();
        // The system gives the IME window its token before it is shown.
        Field window = InputMethodService.class.getDeclaredField("mWindow");
        window.setAccessible(true);
        Object softInputWindow = window.get(ime);
        Method setToken = softInputWindow.getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(softInputWindow, new Binder());

        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(connection, editorInfo);
        View candidates = ime.onCreateCandidatesView();
        if (candidates != null) {
            ime.setCandidatesView(candidates);
        }
        View input = ime.onCreateInputView();
        ime.setInputView(input);
        ime.onStartInputView(editorInfo, false);
        idle();
        input.measure(View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().widthPixels,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        input.layout(0, 0, input.getMeasuredWidth(), input.getMeasuredHeight());
        keyboard = (ImsSoftInputView) input.findViewById(R.id.keyboard_view);
    }

    /**
     * HIME started on a field of the given input type; prefs are key, value pairs of string settings.
     * An IME started before is destroyed first, as when the host unbinds it.
     */
    static ImeHost start(int inputType, String... prefs) throws Exception {
        stop();
        // Each test is a new app process: its singleton starts anew with the new context.
        Field manager = HIMEManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        sCurrent = new ImeHost(inputType, prefs);
        return sCurrent;
    }

    static void stop() {
        if (sCurrent != null) {
            sCurrent.ime.onDestroy();
            sCurrent = null;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The key drawn with this label (or, for space, enter, del, shift, lang, mode, the function key). */
    Keyboard.Key key(String label) {
        int code = "space".equals(label) ? -102 : "enter".equals(label) ? -100 : "del".equals(label) ? -5
                : "shift".equals(label) ? -1 : "lang".equals(label) ? -212 : "mode".equals(label) ? -2 : 0;
        for (android.inputmethodservice.Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (code != 0 ? key.codes[0] == code : key.label != null && label.contentEquals(key.label)) {
                return (Keyboard.Key) key;
            }
        }
        throw new AssertionError("no key " + label + " on keyboard mode " + keyboard.getSkbInputMode());
    }

    /** Touches each key where it is drawn. */
    ImeHost type(String... labels) {
        for (String label : labels) {
            touch(key(label), 50);
        }
        return this;
    }

    ImeHost longPress(String label) {
        touch(key(label), ViewConfiguration.getLongPressTimeout() + 100);
        return this;
    }

    private void touch(Keyboard.Key key, long holdMillis) {
        float x = key.x + key.width / 2f, y = key.y + key.height / 2f + keyboard.getPaddingTop();
        long down = SystemClock.uptimeMillis();
        keyboard.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        keyboard.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The field's text, composing text included. */
    String text() {
        return field.getText().toString();
    }
}
