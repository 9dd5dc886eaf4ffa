/*
 * A button that can draw a small index label in its top-left corner. setBadgeType picks the label
 * set (emoji or word indexes), setIndex picks the entry, and showBadge turns drawing on and
 * repaints only when the flag changes. setFocusedIndex records whether this button's index equals
 * the focused one, and that flag selects the colour on the next draw.
 */
package com.elsavan.android.hime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class HIMButton extends AppCompatButton {
    // for emoji page: index 0: title; index 1: emoji item
    public final static int INDEX_EMOJI_TITLE = 0;
    public final static int INDEX_EMOJI_ITEM = 1;

    /**
     * Defaults to the emoji labels until setBadgeType is called.
     */
    protected String[] Indexs = HIME.Factory.HARDWARE_KEYBOARD_EMOJI_Indexs;
    protected int mIndex;
    protected int mIndexType;
    protected boolean mShowBadge;
    protected boolean mFocusedIndex;

    public HIMButton(Context context) {
        super(context);
    }

    public HIMButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public HIMButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setFocusedIndex(int focusedIndex) {
        // Only records the comparison; a repaint must come from elsewhere.
        mFocusedIndex = (mIndex == focusedIndex);
    }

    public void showBadge(boolean showBadge) {
        if (mShowBadge != showBadge) {
            mShowBadge = showBadge;
            invalidate();
        }
    }

    public void setBadgeType(int indexType) {
        // Any type other than INDEX_EMOJI_TITLE selects the word labels.
        if (indexType != INDEX_EMOJI_TITLE)
            Indexs = HIME.Factory.HARDWARE_KEYBOARD_WORD_Indexs;
        else
            Indexs = HIME.Factory.HARDWARE_KEYBOARD_EMOJI_Indexs;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null)
            return;

        // Entry 0 of the label array is skipped: mIndex 0 draws Indexs[1]. With ten labels, only
        // mIndex 0 to 8 get a badge.
        int Index = mIndex + 1; // index starting from zero
        if (Indexs != null && mShowBadge && Index > 0 && Index < Indexs.length) {
            int width = getWidth();
            int height = getHeight();
            float textSize = getResources().getDimension(R.dimen.badge_text_size);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(0);
            if (mFocusedIndex)
                paint.setColor(HIME.getColor(getResources(), R.color.candidate_badge_focused_color));
            else
                paint.setColor(HIME.getColor(getResources(), R.color.candidate_badge_normal_color));
            paint.setTextSize(textSize);
            // Drawn a fifth of the text size from the left edge with its baseline at a third of
            // the height; for example, a text size of 15 and a height of 90 give x = 3 and
            // baseline 30.
            canvas.drawText(Indexs[Index], 0, Indexs[Index].length(), textSize / 5, height / 3, paint);
        }
    }
}
