/*
 * Draws a single line of composing text: only the first suggestion is rendered, in a font loaded
 * from the app assets, with an optional colored bar marking a span of it. setExtrainfo supplies
 * that span; setSuggestions and clear both drop it, so it must be set again after each new list.
 * onMeasure sizes the view to that one string. trySelect hands the selected string to the strip
 * handler and asks the container for the previous page when item 0 is chosen.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.elsavan.android.hime.HIME;
import com.elsavan.android.hime.HIMEManager;
import com.elsavan.android.hime.R;
import com.elsavan.android.utils.Glog;

import java.util.List;

public class PopupViewSpell extends PopupViewBase {

    private Typeface mTypeface;
    private Paint.FontMetricsInt mFontMetricsInt;
    /**
     * Tone counter; it starts at -1 so the first selectTone sends 0.
     */
    private int mToneCnt;

    public PopupViewSpell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupViewSpell(Context context) {
        super(context);
        init(context);
    }

    public PopupViewSpell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PopupViewSpell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Order matters: typeface and text size are set on mPaint before the font metrics are read, so
     * the cached metrics used by onMeasure match the paint used for drawing. The base class
     * highlight is switched off.
     */
    private void init(Context context) {
        mToneCnt = -1;
        String font_file_name = "fonts/624-20150307.ttf";
        mTypeface = Typeface.createFromAsset(context.getAssets(), font_file_name);
        Glog.d("PopupViewSpell: typeface=" + mTypeface);
        mPaint.setTypeface(mTypeface);

        mSelectionNormal = HIME.getDrawable(context.getResources(), R.drawable.composing_area_bg);

        float font_size = getResources().getDimension(R.dimen.composing_spell_info_size);
        mPaint.setTextSize(font_size);
        mFontMetricsInt = mPaint.getFontMetricsInt();

        mEnableHighlight = false;
    }

    public void refreshTheme() {
        HIMEManager manager = HIMEManager.getInstance(HIME.getInstance());
        setBackgroundResource(manager.getResIdComposingBg());
        setTextColor(manager.getColorLetterKeyFg());
    }

    /**
     * Reports the selection unless the touch scrolled; picking item 0 also asks the container for
     * the previous page. touchWord runs in every case.
     */
    @Override
    protected void trySelect() {
        if (!mScrolled && mSelectedString != null && mSuggestStripHandler != null) {
            mSuggestStripHandler.pickSpells(mSelectedString.toString(), 0, mSelectedIndex);
        }

        if (mSelectedIndex == 0 && mContainerHandler != null) {
            mContainerHandler.prevPage(true);
        }

        touchWord(mSelectedIndex, "");
    }

    /**
     * Marks input as not from a hard key and returns false, so this view handles no touches
     * itself.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        onKeyFromHard(false);

        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (mSuggestions == null || mSuggestions.size() == 0) {
            return;
        }

        // Computed once: start with spell_info_pad on all four sides, then let the background's
        // own padding overwrite it if a background exists.
        if (mBgPadding == null) {
            float pad = getContext().getResources().getDimension(R.dimen.spell_info_pad);
            int pad_i = (int)(pad);
            mBgPadding = new Rect(pad_i, pad_i, pad_i, pad_i);
            if (getBackground() != null)
                getBackground().getPadding(mBgPadding);
        }

        int pad_x = 0;
        pad_x = mBgPadding.left;

        Paint paint = mPaint;

        int view_height = getHeight();

        float text_size = paint.getTextSize();
        int descent = (int) paint.descent();

        // Centers the text vertically: height 60, text size 30 and descent 6 give a baseline of
        // (60+30-6)/2 = 42.
        int baseline = (int) (view_height + text_size - descent) / 2;

        int touch_x = pad_x;

        CharSequence charSequence = mSuggestions.get(0);

        paint.setUnderlineText(false);

        String word = charSequence.toString();

        setWordWidth(word, 0);

        if (canvas != null) {
            int first_char = word.codePointAt(0);

            pad_x = mPadWidth[0];
            touch_x += pad_x;

                // mExtraInfo[3] counts characters after the prefix up to the bar's start, and [4]
                // is the bar's length in characters. With a length of 0 or less, a 2.5sp wide bar
                // is drawn at the start instead. The bar runs from a fifth to four fifths of the
                // height, e.g. 12 to 48 for a height of 60.
                if (mExtraInfo != null) {
                    float y = view_height / 5;
                    float x = (float)touch_x;
                    float x1 = x + paint.measureText(word, 0, mFirstWordPrefix.length() + mExtraInfo[3]);

                    float x2;
                    if (mExtraInfo[4] > 0) {
                        x2 = x + paint.measureText(word, 0, mFirstWordPrefix.length() + mExtraInfo[3] + mExtraInfo[4]);
                   } else {
                        x2 = x1 + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2.5f, getResources().getDisplayMetrics());
                    }

                    paint.setColor(HIME.getColor(getResources(), R.color.candidate_badge_normal_color));
                    canvas.drawRect(x1, y, x2, view_height * 4 / 5, paint);

                }

            // Resets the color after the bar so the text is drawn in the normal key color.
            paint.setColor(mNormalKeyTextColor);

            canvas.drawText(word, 0, word.length(), touch_x, baseline, paint);
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
    }

    @Override
    public void setSuggestions(List<CharSequence> suggestions, boolean typedWordValid, int defaultIndex) {
        if (suggestions != null)
            Glog.i("PopupViewSpell.setSuggestions: deault index=" + mDefaultIndex + ", size=" + suggestions.size());
        super.setSuggestions(suggestions, typedWordValid, defaultIndex);
        mExtraInfo = null;
    }

    public void setExtrainfo(int[] extra_info) {
        mExtraInfo = extra_info;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Glog.d("PopupViewSpell.onMeasure: str=" + mSuggestions.toString());

        // Height is one text line from font top to bottom plus vertical padding. Width measures
        // the first suggestion, the one drawn, plus horizontal padding, rounded to the nearest
        // pixel; an empty list gives width 0.
        int predict_min_height = mFontMetricsInt.bottom - mFontMetricsInt.top +
                getPaddingTop() + getPaddingBottom();

        float predict_min_width = 0;

        if (mSuggestions != null && mSuggestions.size() != 0) {
            int cnt = getPaddingLeft() + getPaddingRight();
            String str = mSuggestions.get(0).toString();
            predict_min_width = mPaint.measureText(str, 0, str.length());
            predict_min_width += cnt;
        }

        // Example: a text width of 100.4 plus padding of 8 gives 108.4, stored as 108.
        setMeasuredDimension((int)(predict_min_width+0.5f), predict_min_height);
    }

    /**
     * Each call advances the counter and sends the new value to the handler; apart from init,
     * nothing in this class resets it.
     */
    public void selectTone() {
        ++mToneCnt;
        if (mSuggestStripHandler != null) {
            mSuggestStripHandler.putTone(mToneCnt, false);
        }
    }

    /**
     * True when any of these Build fields matches one of the listed emulator naming patterns.
     */
    private static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("Android/sdk_google")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals( Build.PRODUCT );
    }

    /**
     * Both methods only report whether there is anything to move through; neither moves anything.
     */
    public boolean prevSpell() {
        return (getListSize() > 0);
    }

    public boolean nextSpell() {
        return (getListSize() > 0);
    }

    /**
     * Also drops the bar span and zeroes the stored minimum widths.
     */
    @Override
    public void clear() {
        super.clear();
        mExtraInfo = null;
        min_pad_width = 0;
        min_cand_width = 0;
    }
}
