/*
 * Draws the current keyboard's keys on its own canvas and turns touches into calls on an
 * OnKeyboardActionListener. A touch down finds the key, marks it pressed, shows a preview and
 * starts either a repeat timer or a long-press timer on the main-thread handler. The release
 * clears both timers and sends the key only if neither timer already acted. mKeyboard is an
 * ImsSoftKeyboard, or a plain Keyboard when this view is a mini keyboard, so state calls go
 * through soft() and fall back when it is null. Previews and mini keyboards are added to the
 * nearest FrameLayout ancestor, and closing() removes them.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard.Key;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.elsavan.android.hime.HIME;
import com.elsavan.android.hime.HIMPreference;
import com.elsavan.android.hime.R;
import com.elsavan.android.skbs.Keyboard;
import com.elsavan.android.skbs.SkbContainer;

import java.util.List;

/**
 * Draws the keys of the current keyboard and turns touches into listener calls: press, key (with
 * the shift and alt states), release, repeat, long press (the key's mini keyboard), output text
 * and multi-tap. The key states (shift, alt, predict, enabled keys) live in the ImsSoftKeyboard.
 */
public class ImsSoftKeyboardView extends View {

    public interface OnKeyboardActionListener {
        void onPress(Keyboard.Key key);

        void onRelease(Keyboard.Key key);

        void onText(CharSequence chars);

        void onKey(int primaryCode, int[] keyCodes, int x, int y);

        boolean onKeyLong(int primaryCode, int[] keyCodes, int x, int y);

        void onPopKey(int primaryCode, int[] keyCodes, int x, int y);

        void onPopText(CharSequence text);

        void onMultiTapKey(int primaryCode, int[] keyCodes, int x, int y, int index);

        void onMultiTapReset(int primaryCode, int state);

        void swipeRight();

        void swipeLeft();

        void swipeUp();

        void swipeDown();

        void onSymbolText(CharSequence text);
    }

    /**
     * Times in milliseconds. A held repeatable key repeats first 400 after the press and then
     * every 50. A multi-tap cycle ends 800 after the last tap on its key.
     */
    private static final int REPEAT_START_DELAY = 400;
    private static final int REPEAT_INTERVAL = 50;
    private static final int MULTI_TAP_TIMEOUT = 800;

    /**
     * With no listener, touches still press and draw keys, but nothing is sent.
     */
    private OnKeyboardActionListener mListener;
    /**
     * Holds either the ImsSoftKeyboard from setKeyboard or the plain Keyboard from
     * setMiniKeyboard; soft() tells which.
     */
    private Keyboard mKeyboard;
    private SkbContainer.SkbLayout mLayout;
    /**
     * Bound to the main looper, so the long-press, repeat and multi-tap runnables run on the same
     * thread as touches and drawing.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    /**
     * The key under the current touch. It is null between touches and after closing(), which makes
     * a late long-press or repeat runnable do nothing.
     */
    private Key mCurrentKey;
    /**
     * Both flags are reset on each touch down. They record that a long press opened a mini
     * keyboard or that a repeat already sent the key, and either one stops the release from
     * sending it again.
     */
    private boolean mLongPressHandled;
    private boolean mRepeated;
    private boolean mMultiTapOn;
    /**
     * The key of the running multi-tap cycle and the index of its code sent last. It is cleared by
     * mMultiTapEnd and closing().
     */
    private Key mMultiTapKey;
    private int mMultiTapIndex;
    private boolean mMicToFNforChn;

    private int mColorKey, mColorFunctionKey, mColorPressed, mColorOn, mColorText, mColorTextDisabled;
    private View mPreview;
    private View mMiniKeyboard;

