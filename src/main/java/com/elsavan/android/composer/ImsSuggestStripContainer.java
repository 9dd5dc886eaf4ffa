/*
 * Shows expanded candidates as five vertical word columns plus three buttons in a popup, paging
 * through one shared list. Create inflates the layout, and initStripViews binds columns and
 * buttons from resource id arrays. setSuggestionsVertical hands the same list to every column and
 * defers paging to the next draw. setNextPage gives each column the next page number, then
 * setButtonState enables the prev or next button from the first and last columns' indexes. The
 * line, page and candidate navigation methods read those button states to decide whether to turn
 * pages, while mButtons[1] stays disabled.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.elsavan.android.hime.HIME;
import com.elsavan.android.hime.R;
import com.elsavan.android.utils.Glog;

import java.util.List;

public class ImsSuggestStripContainer extends ImsSuggestStripBase
        implements android.view.View.OnTouchListener, PopupViewBase.ContainerHandler {
    /**
     * Five columns, filled in resource order; column 0 and column 4 decide button states and the
     * list size.
     */
    private PopupViewWordVertical[] mCandidates;
    private ImageButton[] mButtons;
    /**
     * Per-word width buffers sized to the current list and handed to columns through
     * getWidthBuffer and getPadBuffer.
     */
    private int[] mWordWidth;
    private int[] mPadWidth;
    private int mWordSize;
    /**
     * Set when a new list arrives; onDraw consumes it to lay out the first page.
     */
    private boolean mNeedSetPage;

    public ImsSuggestStripContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static public ImsSuggestStripContainer Create(Context context) {
        ImsSuggestStripContainer result = null;
        try {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The layout root must be this class; any inflate or cast failure is logged and null
            // is returned.
            result = (ImsSuggestStripContainer)
                    inflater.inflate(R.layout.candidate_expand, null);
            result.initStripViews(context);
        } catch (Exception e) {
            Glog.e("ImsSuggestStripContainer.Create error:" + e);
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public void refreshTheme() {
        final int theme = HIME.getPreference().getKeyboardTheme();
        PopupViewWordVertical[] temp = mCandidates;
        for (int i = 0; i < temp.length; ++i) {
            if (temp[i] != null)
                temp[i].refreshTheme(theme);
        }
    }

    public void setSuggestStripHandler(ImsComposer mIMS) {
        super.setSuggestStripHandler(mIMS);
        for (PopupViewWordVertical p : mCandidates) {
            p.setSuggestStripHandler(mIMS);
        }
    }

    public boolean showBadge(boolean show) {
        if (super.showBadge(show)) {
            for (PopupViewWordVertical p : mCandidates) {
                if (p != null)
                    p.showBadge(p.isFocused() && show);
            }
            return true;
        }
        return false;
    }

    public void initStripViews(Context context) {
        super.initStripViews(context);
        // Array sizes must match the lengths of the resource id arrays, or setSuggestionView
        // leaves every slot null.
        mCandidates = new PopupViewWordVertical[5];
        mButtons = new ImageButton[3];

        try {
            setSuggestWordView(R.array.expend_views, HIME.getComposer());
            setSuggestButton(R.array.expend_buttons);
        } catch (Exception e) {
            Glog.e("ImsSuggestStripContainer.initViews error:" + e);
            e.printStackTrace();
        }
    }

    private void setOnTouchListener(View v) {
        if (v != null) v.setOnTouchListener(this);
    }

    private void setSuggestionView(int id, View[] v) {
        Glog.d("ImsSuggestStripContainer.setSuggestionVew: v length=" + v.length);
        int[] arry = getIntArry(id);
        // Only empty slots are looked up, so a later call keeps views already found and does not
        // add the touch listener twice.
        if (arry.length != v.length) {
            Glog.e("ImsSuggestStripContainer.setSuggestionView: "
                    + "Resource length no match, int array="
                    + arry.length + ", allocated array=" + v.length);
        } else {
            for (int i = 0; i < v.length; ++i) {
                if (v[i] == null) {
                    v[i] = findViewById(arry[i]);
                    setOnTouchListener(v[i]);
                }
            }
        }
    }

    private void setSuggestButton(int id) {
        setSuggestionView(id, mButtons);
        // The middle button is always disabled.
        mButtons[1].setEnabled(false);
    }

    private void setSuggestWordView(int id, ImsComposer composer) {
        setSuggestionView(id, mCandidates);
        for (PopupViewWordVertical w : mCandidates) {
            if (w != null)
                w.setContainerHandler(this);
        }
    }

    private int[] getIntArry(int id){
        TypedArray typed;
        typed = getResources().obtainTypedArray(id);
        int[] arry = new int[typed.length()];
        // A missing entry maps to id 0; the typed array is recycled once all ids are copied.
        for (int i = 0; i < arry.length; ++i)
            arry[i] = typed.getResourceId(i, 0);
        typed.recycle();
        return arry;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // A touch clears the hardware-key selection state
        mCandidates[0].onKeyFromHard(false);
        // Paging acts on ACTION_DOWN only, with a key-press feedback call first, and makes the
        // first column's start index the new default.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v == mButtons[0]) {
                keyPress();
                setPrevPage(true, true);
            } else if (v == mButtons[2]) {
                keyPress();
                setNextPage(true, true);
            }
        }
        // Returning false lets the touched view still process the event itself.
        return false;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paging runs here rather than in setSuggestionsVertical, because it measures against the
        // laid-out widths of this view and the prev button.
        if (mNeedSetPage) {
            mNeedSetPage = false;
            setNextPage(false, true);
        }
    }

    public void setTextColor(int color) {
        for (PopupViewWordVertical v : mCandidates) {
            if (v != null)
                v.setTextColor(color);
        }
    }

    public void hide() {
        for (PopupViewWordVertical pv : mCandidates) {
            if (pv != null) pv.clear();
        }
        super.hide();
    }

    public void invalidate() {
        super.invalidate();
        if (mCandidates != null) {
            for (PopupViewWordVertical pv : mCandidates) {
                if (pv != null) pv.invalidate();
            }
        }
    }

    /**
     * Reports the first column's start index and the list size to the composer. It then enables
     * prev only when column 0 does not start at index 0, and next only when column 4 has a nonzero
     * next index still inside the list.
     */
    private void setButtonState(boolean showItemCount) {
        if (mCandidates[0] != null) {
            mComposer = HIME.getComposer();
            if (mComposer != null) {
                mComposer.setSuggestionInfo(mCandidates[0].mStartIndex,
                        mCandidates[0].mSuggestions.size());
            }
            if (mCandidates[0].mStartIndex == 0)
                mButtons[0].setEnabled(false);
            else
                mButtons[0].setEnabled(true);
        }
        if (mCandidates[4] != null) {
            final int nextIndex = mCandidates[4].mNextIndex;
            if (nextIndex == 0
                    || nextIndex >= mCandidates[4].mSuggestions.size())
                mButtons[2].setEnabled(false);
            else
                mButtons[2].setEnabled(true);
        }
    }

    private void setNextPage(boolean invalidate, boolean doDefault) {
        // Columns may use the strip width minus one button width.
        int maxWidth = getWidth() - mButtons[0].getWidth();
        for (PopupViewWordVertical pv : mCandidates) {
            if (pv != null) {
                // mCurrentPage is bumped once per column, so with five columns a call starting at
                // 5 assigns pages 6 to 10 and leaves 10.
                pv.setPage(++mCurrentPage, maxWidth);
                if (invalidate)
                    pv.invalidate();
                // The default moves to the first column's start index, read after that column
                // already got its new page.
                if (doDefault)
                    pv.setDefaultIndex(mCandidates[0].mStartIndex);
                pv.showBadge(pv.isFocused() && mShowBadge);
            }
        }
        setButtonState(invalidate);
    }

    private void setPrevPage(boolean invalidate, boolean doDefault) {
        // Steps back two screens of columns so the increments in setNextPage land on the previous
        // screen: from 10, 10 - 5*2 = 0, then pages 1 to 5.
        mCurrentPage -= mCandidates.length * 2;
        setNextPage(invalidate, doDefault);
    }

    public List<CharSequence> getSuggestion() {
        return (mCandidates == null || mCandidates[0] == null) ? null : mCandidates[0].getSuggestion();
    }

    public void setSuggestionsVertical(List<CharSequence> stringList,
            boolean bUsePredict, int cFirstCompsCount, boolean SingleChar)  {
        super.setSuggestionsVertical(stringList, bUsePredict, cFirstCompsCount, SingleChar);
        // The list may have shrunk in the base filter, so buffers are sized after it runs.
        allocBuffer(stringList.size());
        for (PopupViewWordVertical pv : mCandidates) {
            if (pv != null)
                pv.setSuggestions(stringList, bUsePredict, cFirstCompsCount);
        }
        mNeedSetPage = true;
    }


    public boolean pickSuggestion(int nIndex) {
        return mCandidates[0].pickSuggestion(nIndex);
    }

    /**
     * With no focused column, getFocusIndex returns 5 and nothing is selected. It still returns
     * true for a non-empty list.
     */
    public boolean selectCandidate(int nIndex){
        if (mCandidates[0].getListSize() > 0) {
            int n = getFocusIndex();
            if (n >= 0 && n <= 4) {
                mCandidates[n].selectCandidate(nIndex);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first focused column, or the column count, 5, when none is focused.
     */
    private int getFocusIndex() {
        for (int i = 0; i < mCandidates.length; ++i) {
            if (mCandidates[i] != null && mCandidates[i].isFocused())
                return i;
        }
        return mCandidates.length;
    }

    private void setDefault(int defaultIndex, int listSize) {
        // An out-of-range index, such as the -1 callers pass when no page turn happened, only
        // refreshes badges and redraws.
        if (defaultIndex >= 0 && defaultIndex < listSize) {
            for (PopupViewWordVertical v : mCandidates) {
                if (v != null)
                    v.setDefaultIndex(defaultIndex);
            }
        }
        for (PopupViewWordVertical v : mCandidates) {
            if (v != null) {
                v.showBadge(v.isFocused() && mShowBadge);
                v.invalidate();
            }
        }
    }

    public boolean prevLine() {
        if (mCandidates[0].getListSize() > 0) {
            int listSize = mCandidates[0].getListSize();
            int index = getFocusIndex();
            int defaultIndex = -1;
            // With no focused column nothing changes, but true is still returned for a non-empty
            // list.
            if (index < mCandidates.length) {
                // From the first column, move to the last column of the previous page if that page
                // exists; otherwise focus the column to the left.
                if (index == 0) {
                    if (mButtons[0].isEnabled()) {
                        prevPage(false);
                        defaultIndex = mCandidates[4].getPageIndex();
                    }
                } else {
                    defaultIndex = mCandidates[index - 1].getPageIndex();
                }
                setDefault(defaultIndex, listSize);
            }
            return true;
        }
        return false;
    }

    public boolean nextLine() {
        if (mCandidates[0].getListSize() > 0) {
            int listSize = mCandidates[0].getListSize();
            int index = getFocusIndex();
            int defaultIndex = -1;
            if (index < mCandidates.length) {
                // From the last column, turn to the next page and focus its first column; at the
                // list end the focus stays put.
                if (index == 4) {
                    if (mButtons[2].isEnabled()) {
                        nextPage(false);
                        defaultIndex = mCandidates[0].getPageIndex();
                    }
                } else {
                    defaultIndex = mCandidates[index+1].getPageIndex();
                }
                setDefault(defaultIndex, listSize);
            }
            return true;
        }
        return false;
    }

    public boolean prevCandidate() {
        if (mCandidates[0].getListSize() > 0) {
            for (PopupViewWordVertical v : mCandidates) {
                if (v != null) {
                    v.prevCandidate();
                    v.showBadge(v.isFocused() && mShowBadge);
                }
            }
            // Every column moves its default, then a page turn follows when column 0 reports its
            // default at the first index.
            if (mCandidates[0].isDefaultFirstIndex())
                prevPage(false);
            return true;
        }
        return false;
    }

    public boolean nextCandidate() {
        if (mCandidates[0].getListSize() > 0) {
            for (PopupViewWordVertical v : mCandidates) {
                if (v != null) {
                    v.nextCandidate();
                    v.showBadge(v.isFocused() && mShowBadge);
                }
            }
            // Turns forward when the last column's default sits on its last index.
            if (mCandidates[4].isDefaultLastIndex())
                nextPage(false);
            return true;
        }
        return false;
    }

    public boolean prevPage(boolean doDefault) {
        if (mCandidates[0].getListSize() > 0) {
            // The prev button state guards against paging before the first page; true is returned
            // even when nothing moves.
            if (mButtons[0].isEnabled())
                setPrevPage(true, doDefault);
            return true;
        }
        return false;
    }

    public boolean nextPage(boolean doDefault) {
        if (mCandidates[0].getListSize() > 0) {
            if (mButtons[2].isEnabled())
                setNextPage(true, doDefault);
            return true;
        }
        return false;
    }

    public boolean homePage() {
        if (mCandidates[0].getListSize() > 0) {
            if (mButtons[0].isEnabled()) {
                // Resetting to 0 makes setNextPage assign pages 1 to 5, the first screen.
                mCurrentPage = 0;
                setNextPage(true, true);
            }
            return true;
        }
        return false;
    }

    public boolean endPage() {
        if (mCandidates[0].getListSize() > 0) {
            // Pages forward until setButtonState disables next; each step redraws and resets the
            // default.
            while (mButtons[2].isEnabled())
                setNextPage(true, true);
            return true;
        }
        return false;
    }

    public int getDefaultCandidate() {
        return mCandidates[0].getDefaultCandidate();
    }

    private void allocBuffer(int size) {
        mWordWidth = new int[size];
        mPadWidth  = new int[size];
    }

    /**
     * Returns the live arrays, not copies, so all columns write into the same width buffers.
     */
    public int[] getWidthBuffer() {
        return mWordWidth;
    }

    public int[] getPadBuffer() {
        return mPadWidth;
    }


	/**
	 * The container handler callbacks for counters, extra buttons and index reporting do nothing
	 * in this strip.
	 */
	@Override
	public void showItemCounter(boolean visible) {
		
	}

	@Override
	public void enableButtonExpand(boolean enabled) {
		
	}

	@Override
	public void enableButtonInfo(boolean enabled) {
		
	}

	@Override
	public void enableButtonEmoji(boolean enabled) {
		
	}

	@Override
	public void enableButtonSpell(boolean enabled) {
		
	}

	@Override
	public void setCurrentIndex(int currentPage, int currentIndex) {
		
	}
}
