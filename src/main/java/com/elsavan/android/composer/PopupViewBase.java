/*
 * A horizontal candidate strip that draws one page of suggestion words side by side, each on a
 * background drawable with an optional number badge and an optional caret or composing bar, and
 * turns touches and page-relative key numbers into picks. setSuggestions resets all state through
 * clear, then stores the list and the per-word width buffers. onDraw lays words out from
 * mStartIndex until the view width is filled, records mMaxX and mNextIndex, and decides which word
 * lies under mTouchX. onTouchEvent only stores mTouchX and invalidates, and on release trySelect
 * forwards the word found by the last draw to the SuggestStripHandler. The paging methods move
 * mStartIndex using widths cached by setWordWidth.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.elsavan.android.hime.HIME;
import com.elsavan.android.hime.R;
import com.elsavan.android.utils.Glog;

import java.util.ArrayList;
import java.util.List;

public class PopupViewBase extends View {

    protected static final String EMPTY_STRING = "";
    /**
     * Shared empty list that clear assigns, so mSuggestions stays non-null after any reset and
     * getListSize returns 0 instead of failing.
     */
    protected static final List<CharSequence> EMPTY_LIST
            = new ArrayList<CharSequence>();

    /**
     * Sentinel for mTouchX meaning no finger is down; onDraw highlights a word only while mTouchX
     * differs from it.
     */
    protected static final int OUT_OF_BOUNDS = -1;

    /**
     * Badge labels for a page. onDraw uses entry indexInPage + 1, so entry 0 is not drawn here,
     * and a page ends before its word count reaches Indexs.length - 1.
     */
    protected static final String[] Indexs = HIME.Factory.HARDWARE_KEYBOARD_WORD_Indexs;

    /**
     * Minimum left and right text padding and minimum total word width; clear reloads both from
     * dimension resources and setWordWidth reads them.
     */
    protected int min_pad_width;
    protected int min_cand_width;

    protected List<CharSequence> mSuggestions = EMPTY_LIST;
    protected int mTouchX = OUT_OF_BOUNDS;
    protected int mSelectedIndex;
    protected int mStartIndex;
    /**
     * Right edge of the last word drawn; ACTION_UP ignores touches at or right of it.
     */
    protected int mMaxX;

    protected boolean mShowBadge;
    protected boolean mNoBadge;
    protected float mBadgeSize;

    protected Drawable mSelectionHighlight;
    protected Drawable mSelectionNormal;
    protected CharSequence mSelectedString;
    protected Rect mBgPadding;

    protected boolean mShowingCompletions;
    /**
     * mMouseDown is true between ACTION_DOWN and ACTION_UP. mScrolled is set by reDraw when the
     * page changes and cleared on ACTION_DOWN, and while set it blocks both highlighting and tap
     * selection.
     */
    protected boolean mMouseDown;
    protected boolean mScrolled;

    /**
     * Makes keyPress feedback fire once per press, even though onDraw runs on every move.
     */
    protected boolean mPlayedSound;

    protected SuggestStripHandler mSuggestStripHandler;
    protected ContainerHandler mContainerHandler;
    /**
     * Start index of the next page as computed by the last onDraw: 0 when the whole list fit on
     * the first page, and -1 after clear before any layout.
     */
    protected int mNextIndex;
    protected int mDefaultIndex;
    protected int mCurrentWordIndex;

    protected int mColorNormal;  // 正常单词的颜色
    protected int mColorOther;  // 是拼音、符号时的颜色
    protected int mColorComponent;  // 是构件时的颜色
    protected int mColorRecommended;
    protected int mColorRecommendedDark;
    protected int mColorRecommendedLight;
    protected String mFirstWordPrefix;  // 首选词前缀，只为拼音编辑状态用
    protected boolean mEnableHighlight; // 是否需要推荐
    protected Paint mPaint;
    protected int mNormalKeyTextColor;

    /**
     * Per-index caches: mWordWidth holds a word's full cell width including padding, with 0
     * meaning not measured yet, and mPadWidth holds the left offset of the text inside that cell.
     */
    protected int[] mWordWidth;
    protected int[] mPadWidth;

    /**
     * When non-null, onDraw reads entries nCaretPos and nCompLen, so the array needs at least five
     * entries.
     */
    protected int[] mExtraInfo; // [nCaretPos]: caret position; [nCompLen]: composing length

    protected static final int nCaretPos = 3;
    protected static final int nCompLen = 4;

    public PopupViewBase(Context context) {
        super(context);
        init(context);
    }

    public PopupViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PopupViewBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void setSuggestStripHandler(SuggestStripHandler suggestStripHandler) {
        Glog.d("PopupViewWord.setComposerHandler:");
        mSuggestStripHandler = suggestStripHandler;
    }

    public void setContainerHandler(ContainerHandler containerHandler) {
        Glog.d("PopupViewWord.setContainerHandler:");
        mContainerHandler = containerHandler;
    }

    public void setTextColor(int color) {
        mNormalKeyTextColor = color;
    }

    /**
     * Styles are read before the paint takes mColorNormal so the loaded color is used, and clear
     * runs last because it reads dimension resources and invalidates the view.
     */
    private void init(Context context) {
        Resources res = context.getResources();
        mSelectionHighlight = HIME.getDrawable(res, R.drawable.badge_item_count_pressed);
        mSelectionNormal = HIME.getDrawable(res, R.drawable.badge_item_count_normal);
        mBadgeSize = res.getDimension(R.dimen.badge_text_size);
        readStyles(context);

        mFirstWordPrefix = "";
        mEnableHighlight = true;

        mPaint = new Paint();
        mPaint.setColor(mColorNormal);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(0);

        setHorizontalFadingEdgeEnabled(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        clear();
    }

    /**
     * Theme 0 selects the dark recommended color and any other value selects the light one.
     */
    public void refreshTheme(int theme) {
        if (theme == 0) {
            mColorRecommended = mColorRecommendedDark;
        } else {
            mColorRecommended = mColorRecommendedLight;
        }
    }

    public void showSettings() {
        if (null != mSuggestStripHandler) mSuggestStripHandler.showSettings();
    }

    /**
     * Records the current pick. Passing a null word keeps the index but drops the string, which
     * stops trySelect from sending the same pick again.
     */
    protected void touchWord(int index, CharSequence word) {
        mSelectedIndex = index;
        mSelectedString = word;
    }

    /**
     * Shifts the canvas to the word's left edge, insets the drawable by half the top padding and a
     * third of the bottom padding, then shifts back so later drawing keeps the original origin.
     * mBgPadding must be set, which onDraw ensures before calling.
     */
    protected void drawBackground(Canvas canvas, Drawable bkg, int x, int wordWidth, int viewHeight) {
        if (null != canvas) {
            canvas.translate(x, 0);
            bkg.setBounds(0, mBgPadding.top / 2, wordWidth, viewHeight - mBgPadding.bottom / 3);
            bkg.draw(canvas);
            canvas.translate(-x, 0);
        }
    }

    /**
     * Draws the badge drawable at the given x, two badge heights down from the top, and restores
     * the canvas translation afterwards.
     */
    protected void drawBadge(Canvas canvas, Drawable badge, int x, int badgeWidth,
            int badgeHeight) {
        if (null != canvas) {
            canvas.translate(x, badgeHeight * 2);
            badge.setBounds(0, 0, badgeWidth, badgeHeight);
            badge.draw(canvas);
            canvas.translate(-x, -badgeHeight * 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // With nothing to show, the method returns early and mMaxX and mNextIndex keep their
        // previous values.
        if (null == mSuggestions || mSuggestions.size() == 0) {
            return;
        }
        int x = 0;
        // Padding is built lazily on the first draw. It starts as spell_info_pad on all four
        // sides, and if the view has a background, that drawable's own padding is written into the
        // rect instead.
        if (null == mBgPadding) {
            int padding = (int) getContext().getResources()
                    .getDimension(R.dimen.spell_info_pad);
            mBgPadding = new Rect(padding, padding, padding, padding);
            if (null != getBackground()) {
                getBackground().getPadding(mBgPadding);
            }
        }

        int count = mSuggestions.size();
        Paint paint = mPaint;
        int y = getHeight();

        Drawable selectionDrawable;

        int viewWidth = getWidth();  // view width
        int viewHeight = getHeight();

        int descent = (int) paint.descent();
        // Centers the text vertically. For example, a height of 100, a text size of 40 and a
        // descent of 10 give (100 + 40 - 10) / 2 = 65.
        int baseline = (int) (y + paint.getTextSize() - descent) / 2;

        int i;
        // Lays words out left to right from the page start, with x holding the running left edge.
        for (i = mStartIndex; i < count; i++) {
            CharSequence suggest = mSuggestions.get(i);
            // Empty entries are skipped without using up width, but the badge number still comes
            // from i - mStartIndex, so the numbering skips a slot.
            if (suggest.length() == 0) {
                continue;
            }

            paint.setUnderlineText(false);
            String sign = suggest.toString();
            // Only the first word of the page gets the prefix. setWordWidth measures an index only
            // while its slot is 0, so the cached width is that of the string passed the first time
            // the index was measured.
            if (i == mStartIndex) {
                sign = mFirstWordPrefix + sign;
            }

            if (setWordWidth(sign, i) < 0) continue;

            int wordWidth = mWordWidth[i];
            int padWidth = mPadWidth[i];
            // The first word of a page is drawn even when it is wider than the view, so every page
            // shows at least one word. Any later word that would overflow ends the page.
            if (i != mStartIndex && x + wordWidth > viewWidth) {
                break;
            }

            int indexInPage = i - mStartIndex;
            // A page also ends when no badge label is left for the next slot.
            if (indexInPage + 1 >= Indexs.length) break;

            if (null != canvas) {
                int suggestCode = sign.codePointAt(0);
                // A word can light up only if the view is enabled, its text ends inside the view,
                // there has been no page change since the finger went down, and a touch is active.
                boolean inWindow = isEnabled()
                        && ((x + wordWidth - padWidth) < viewWidth) && (mScrolled == false) && (mTouchX != OUT_OF_BOUNDS);

                boolean lightup = false;
                if (inWindow) {
                    // The touched cell is [x, x + wordWidth). With widths 80 and 120, a touch at
                    // 150 falls in the second cell, which spans 80 to 200.
                    lightup = (mTouchX >= x && mTouchX < x + wordWidth);
                }

                if (lightup) {
                    selectionDrawable = mSelectionHighlight;
                    drawBackground(canvas, selectionDrawable, x, wordWidth, viewHeight);
                    // The touched word is chosen during drawing, which is why ACTION_UP relies on
                    // the mSelectedString set here.
                    touchWord(i, sign);
                    // Sends the key-press feedback once, on the first draw that finds a word under
                    // a finger that is still down.
                    if (mMouseDown && !mPlayedSound) {
                        mPlayedSound = true;
                        if (null != mContainerHandler) {
                            mContainerHandler.keyPress();
                        }
                    }
                } else {
                    selectionDrawable = mSelectionNormal;
                    drawBackground(canvas, selectionDrawable, x, wordWidth, viewHeight);
                }

                // draw the info line
                if (mExtraInfo != null) {
                    // The bar starts at the measured width of sign up to the caret, shifted by the
                    // prefix length because the prefix is drawn before the word. It runs to the
                    // end of the composing span, or, when the composing length is 0, spans a fixed
                    // 2.5sp as a caret mark. Vertically it covers 1/5 to 4/5 of the view height.
                    float leftPos = paint.measureText(sign, 0, mExtraInfo[nCaretPos] + mFirstWordPrefix.length()) + x + padWidth;
                    float rightPos;
                    if (mExtraInfo[nCompLen] > 0) {
                        rightPos = paint.measureText(sign, 0, mExtraInfo[nCaretPos] + mExtraInfo[nCompLen] + mFirstWordPrefix.length()) + x + padWidth;
                    } else {
                        rightPos = leftPos + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2.5f, getResources()
                                .getDisplayMetrics());
                    }
                    paint.setColor(HIME.getColor(getResources(), R.color.candidate_badge_normal_color));
                    canvas.drawRect(leftPos, viewHeight / 5, rightPos, viewHeight * 4 / 5,
                            paint);
                }

                // set color like self defined.
                if (i == mDefaultIndex && mEnableHighlight) {
                    paint.setColor(mColorRecommended);
                } else {
                    paint.setColor(mNormalKeyTextColor);
                }
                // Words starting with a code point in U+20000 to U+2FFFF, the Supplementary
                // Ideographic Plane, get a fixed blue that overrides the color chosen above.
                if (suggestCode >= 0x20000 && suggestCode <= 0x2FFFF) {
                    paint.setColor(Color.rgb(100, 100, 255));
                }

                // draw candidate text
                canvas.drawText(sign, 0, sign.length(), x + padWidth, baseline, paint);

                // draw index
                if (mShowBadge && !mNoBadge) {
                    if (indexInPage + 1 < Indexs.length) {
                        // The badge is drawn at the smaller badge size, inset mBadgeSize / 5 from
                        // the cell's left edge and raised a third of the view height above the
                        // baseline. The original size is then restored, because setWordWidth
                        // measures words with this same paint.
                        float origTextSize = paint.getTextSize();

                        if (i == mDefaultIndex && mEnableHighlight) {
                            paint.setColor(HIME.getColor(getResources(), R.color.candidate_badge_focused_color));
                        } else {
                            paint.setColor(HIME.getColor(getResources(), R.color.candidate_badge_normal_color));
                        }

                        paint.setTextSize(mBadgeSize);
                        canvas.drawText(Indexs[indexInPage + 1], 0, Indexs[indexInPage + 1].length(), x + mBadgeSize / 5,
                                baseline - viewHeight / 3, paint);

                        paint.setTextSize(origTextSize);
                    }
                }
            }

            x += wordWidth;
        }

        // After the first page, mNextIndex is the first undrawn index, or count when the page
        // reached the end. If the first page reached the end, 0 marks that the list fits on one
        // page. For example, 5 words from start 3 all drawn give 5.
        mMaxX = x;
        if (mStartIndex == 0 && i >= count) {
            mNextIndex = 0;
        } else {
            mNextIndex = i;
        }

        // When the finger has moved left or right of the view, the selected string is dropped so a
        // release there picks nothing.
        if (OUT_OF_BOUNDS != mTouchX) {
            if (mTouchX >= viewWidth || mTouchX < 0) {
                touchWord(mSelectedIndex, null);
            }
        }
    }

    /**
     * Sums the first caret entries of widths. For example, widths 10, 12 and 8 with caret 2 give
     * 22, and caret 0 gives 0. caret must not exceed widths.length.
     */
    protected int getCaretXPos(float[] widths, int caret) {
        int i = 0;
        float wid = 0.f;

        while (i < caret) {
            wid += widths[i];
            i++;
        }
        return (int) wid;
    }

    /**
     * Reports focus when the selected word or the default word lies within the current page, from
     * mStartIndex up to but not including the next page start computed from the view width.
     */
    @Override
    public boolean isFocused() {
        int last = getNextIndex(mStartIndex, getWidth());
        if (last < 0) return false;

        if (mSelectedIndex >= 0 && mStartIndex <= mSelectedIndex && last > mSelectedIndex) {
            return true;
        }
        if (mDefaultIndex >= 0 && mStartIndex <= mDefaultIndex && last > mDefaultIndex) {
            return true;
        }
        return false;
    }

    public int getDefaultCandidate() {
        return mDefaultIndex;
    }

    /**
     * idx is an index into the whole list. The method returns true whenever the list is non-empty,
     * even if idx is out of range and nothing is picked.
     */
    public boolean pickSuggestion(int idx) {
        int count = getListSize();

        if (count > 0) {
            if (idx >= 0 && idx < count) {
                touchWord(idx, mSuggestions.get(idx));
                trySelect();
            }
            return true;
        }
        return false;
    }

    /**
     * keycode is relative to the page. For example, with start 6 and mNextIndex 11, keycodes 0 to
     * 4 pick words 6 to 10. The method returns true whenever the list is non-empty.
     */
    public boolean selectCandidate(int keycode) {
        int count = getListSize();
        if (count > 0) {
            if (keycode >= 0 && (getEnd(count) - mStartIndex > keycode)) {
                touchWord(mStartIndex + keycode, mSuggestions.get(mStartIndex + keycode));
                trySelect();
            }
        }
        return count > 0;
    }

    /**
     * An empty list leaves everything unchanged. The handler's buffers are used when a handler
     * exists, and setWordWidth indexes them by list position. Fresh arrays sized to the list are
     * made only when no array is held; an array already held is reused as is.
     */
    public void setMoreSuggestions(List<CharSequence> newSuggestions) {
        int count = newSuggestions.size();
        if (count > 0) {
            mSuggestions = newSuggestions;

            if (null != mContainerHandler) {
                mWordWidth = mContainerHandler.getWidthBuffer();
                mPadWidth = mContainerHandler.getPadBuffer();
            }
            if (null == mWordWidth) {
                mWordWidth = new int[count];
            }

            if (null == mPadWidth) {
                mPadWidth = new int[count];
            }
        }
    }

    /**
     * clear runs first, so a null or empty list leaves the strip empty. mDefaultIndex keeps
     * defaultIdx as given, even out of range, in which case the selected string becomes empty.
     */
    public void setSuggestions(List<CharSequence> suggestions, boolean complete, int defaultIdx) {
        clear();
        if (suggestions != null && suggestions.size() != 0) {
            mShowingCompletions = complete;
            setMoreSuggestions(suggestions);
            touchWord(defaultIdx, (defaultIdx < 0) || (mSuggestions.size() <= defaultIdx) ? EMPTY_STRING : mSuggestions.get(defaultIdx).toString());
            mDefaultIndex = defaultIdx;
        }
    }

    /**
     * 仅在硬键盘时，候选词显示数字键
     */
    public void showBadgeCandidate(boolean isHardkeyboard) {
        // Dereferences mSuggestStripHandler without a check, so the handler must be set before
        // this is called.
        mSuggestStripHandler.showBadgeCandidate(isHardkeyboard);
    }

    /**
     * 当从硬键盘触发时
     */
    public void onKeyFromHard(boolean isFromHard) {
        // Dereferences mSuggestStripHandler without a check, so the handler must be set before
        // this is called.
        mSuggestStripHandler.onKeyFromHard(isFromHard);
    }

    public void showBadge(boolean show) {
        mShowBadge = show;
    }

    public void setNoBadge(boolean no) {
        mNoBadge = no;
    }

    public void expandCandidateViewToggle() {
        if (null != mSuggestStripHandler) {
            // Expands only when there are words to show or emoji are showing.
            if (mSuggestions.size() > 0 || mSuggestStripHandler.isShowEmoji()) {
                mSuggestStripHandler.setCandidateWordExpand(true);
            }
        }
    }

    public boolean expandCandidateViewHide() {
        if (null != mSuggestStripHandler) return mSuggestStripHandler.verticalSuggestHide();
        return false;
    }

    /**
     * Returns to the first page with no touch, selection or default. mNextIndex -1 marks that no
     * layout has run yet, and setNext treats it as 0. Also hides the container's expand button and
     * item counter and reloads the width minimums.
     */
    public void clear() {
        mSuggestions = EMPTY_LIST;
        mTouchX = OUT_OF_BOUNDS;
        mSelectedString = null;
        mSelectedIndex = -1;
        mMaxX = 0;
        mStartIndex = 0;
        mNextIndex = -1;
        mDefaultIndex = -1;
        setScrollX(0);
        if (null != mContainerHandler) {
            mContainerHandler.enableButtonExpand(false);
            mContainerHandler.showItemCounter(false);
        }

        min_pad_width = (int) getContext().getResources().getDimension(R.dimen.min_pad_width);
        min_cand_width = (int) getContext().getResources().getDimension(R.dimen.min_cand_width);

        mPlayedSound = false;
        invalidate();
    }

    /**
     * Sends the pick as a non-emoji choice, then drops the string so a second call picks nothing.
     */
    protected void trySelect() {
        if (null != mSelectedString && null != mSuggestStripHandler) {
            mSuggestStripHandler.pickSuggestion(mSelectedString.toString(), mSelectedIndex, false);
        }
        touchWord(mSelectedIndex, null);
    }

    /**
     * Accepts a vertical position from the top edge down to twice the view height, so a slightly
     * low release still counts, while any negative y is rejected.
     */
    protected boolean getTouchInBoundaryY(int touchY) {
        return 0 <= touchY && touchY < getHeight() * 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Each touch marks input as not coming from the hardware keyboard. The event is always
        // consumed, and the word under the finger is found by the next onDraw.
        int action = me.getAction();
        int x = (int) me.getX();
        int y = (int) me.getY();

        mTouchX = x;
        onKeyFromHard(false);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mMouseDown = true;
                mScrolled = false;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                if (mSuggestions.size() > 0 && getTouchInBoundaryY(y)) {
                    invalidate();
                } else {
                    removeHighlight();
                }
                break;

            case MotionEvent.ACTION_UP:
                mPlayedSound = false;
                mMouseDown = false;    // 先开后关, onDraw用到此mouseDown

                // A release picks a word only if no page change happened during this press, the
                // list is non-empty, x is left of the last drawn word's right edge, and y is
                // within the vertical tolerance.
                boolean inBound = !mScrolled && mSuggestions.size() > 0
                        && x < mMaxX && getTouchInBoundaryY(y);
                if (inBound) {
                    trySelect();
                } else if (y >= 0 || -y <= getHeight()) {
                    getHeight();
                }
                // Clears the touch so the next draw shows no highlight.
                removeHighlight();
                mCurrentWordIndex = OUT_OF_BOUNDS;
                break;
        }
        return true;
    }

    protected void removeHighlight() {
        mTouchX = OUT_OF_BOUNDS;
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mCurrentWordIndex = OUT_OF_BOUNDS;
    }

    /**
     * Maps styleable indices 0 to 4 to the five colors in order. Only attributes present in the
     * style are visited, so an absent attribute leaves its field at 0, while red is used for an
     * attribute that is present but has no color.
     */
    private void readStyles(Context context) {
        final TypedArray a = context.obtainStyledAttributes(
                R.style.PopupViewWord, R.styleable.PopupViewWord);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int index = a.getIndex(i);
            switch (index) {
                case 0:
                    mColorComponent = a.getColor(index, Color.RED);
                    break;
                case 1:
                    mColorNormal = a.getColor(index, Color.RED);
                    break;
                case 2:
                    mColorOther = a.getColor(index, Color.RED);
                    break;
                case 3:
                    mColorRecommendedDark = a.getColor(index, Color.RED);
                    break;
                case 4:
                    mColorRecommendedLight = a.getColor(index, Color.RED);
                    break;
            }
        }
        a.recycle();
    }

    public int getListSize() {
        return mSuggestions.size();
    }

    public void enableHighlight(boolean enable) {
        mEnableHighlight = enable;
    }

    public List<CharSequence> getSuggestion() {
        return mSuggestions;
    }

    /**
     * Returns -1 for an empty word and 0 otherwise, measuring only while the slot is 0. A cell is
     * the text width plus padding on both sides, but never less than min_cand_width, with the text
     * centered. With pad 10 and minimum 80, text 30 gives width 80 and pad 25, and text 70 gives
     * width 90 and pad 10.
     */
    protected int setWordWidth(CharSequence suggest, int i) {
        if (suggest.length() == 0) return -1;
        if (mWordWidth[i] == 0) {
            int wordWidth = (int) mPaint.measureText(suggest, 0, suggest.length());
            int padWidth = min_pad_width;
            if (wordWidth + min_pad_width * 2 >= min_cand_width) {
                wordWidth = wordWidth + min_pad_width * 2;
            } else {
                padWidth = (min_cand_width - wordWidth) / 2;
                wordWidth = min_cand_width;
            }
            mWordWidth[i] = wordWidth;
            mPadWidth[i] = padWidth;
        }
        return 0;
    }

    public int getPageIndex() {
        return mStartIndex;
    }

    protected int getEnd(int count) {
        // A positive mNextIndex ends the page. Otherwise, 0 for a single page or -1 before layout,
        // the page runs to the end of the list.
        return (mNextIndex > 0 ? mNextIndex : count);
    }

    // 得到index下一个的开始index
    private int getNextIndex(int idx, int scrollX) {
        if (null == mSuggestions) return -1;
        int count = mSuggestions.size();
        if (count <= 0 || idx >= count) return -1;

        if (getWidth() != 0) {
            scrollX = getWidth();
        }

        int width = 0;
        int i;
        for (i = idx; i < count; i++) {
            CharSequence suggest = mSuggestions.get(i);
            if (setWordWidth(suggest, i) < 0) continue;

            width += mWordWidth[i];
            if (scrollX < width) {
                break;
            }
        }
        // always advance by at least one word
        if (i == idx) i++;
        if (i >= count) i = count;
        return i;
    }

    /**
     * Moves mStartIndex to the old mNextIndex and stores the following page start. It returns
     * false when that start is already at or past the end, and it does not redraw.
     */
    public boolean setNext(int scrollX) {
        int idx = 0;

        if (mNextIndex < 0) mNextIndex = 0;
        idx = getNextIndex(mNextIndex, scrollX);
        if (idx >= 0) {
            mStartIndex = mNextIndex;
            if (mStartIndex == idx) {
                mNextIndex = idx + 1;
            } else {
                mNextIndex = idx;
            }
            return true;
        }
        return false;
    }

    private void setStartIndex(int idx, boolean draw) {
        mStartIndex = idx;
        reDraw(draw);
    }

    /**
     * Advances to the stored next page start, or wraps to the first page when that start is past
     * the end. mNextIndex itself is refreshed by the next onDraw.
     */
    public boolean scrollNext(boolean draw) {
        Glog.d("PopupViewWord.scrollNext: current=" + mStartIndex + ", next=" + mNextIndex + ", suggestion size=" + mSuggestions.size() + ", view width=" + getWidth());
        int idx = getNextIndex(mNextIndex, 0);
        if (idx >= 0) {
            if (mNextIndex == idx) return false;

            setStartIndex(mNextIndex, draw);
        } else if (mNextIndex > 0) {
            setStartIndex(0, draw);
        } else {
            return false;
        }
        return true;
    }


    // 获取前一页的开始index
    private int getPrevIndex() {
        int idx = 0;

        if (mSuggestions != null && mSuggestions.size() > 0) {
            if (mStartIndex <= 0) return -1;

            // 能到这里mStartIndex一定是大于0的
            int viewWidth = getWidth();

            int width = 0;
            for (idx = mStartIndex; idx >= 0; idx--) {
                CharSequence suggest = mSuggestions.get(idx);
                if (setWordWidth(suggest, idx) < 0) continue;
                width += mWordWidth[idx];
                if (viewWidth < width) break;
            }
            return idx;
        }
        return -1;
    }

    /**
     * Clamps the start into the list, then moves back to getPrevIndex's result, or to 0 when that
     * is -1. It always returns true and does not redraw.
     */
    public boolean setPrev() {
        int idx = 0;
        if (mStartIndex >= mSuggestions.size()) {
            mStartIndex = mSuggestions.size() - 1;
        }

        idx = getPrevIndex();
        if (idx >= 0) {
            if (mStartIndex > idx) {
                mStartIndex = idx;
            }
        } else {
            mStartIndex = 0;
        }

        return true;
    }

    /**
     * The backward walk matches getPrevIndex. Running past index 0 jumps to the first page and
     * always redraws, whatever draw is.
     */
    public void scrollPrev(boolean draw) {
        Glog.d("PopupViewWord.scrollNext: currint=" + mStartIndex + ", next=" + mNextIndex);
        if (null == mSuggestions || mSuggestions.size() <= 0) return;

        int viewWidth = getWidth();
        int count = mSuggestions.size();
        int idx;
        int width = 0;

        if (mStartIndex > 0) {  // 向左还有
            for (idx = mStartIndex; idx >= 0; idx--) {
                CharSequence suggest = mSuggestions.get(idx);
                if (setWordWidth(suggest, idx) < 0) continue;
                width += mWordWidth[idx];
                if (viewWidth < width) {
                    break;
                }
            }
            if (idx < 0) {
                setStartIndex(0, true);
            } else if (mStartIndex > idx) {
                setStartIndex(idx, draw);
            }
        } else if (mStartIndex == 0) { // wrap around to the start of the last page
            width = 0;
            idx = 0;
            for (int i = 0; i < count; i++) {
                CharSequence suggest = mSuggestions.get(i);
                if (setWordWidth(suggest, i) < 0) continue;
                width += mWordWidth[i];
                if (viewWidth < width) {
                    width = mWordWidth[i];
                    idx = i;
                }
            }
            setStartIndex(idx, draw);
        }
    }

    /**
     * Setting mScrolled blocks highlighting and tap selection until the next ACTION_DOWN. The
     * container is then told the new page start and the list size.
     */
    protected void reDraw(boolean draw) {
        if (draw) {
            mScrolled = true;
            if (null != mContainerHandler) mContainerHandler.setCurrentIndex(mStartIndex, mSuggestions.size());
            invalidate();
        }
    }

    /**
     * Callbacks into the hosting container. This class calls only setCurrentIndex,
     * enableButtonExpand, getWidthBuffer, getPadBuffer, keyPress() and showItemCounter.
     */
    public interface ContainerHandler {
        void setCurrentIndex(int index, int listSize);

        void enableButtonExpand(boolean enable);

        void enableButtonSpell(boolean enable);

        void enableButtonEmoji(boolean enable);

        void enableButtonInfo(boolean enable);

        boolean nextPage(boolean change);

        boolean prevPage(boolean cycle);

        int[] getWidthBuffer();

        int[] getPadBuffer();

        void keyPress(int keycode);

        void keyPress();

        void showItemCounter(boolean enable);
    }

    /**
     * Callbacks to the owner of the strip. This class calls pickSuggestion,
     * setCandidateWordExpand, showSettings, verticalSuggestHide, showBadgeCandidate, onKeyFromHard
     * and isShowEmoji.
     */
    public interface SuggestStripHandler {
        void pickSuggestion(String suggestion, int index, boolean fromEmoji);

        void setCandidateWordExpand(boolean isExpand);

        void pickSpells(String spells, int index, int spellEndIndex);

        void putTone(int tone, boolean put);

        void showSettings();

        void disableEmoji();

        boolean onShowEmoji(int emojiID, boolean isKeyDown);

        boolean verticalSuggestHide();

        void showBadgeCandidate(boolean isHardkeyboard);

        void setCandidatWordExpandButtonActive(boolean isButtonActive);

        void onChangeEmojiSkin(int skinIndex, boolean prompt);

        void onKeyFromHard(boolean isFromHard);

        boolean isShowEmoji();
    }

}