    public ImsSoftKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImsSoftKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTheme(context);
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mListener = listener;
    }

    protected OnKeyboardActionListener getOnKeyboardActionListener() {
        return mListener;
    }

    public void setKeyboard(ImsSoftKeyboard keyboard, SkbContainer.SkbLayout layout) {
        // Stops all timers and removes any preview or mini keyboard that belongs to the old
        // keyboard before it is replaced.
        closing();
        mKeyboard = keyboard;
        mLayout = layout;
        mMultiTapKey = null;
        // Must run after mKeyboard is replaced, because it edits the new keyboard's keys; it
        // returns at once unless the keyboard is a number pad.
        applyNumberPad();
        requestLayout();
        invalidate();
    }

    /** The mini keyboard of a long press shows a plain Keyboard. */
    void setMiniKeyboard(Keyboard keyboard) {
        // Skips closing() and applyNumberPad, and soft() is null for this keyboard, so the state
        // getters return their defaults here.
        mKeyboard = keyboard;
        requestLayout();
        invalidate();
    }

    public Keyboard getKeyboard() {
        return mKeyboard;
    }

    private ImsSoftKeyboard soft() {
        // Null for a mini keyboard's plain Keyboard. Callers then fall back to 0, -1, false or
        // META_DISABLED.
        return mKeyboard instanceof ImsSoftKeyboard ? (ImsSoftKeyboard) mKeyboard : null;
    }

    /** Number pads (modes 10 and 12) disable the keys the field can't take and show their stickers. */
    private void applyNumberPad() {
        ImsSoftKeyboard kbd = soft();
        ImsComposer composer = HIME.getComposer();
        // Also returns unchanged when no composer exists.
        if (kbd == null || composer == null || !ImsSoftKeyboardNum.isNumKeyboard(kbd.getSkbInputMode())) {
            return;
        }
        int inputType = composer.getInputType();
        for (Key key : keys()) {
            // Only soft keys with a positive primary code are changed, so function keys keep their
            // state.
            if (key instanceof ImsSoftKeyboard.SoftKey && key.codes[0] > 0) {
                ((ImsSoftKeyboard.SoftKey) key).setEnable(ImsSoftKeyboardNum.isKeyEnable(key.codes[0], inputType));
                String sticker = ImsSoftKeyboardNum.getSticker(kbd.getSkbInputMode(), inputType, (Keyboard.Key) key);
                if (sticker != null && sticker.length() > 0 && key.label != null) {
                    // Keeps only the label's first character and puts the sticker on a second
                    // line. For example, label "1" with sticker "ABC" becomes "1\nABC", which
                    // onDraw draws as two lines.
                    key.label = key.label.toString().substring(0, 1) + "\n" + sticker;
                }
            }
        }
    }

    private List<Key> keys() {
        // Assumes mKeyboard is set; every caller checks it directly or through soft() first.
        return mKeyboard.getKeys();
    }

    /** The listener's type of key: the soft keyboards' keys are; a mini keyboard's are not. */
    private static Keyboard.Key listenerKey(Key key) {
        return key instanceof Keyboard.Key ? (Keyboard.Key) key : null;
    }

    public int getShiftState() {
        ImsSoftKeyboard kbd = soft();
        // Negative states from the keyboard become 0 for the listener; getShiftMetaState returns
        // the raw value.
        return kbd == null ? 0 : Math.max(0, kbd.getShiftState());
    }

    public int getAltState() {
        ImsSoftKeyboard kbd = soft();
        return kbd == null ? 0 : Math.max(0, kbd.getAltState());
    }

    public int getShiftMetaState() {
        ImsSoftKeyboard kbd = soft();
        return kbd == null ? ImsSoftKeyboard.META_DISABLED : kbd.getShiftState();
    }

    public void setShiftMetaState(int state) {
        // Redraws only when the keyboard reports that the state actually changed.
        if (soft() != null && soft().setShiftState(state)) {
            invalidate();
        }
    }

    public void setAltMetaState(int state) {
        if (soft() != null && soft().setAltState(state)) {
            invalidate();
        }
    }

    public int toggleShift() {
        // Redraws even without a soft keyboard, and returns META_DISABLED in that case.
        int state = soft() == null ? ImsSoftKeyboard.META_DISABLED : soft().toggleShift();
        invalidate();
        return state;
    }

    public int toggleAlt() {
        int state = soft() == null ? ImsSoftKeyboard.META_DISABLED : soft().toggleAlt();
        invalidate();
        return state;
    }

    public boolean isShift() {
        return soft() != null && soft().isShift();
    }

    public boolean isCapitalAware() {
        return soft() != null && soft().isCapitalAware();
    }

    public int getSkbInputMode() {
        return soft() == null ? -1 : soft().getSkbInputMode();
    }

    public int getNextKeyboardIndex() {
        return soft() == null ? -1 : soft().getNextKeyboardIndex();
    }

    public int getPrevKeyboardIndex() {
        return soft() == null ? -1 : soft().getPrevKeyboardIndex();
    }

    public int countKeyboard() {
        return soft() == null ? 0 : soft().countKeyboard();
    }

    public boolean isModeChangeEnabled() {
        return soft() != null && soft().isModeChangeEnabled();
    }

    public void setModeChangeEnabled(boolean enabled) {
        if (soft() != null && soft().setModeChangeEnabled(enabled)) {
            invalidate();
        }
    }

    public boolean isLangChangeEnabled() {
        return soft() != null && soft().isLangChangeEnabled();
    }

    public void setLangChangeEnabled(boolean enabled) {
        if (soft() != null && soft().setLangChangeEnabled(enabled)) {
            invalidate();
        }
    }

    public void setOptionEnabled(boolean enabled) {
        if (soft() != null && soft().setOptionEnabled(enabled)) {
            invalidate();
        }
    }

    public void setEnterEnabled(boolean enabled) {
        if (soft() != null && soft().setEnterEnabled(enabled)) {
            invalidate();
        }
    }

    /** predict: -1 none, 0 off, 1 on; multiTapOn: keys with several codes cycle on repeated taps. */
    public void setKeyPredictState(int predict, boolean multiTapOn) {
        if (soft() != null) {
            soft().setPredictState(predict);
        }
        // Kept in this view rather than in the keyboard, so it still applies after another
        // keyboard is set; sendKey reads it.
        mMultiTapOn = multiTapOn;
        invalidate();
    }

    public boolean isPredictOn() {
        return soft() != null && soft().isPredict();
    }

    public void setFontMMSEnabled(boolean enabled) {
        if (mKeyboard != null) {
            for (Key key : keys()) {
                // Looks at every key, but only soft keys whose primary code is IM_KEYCODE_MMS
                // change.
                if (key.codes[0] == ImsSoftKeyboard.IM_KEYCODE_MMS && key instanceof ImsSoftKeyboard.SoftKey) {
                    ((ImsSoftKeyboard.SoftKey) key).setEnable(enabled);
                }
            }
        }
        invalidate();
    }

    public void setLangauage(String language) {
        if (soft() != null) {
            soft().setLangauage(language);
        }
    }

    /** The keys draw the labels of their layout, in any locale. */
    public void setLocaleEng(boolean eng) {
    }

    /** Lone jamo are the engine's matter; the keys stay as they are. */
    public void setAllowAllJamo(boolean allow) {
    }

    /** The keys were scaled already (ImsSoftKeyboard.changeKeyHeight); the view takes their height. */
    public void setKeyboardHeightModifier(double modifier) {
        // Only asks for a new measure; onMeasure takes the keys' already scaled height from the
        // keyboard.
        requestLayout();
    }

    /** In Chinese composing the voice key stands for the apostrophe ("FN"). */
    public void setMicToFNforChn(boolean on) {
        mMicToFNforChn = on;
        invalidate();
    }

    public boolean getMicToFNforChn(int code) {
        // True only for the voice key, and only while the flag is on.
        return mMicToFNforChn && code == ImsSoftKeyboard.IM_KEYCODE_VOICE;
    }

    public void setHwMetaStatus(boolean hwKeyboard, boolean capsLock, boolean numLock) {
        if (mKeyboard != null) {
            // Only the two status keys change. Their on flag makes onDraw draw the indicator bar,
            // and both go off whenever hwKeyboard is false.
            for (Key key : keys()) {
                if (key.codes[0] == ImsSoftKeyboard.IM_KEYCODE_SKB_HW_CAPSLOCK_STATUS) {
                    key.on = hwKeyboard && capsLock;
                } else if (key.codes[0] == ImsSoftKeyboard.IM_KEYCODE_SKB_HW_NUMLOCK_STATUS) {
                    key.on = hwKeyboard && numLock;
                }
            }
        }
        invalidate();
    }

    private void loadTheme(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Dark colours are used only when the stored theme preference equals "0". When nothing is
        // stored, HIME.Factory.mFsKeyboardTheme is used as the value.
        boolean dark = "0".equals(pref.getString(HIMPreference.KEYBOARD_THEME, HIME.Factory.mFsKeyboardTheme));
        mColorKey = getColor(dark ? R.color.key_bg_dark : R.color.key_bg_light);
        mColorFunctionKey = getColor(dark ? R.color.key_function_bg_dark : R.color.key_function_bg_light);
        mColorPressed = getColor(R.color.key_pressed_bg);
        mColorOn = getColor(R.color.key_on_indicator);
        mColorText = getColor(dark ? R.color.key_text_dark : R.color.key_text_light);
        mColorTextDisabled = getColor(R.color.key_text_disabled);
    }

    private int getColor(int id) {
        return getResources().getColor(id);
    }

    public void refreshTheme(Context context) {
        // Colours are read only here and at construction, so a theme change appears only after
        // this call.
        loadTheme(context);
        invalidate();
    }

    public void resetKeyboardImage() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the parent's size, or the keyboard's minimum width when unconstrained. Height
        // is the keyboard's height plus vertical padding, or just the padding when there is no
        // keyboard.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED && mKeyboard != null) {
            width = mKeyboard.getMinWidth();
        }
        int height = mKeyboard == null ? 0 : mKeyboard.getHeight();
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    private boolean isEnabledKey(Key key) {
        // Keys that are not soft keys, such as a mini keyboard's, always count as enabled, and so
        // do hidden keys.
        return !(key instanceof ImsSoftKeyboard.SoftKey) || ((ImsSoftKeyboard.SoftKey) key).isEnabled()
                || ImsSoftKeyboard.isHiddenKey(listenerKey(key));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mKeyboard == null) {
            return;
        }
        // A gap of 2dp. Each key is inset by half of it on every side and rounded by twice it. For
        // example, at density 3 the gap is 6 px, so a 100 px key is drawn 94 px wide with 12 px
        // corners.
        float gap = getResources().getDisplayMetrics().density * 2;
        // The layout's sizes are used when positive; otherwise the resource defaults apply.
        int textSize = mLayout != null && mLayout.getPreviewKeyTextSize() > 0 ? mLayout.getPreviewKeyTextSize()
                : getResources().getDimensionPixelSize(R.dimen.keyboard_key_text_size_ko);
        int labelSize = mLayout != null && mLayout.getPreviewKeyLabelSize() > 0 ? mLayout.getPreviewKeyLabelSize()
                : getResources().getDimensionPixelSize(R.dimen.keyboard_key_label_size);
        for (Key key : keys()) {
            if (ImsSoftKeyboard.isHiddenKey(listenerKey(key))) {
                continue;
            }
            boolean enabled = isEnabledKey(key);
            mRect.set(key.x + gap / 2, key.y + gap / 2 + getPaddingTop(), key.x + key.width - gap / 2,
                    key.y + key.height - gap / 2 + getPaddingTop());
            mPaint.setStyle(Paint.Style.FILL);
            // A pressed key always takes the pressed colour. Otherwise, keys with a negative
            // primary code take the function-key colour.
            mPaint.setColor(key.pressed ? mColorPressed : key.codes[0] < 0 ? mColorFunctionKey : mColorKey);
            canvas.drawRoundRect(mRect, gap * 2, gap * 2, mPaint);
            if (key.on) {
                mPaint.setColor(mColorOn);
                // The on indicator is a bar over the middle half of the key, between 2 and 1 gaps
                // above the bottom. On a 94 px key it runs from 23.5 px to 70.5 px.
                canvas.drawRect(mRect.left + mRect.width() / 4, mRect.bottom - gap * 2,
                        mRect.right - mRect.width() / 4, mRect.bottom - gap, mPaint);
            }
            // The enter key keeps its icon even when it has a label; other keys show their icon
            // only when they have no label.
            if (key.icon != null && (key.label == null || key.codes[0] == ImsSoftKeyboard.IM_KEYCODE_ENTER)) {
                Drawable icon = key.icon;
                // The icon is a square half the key's shorter side, centred, and drawn faded when
                // the key is disabled.
                int size = (int) Math.min(mRect.width(), mRect.height()) / 2;
                int left = (int) (mRect.centerX() - size / 2f), top = (int) (mRect.centerY() - size / 2f);
                icon.setBounds(left, top, left + size, top + size);
                icon.setAlpha(enabled ? 255 : 96);
                icon.draw(canvas);
            } else if (key.label != null) {
                CharSequence label = labelOf(key);
                String[] lines = label.toString().split("\n");
                mPaint.setColor(enabled ? mColorText : mColorTextDisabled);
                mPaint.setTextAlign(Paint.Align.CENTER);
                // The first line uses textSize only when it is a single character. Every later
                // line uses labelSize, which is set after each draw.
                mPaint.setTextSize(lines[0].length() > 1 ? labelSize : textSize);
                // Centres the block of lines by moving the first baseline up half a text size for
                // each extra line. Two lines at 40 px start 20 px above the one-line baseline.
                float y = mRect.centerY() - (mPaint.descent() + mPaint.ascent()) / 2
                        - (lines.length - 1) * mPaint.getTextSize() / 2;
                for (String line : lines) {
                    canvas.drawText(line, mRect.centerX(), y, mPaint);
                    y += mPaint.getTextSize();
                    mPaint.setTextSize(labelSize);
                }
            }
        }
    }

    /** Letters are drawn shifted while shift is on. */
    private CharSequence labelOf(Key key) {
        CharSequence label = key.label;
        // Changes only single-character lower-case labels of keys with positive codes; all other
        // labels are returned as they are.
        if (isShift() && label.length() == 1 && key.codes[0] > 0 && ImsSoftKeyboard.isLower(label.charAt(0))) {
            return ImsSoftKeyboard.toUpper(label);
        }
        return label;
    }

    private Key keyAt(int x, int y) {
        if (mKeyboard == null) {
            return null;
        }
        // Key coordinates exclude the top padding, so the touch y is shifted first. The first
        // matching key in list order wins, and hidden keys are skipped.
        y -= getPaddingTop();
        for (Key key : keys()) {
            if (key.isInside(x, y) && !ImsSoftKeyboard.isHiddenKey(listenerKey(key))) {
                return key;
            }
        }
        return null;
    }

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            // Null once the touch has ended or closing() has run, so a late run does nothing.
            if (mCurrentKey != null) {
                dismissPreview();
                // The preview is closed before the mini keyboard opens. The result is stored so
                // the release won't send the key as well.
                mLongPressHandled = onLongPress(listenerKey(mCurrentKey));
            }
        }
    };

    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            if (mCurrentKey != null) {
                // Set before the first send so the release knows the key was already delivered.
                // The runnable posts itself again until the release or closing() removes it.
                mRepeated = true;
                sendKey(mCurrentKey);
                mHandler.postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    private final Runnable mMultiTapEnd = new Runnable() {
        @Override
        public void run() {
            if (mMultiTapKey != null && mListener != null) {
                // Tells the listener, with state 0, that this key's cycle has ended.
                mListener.onMultiTapReset(mMultiTapKey.codes[0], 0);
            }
            mMultiTapKey = null;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the primary pointer's position is read. Moves and other actions fall to the default
        // branch and are consumed with no effect.
        int x = (int) event.getX(), y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch closes any mini keyboard left open by the previous long press.
                dismissMiniKeyboard();
                Key key = keyAt(x, y);
                mCurrentKey = key;
                mLongPressHandled = false;
                mRepeated = false;
                if (key == null) {
                    // A touch outside every key is still consumed. mCurrentKey stays null, so the
                    // release does nothing.
                    return true;
                }
                key.onPressed();
                if (mListener != null) {
                    mListener.onPress(listenerKey(key));
                }
                showPreview(key);
                // A repeatable key (delete) repeats while held; the others have a long press.
                if (key.repeatable) {
                    mHandler.postDelayed(mRepeat, REPEAT_START_DELAY);
                } else {
                    mHandler.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Both timers are removed first, so neither can fire after the finger lifts.
                mHandler.removeCallbacks(mLongPress);
                mHandler.removeCallbacks(mRepeat);
                dismissPreview();
                Key key = mCurrentKey;
                mCurrentKey = null;
                if (key == null) {
                    return true;
                }
                // Whether the finger ended inside the key only goes to onReleased; it doesn't
                // decide whether the key is sent.
                boolean inside = key.isInside(x, y - getPaddingTop());
                // A cancel never sends. A release sends once, unless a long press or a repeat has
                // already acted.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !mLongPressHandled && !mRepeated) {
                    sendKey(key);
                }
                key.onReleased(inside);
                if (mListener != null) {
                    // The release of a repeatable key ends its hold: it carries no key (code 0).
                    mListener.onRelease(key.repeatable ? null : listenerKey(key));
                }
                invalidate();
                return true;
            }
            default:
                return true;
        }
    }

    private void sendKey(Key key) {
        // Disabled keys send nothing. A key with text sends it through onText and bypasses
        // multi-tap and codes.
        if (mListener == null || !isEnabledKey(key)) {
            return;
        }
        if (key.text != null) {
            mListener.onText(key.text);
            return;
        }
        SkbContainer.SkbMode mode = soft() != null ? soft().getSkbMode() : null;
        // Multi-tap needs the flag from setKeyPredictState, a character key with more than one
        // code, and a keyboard mode that supports it.
        if (mMultiTapOn && key.codes.length > 1 && key.codes[0] > 0 && mode != null && mode.getMultiTapSupport()) {
            mHandler.removeCallbacks(mMultiTapEnd);
            // For codes {a,b,c}, repeated taps send indices 0, 1, 2 and then 0 again. A tap on a
            // different key first resets the old key's cycle, and every tap restarts the timeout.
            if (mMultiTapKey == key) {
                mMultiTapIndex = (mMultiTapIndex + 1) % key.codes.length;
            } else {
                if (mMultiTapKey != null) {
                    mListener.onMultiTapReset(mMultiTapKey.codes[0], 0);
                }
                mMultiTapKey = key;
                mMultiTapIndex = 0;
            }
            // The shift and alt states go in the last two argument slots.
            mListener.onMultiTapKey(key.codes[mMultiTapIndex], key.codes, mMultiTapIndex, getShiftState(), getAltState());
            mHandler.postDelayed(mMultiTapEnd, MULTI_TAP_TIMEOUT);
            return;
        }
        if (mMultiTapKey != null) {
            // A normal key ends any running cycle at once. The pending post is removed first, so
            // the reset runs only once.
            mHandler.removeCallbacks(mMultiTapEnd);
            mMultiTapEnd.run();
        }
        int code = key.codes[0];
        // Shifted Korean keys are the shifted jamo (ㄱ -> ㄲ ...): no case change reaches them.
        if (isShift() && code >= 0x3131 && code <= 0x3163) {
            // toUpper works on a one-character string, and the first char of its result becomes
            // the code sent.
            code = ImsSoftKeyboard.toUpper(String.valueOf((char) code)).charAt(0);
        }
        // The shift and alt states take the x and y argument slots.
        mListener.onKey(code, key.codes, getShiftState(), getAltState());
    }

    /**
     * Opens the key's mini keyboard (its popup keyboard or popup characters); true if one opened.
     */
    protected boolean onLongPress(Keyboard.Key key) {
        if (key == null || (key.popupResId == 0 && (key.popupCharacters == null || key.popupCharacters.length() == 0))) {
            // Without a popup keyboard or popup characters, the long press returns false and the
            // key is sent on release.
            return false;
        }
        FrameLayout host = overlayHost();
        if (host == null) {
            // With no FrameLayout ancestor there is nowhere to show the mini keyboard, so the key
            // is sent on release instead.
            return false;
        }
        int layoutId = mLayout != null && mLayout.getPopKeyboardLayoutId() != 0 ? mLayout.getPopKeyboardLayoutId()
                : R.layout.keyboard_popup_keyboard;
        View container = LayoutInflater.from(getContext()).inflate(layoutId, null);
        // The inflated layout must be the mini view itself or contain one with id
        // popup_keyboard_view.
        ImsSoftKeyboardView mini = container instanceof ImsSoftKeyboardView ? (ImsSoftKeyboardView) container
                : (ImsSoftKeyboardView) container.findViewById(R.id.popup_keyboard_view);
        CharSequence chars = key.popupCharacters;
        // Popup characters are upper-cased only while shift is on and the keyboard allows shifted
        // popups.
        if (chars != null && isShift() && soft() != null && soft().isPopupShiftEnabled()) {
            chars = ImsSoftKeyboard.toUpper(chars);
        }
        int template = key.popupResId != 0 ? key.popupResId : R.xml.kbd_popup_template;
        // Popup characters fill the template; otherwise the key's popup keyboard resource is
        // loaded as it is.
        Keyboard keyboard = chars != null && chars.length() > 0
                ? new Keyboard(getContext(), template, chars, -1, getPaddingLeft() + getPaddingRight())
                : new Keyboard(getContext(), template, 0);
        mini.setMiniKeyboard(keyboard);
        mini.setOnKeyboardActionListener(new PopupListener());
        container.setBackgroundResource(mLayout != null && mLayout.hasPopBackgroundDrawable()
                ? mLayout.getPopBackgroundLeftId() : R.color.key_function_bg_dark);
        int[] offset = offsetIn(host);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(keyboard.getMinWidth(), keyboard.getHeight());
        // Placed above the key, left-aligned with it and kept inside the host. With a 1080 px host
        // and a 400 px popup, a key at 900 gives left 680. The top margin never goes below 0.
        lp.leftMargin = Math.max(0, Math.min(offset[0] + key.x, host.getWidth() - keyboard.getMinWidth()));
        lp.topMargin = Math.max(0, offset[1] + getPaddingTop() + key.y - keyboard.getHeight());
        host.addView(container, lp);
        mMiniKeyboard = container;
        return true;
    }

    /** Picks on a mini keyboard go to the main keyboard's listener, and close it. */
    private class PopupListener implements OnKeyboardActionListener {
        public void onPress(Keyboard.Key key) {}
        public void onRelease(Keyboard.Key key) {}
        public void onText(CharSequence chars) {
            dismissMiniKeyboard();
            // Text picked in the mini keyboard reaches the main listener as onSymbolText, not
            // onText.
            if (mListener != null) mListener.onSymbolText(chars);
        }
        public void onKey(int primaryCode, int[] keyCodes, int x, int y) {
            dismissMiniKeyboard();
            // The mini keyboard has no soft() state, so the main view supplies the shift and alt
            // states.
            if (mListener != null) mListener.onPopKey(primaryCode, keyCodes, getShiftState(), getAltState());
        }
        public boolean onKeyLong(int primaryCode, int[] keyCodes, int x, int y) { return false; }
        public void onPopKey(int primaryCode, int[] keyCodes, int x, int y) {}
        public void onPopText(CharSequence text) {}
        public void onMultiTapKey(int primaryCode, int[] keyCodes, int x, int y, int index) {}
        public void onMultiTapReset(int primaryCode, int state) {}
        public void swipeRight() {}
        public void swipeLeft() {}
        public void swipeUp() {}
        public void swipeDown() {}
        public void onSymbolText(CharSequence text) {}
    }

    private void dismissMiniKeyboard() {
        // Removes the view only while it is still attached; the reference is dropped either way.
        if (mMiniKeyboard != null && mMiniKeyboard.getParent() instanceof ViewGroup) {
            ((ViewGroup) mMiniKeyboard.getParent()).removeView(mMiniKeyboard);
        }
        mMiniKeyboard = null;
    }

    /** The key preview, when the preference is on, above the pressed key. */
    private void showPreview(Key key) {
        HIMPreference pref = HIMPreference.getStaticInstance();
        FrameLayout host = overlayHost();
        // Nothing is shown for function keys, keys without a label, or when no preference instance
        // exists.
        if (pref == null || !pref.getShowPopupEnable() || key.label == null || key.codes[0] < 0 || host == null) {
            return;
        }
        // At most one preview exists at a time.
        dismissPreview();
        int layoutId = mLayout != null && mLayout.getPreviewLayoutId() != 0 ? mLayout.getPreviewLayoutId()
                : R.layout.keyboard_key_preview;
        View preview = LayoutInflater.from(getContext()).inflate(layoutId, null);
        if (preview instanceof TextView) {
            ((TextView) preview).setText(labelOf(key));
        }
        int height = mLayout != null && mLayout.getPreviewHeight() > 0 ? mLayout.getPreviewHeight()
                : getResources().getDimensionPixelSize(R.dimen.keyboard_preview_height);
        int offset = mLayout != null ? mLayout.getPreviewOffset() : 0;
        int[] at = offsetIn(host);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(key.width, height);
        lp.leftMargin = at[0] + key.x;
        // The preview sits one preview height above the key, moved down by the layout's offset,
        // and never goes above the host's top.
        lp.topMargin = Math.max(0, at[1] + getPaddingTop() + key.y - height + offset);
        host.addView(preview, lp);
        mPreview = preview;
    }

    /** The nearest FrameLayout above this view: previews and mini keyboards are laid over it. */
    private FrameLayout overlayHost() {
        // Walks the whole parent chain, so the host can be several levels up.
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof FrameLayout) {
                return (FrameLayout) p;
            }
        }
        return null;
    }

    /** This view's left and top within the host. */
    private int[] offsetIn(ViewGroup host) {
        int[] offset = new int[2];
        // Adds each view's left and top up to the host. If the host isn't an ancestor, the walk
        // stops at the root.
        for (View v = this; v != host && v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            offset[0] += v.getLeft();
            offset[1] += v.getTop();
        }
        return offset;
    }

    private void dismissPreview() {
        if (mPreview != null && mPreview.getParent() instanceof ViewGroup) {
            ((ViewGroup) mPreview.getParent()).removeView(mPreview);
        }
        mPreview = null;
    }

    /** Closes previews and the mini keyboard and stops every timer. */
    public void closing() {
        // Removes the multi-tap timer without running it, so the listener gets no onMultiTapReset
        // for a running cycle.
        mHandler.removeCallbacks(mLongPress);
        mHandler.removeCallbacks(mRepeat);
        mHandler.removeCallbacks(mMultiTapEnd);
        mMultiTapKey = null;
        mCurrentKey = null;
        dismissPreview();
        dismissMiniKeyboard();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending runnables here stops them from acting on a detached view.
        closing();
        super.onDetachedFromWindow();
    }
}
