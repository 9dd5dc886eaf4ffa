/*
 * Brings HIME up inside a Robolectric activity through the calls the system makes, then lets tests
 * drive it and read its results. Only one host is current at a time, held in sCurrent. start and
 * startSubscribed first reset the app's statics and destroy the previous IME, then build a new
 * host. The touch, tap and hard-key helpers end with idle(), which runs posted work and redraws
 * the IME window, so state set up during drawing is current when a test checks text(), strip() or
 * a private field.
 */
package com.elsavan.android.hime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.ImeTracker;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.elsavan.android.composer.ImsInputHangul;
import com.elsavan.android.composer.ImsSoftInputView;
import com.elsavan.android.composer.ImsSoftKeyboardView;
import com.elsavan.android.skbs.Keyboard;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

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

    /**
     * The order of steps matters here. Preferences are committed before the service exists, and
     * the field is focused before its connection is made. The window gets its token before the
     * show call, and the input view is laid out before any key is touched.
     */
    private ImeHost(boolean subscribed, int inputType, Object... prefs) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // Values are read in pairs, and an odd trailing element is skipped. For example, ("a", 3,
        // "b", true) stores int a=3 and boolean b=true. Any value that is neither Integer nor
        // Boolean is cast to String.
        for (int i = 0; i + 1 < prefs.length; i += 2) {
            if (prefs[i + 1] instanceof Integer) {
                editor.putInt((String) prefs[i], (Integer) prefs[i + 1]);
            } else if (prefs[i + 1] instanceof Boolean) {
                editor.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            } else {
                editor.putString((String) prefs[i], (String) prefs[i + 1]);
            }
        }
        // commit writes the values synchronously, so they are stored before the service is built.
        editor.commit();
        field = new EditText(activity);
        field.setInputType(inputType);
        activity.setContentView(field);
        field.requestFocus();
        // The field's window has the focus, so key events from the IME reach it.
        ShadowViewRootImpl root = Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(true);
        idle();
        EditorInfo editorInfo = new EditorInfo();
        // The field fills the EditorInfo, and then the package and field id are added. HIME
        // receives both through startInput.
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

        InputMethodService.InputMethodImpl inputMethod = (InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface();
        inputMethod.startInput(connection, editorInfo);
        // The subscription is set after startInput, so that call runs unsubscribed. It is set
        // before the show, so the views come up with the gated features.
        if (subscribed) {
            HIME.getComposer().setSubscribed(true);
        }
        // The system asks the IME to show: its window, candidates view and input view come up.
        inputMethod.showSoftInputWithToken(0, null, new Binder(), new ImeTracker.Token(new Binder(), "ImeHost"));
        idle();
        View input = ime.mInputView;
        // Measuring at exactly the display width with an unspecified height lets the input view
        // pick its own height. The layout that follows gives the views real bounds, so touches and
        // draws reach them.
        input.measure(View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().widthPixels,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        input.layout(0, 0, input.getMeasuredWidth(), input.getMeasuredHeight());
        keyboard = (ImsSoftInputView) input.findViewById(R.id.keyboard_view);
    }

    /**
     * HIME started on a field of the given input type; prefs are key, value pairs of settings
     * (String, Integer or Boolean values).
     * An IME started before is destroyed first, as when the host unbinds it.
     */
    static ImeHost start(int inputType, Object... prefs) throws Exception {
        newProcess();
        sCurrent = new ImeHost(false, inputType, prefs);
        return sCurrent;
    }

    /** As start, with the gated features opened by the test's own call after onStartInput. */
    static ImeHost startSubscribed(int inputType, Object... prefs) throws Exception {
        newProcess();
        sCurrent = new ImeHost(true, inputType, prefs);
        return sCurrent;
    }

    /**
     * Each test is a new app process: an IME left running is destroyed, and the app's singletons
     * start anew with the test's context.
     */
    static void newProcess() throws Exception {
        // The previous IME is destroyed before the statics are reset. Both private statics are set
        // to null by reflection, and passing a null owner to set works only because both fields
        // are static.
        stop();
        HIMPreference.Destroy();
        HIME.Factory.gAlreadyUpdateCheck = false;
        HIME.Factory.gAlreadyUpdateNoti = false;
        for (Field field : new Field[] { HIMEManager.class.getDeclaredField("sInstance"),
                ImsInputHangul.class.getDeclaredField("msHanInput") }) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static void stop() {
        ImeHost current = sCurrent;
        // sCurrent is cleared before onDestroy, so a second stop does nothing. This covers the
        // @After that runs after a test has stopped its own host.
        sCurrent = null;
        if (current != null) {
            current.ime.onDestroy();
        }
    }

    /** Runs what is due on the main thread, then draws a frame of the IME's window, as the display does. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // While a host is still being constructed, sCurrent is null, so idle calls inside the
        // constructor only run the looper. A root of zero width or height is skipped because a
        // bitmap needs a positive size.
        if (sCurrent != null && sCurrent.keyboard != null) {
            View root = sCurrent.ime.mInputView.getRootView();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** The key drawn with this label (or, for space, enter, del, shift, lang, mode, the function key). */
    Keyboard.Key key(String label) {
        // Named keys are matched by codes[0] and all others by label, and any other name gets 0
        // and falls through to the label match. For example, key("space") returns the key whose
        // first code is -102, while key("ㅎ") returns the key labelled ㅎ. The first match wins.
        int code = "space".equals(label) ? -102 : "enter".equals(label) ? -100 : "del".equals(label) ? -5
                : "shift".equals(label) ? -1 : "lang".equals(label) ? -212 : "mode".equals(label) ? -2 : 0;
        for (android.inputmethodservice.Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (code != 0 ? key.codes[0] == code : key.label != null && label.contentEquals(key.label)) {
                // The cast relies on the keyboard being built by the Keyboard above, whose factory
                // creates only its own Key.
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
        // The hold is 100 ms past the long-press timeout, so the view's long-press handling fires
        // while the key is still down.
        touch(key(label), ViewConfiguration.getLongPressTimeout() + 100);
        return this;
    }

    private void touch(Keyboard.Key key, long holdMillis) {
        // This is the key's centre in view coordinates. Key positions start below the view's top
        // padding, so the padding is added.
        float x = key.x + key.width / 2f, y = key.y + key.height / 2f + keyboard.getPaddingTop();
        long down = SystemClock.uptimeMillis();
        keyboard.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper by the hold time runs timers posted on the down before the up
        // is dispatched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        // The up keeps the down's start time, so the view sees a single gesture of the held
        // length.
        keyboard.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A tap on a view of the IME (a strip button, a mini keyboard key). */
    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 30 ms after the down, far below the long-press timeout, so the view treats
        // it as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the key of the open mini keyboard (a long press's popup) that shows this label. */
    ImeHost tapPopupKey(String label) {
        ImsSoftKeyboardView mini = (ImsSoftKeyboardView) ime.mInputView.findViewById(R.id.popup_keyboard_view);
        for (android.inputmethodservice.Keyboard.Key key : mini.getKeyboard().getKeys()) {
            if (key.label != null && label.contentEquals(key.label)) {
                // As in touch, the mini keyboard's top padding is added to the key centre.
                tap(mini, key.x + key.width / 2f, key.y + key.height / 2f + mini.getPaddingTop());
                return this;
            }
        }
        throw new AssertionError("no popup key " + label);
    }

    /** A key pressed and released on a hardware keyboard. */
    ImeHost hardKey(int keyCode, int metaState) {
        long now = SystemClock.uptimeMillis();
        // Both events share one timestamp and have no repeat count, so they make a single press.
        // They are delivered straight to the service's key handlers rather than through a view.
        ime.onKeyDown(keyCode, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        ime.onKeyUp(keyCode, new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState));
        idle();
        return this;
    }

    /** The words on the suggestion strip. */
    List<CharSequence> strip() {
        return ime.mAlphaWordListView.getSuggestion();
    }

    /** A private field of one of the IME's objects (the views the user sees but the app keeps to itself). */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by that exact class, so the loop walks up the
        // superclasses. The first class that declares the name wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The field's text, composing text included. */
    String text() {
        return field.getText().toString();
    }
}
