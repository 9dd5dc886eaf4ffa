/*
 * A vertical candidate popup on PopupViewBase with its own touch handling and page tracking.
 * onTouchEvent commits a selection on ACTION_UP only when no scroll occurred and the touch lies
 * inside the list bounds. mPage records the current page: setPage moves forward by calling setNext
 * once per page, and moves back by resetting mNextIndex and replaying setNext from page 0.
 * prevCandidate and nextCandidate step the selection without scrolling, while isDefaultFirstIndex
 * and isDefaultLastIndex report when it has left the current page's range.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elsavan.android.hime.R;
import com.elsavan.android.utils.Glog;

import java.util.List;

public class PopupViewWordVertical extends PopupViewBase {
  /**
   * Page last given to setPage; reset to 0 by the constructor and by setSuggestions, so each new
   * list starts on the first page.
   */
  private int mPage;

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (mSuggestStripHandler != null) {
      // The expand button is active only while the window is VISIBLE; INVISIBLE or GONE
      // deactivates it.
      mSuggestStripHandler.setCandidatWordExpandButtonActive((visibility == View.VISIBLE));
    }
  }

  public PopupViewWordVertical(Context context, AttributeSet attrs) {
    super(context, attrs);
    mPaint.setTypeface(Typeface.DEFAULT);
    mPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.preview_text_size));
    mPage = 0;
  }

  @Override
  public boolean onTouchEvent(MotionEvent me) {
    int action = me.getAction();
    int x = (int) me.getX();
    int y = (int) me.getY();
    mTouchX = x;
    onKeyFromHard(false);
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        mMouseDown = true;
        // Each gesture starts with mScrolled cleared; if it is set during the gesture, ACTION_UP
        // selects nothing.
        mScrolled = false;
        invalidate();
        break;
      case MotionEvent.ACTION_MOVE:
        if (mSuggestions.size() > 0) {
          // Moving outside the vertical bounds, or moving over an empty list, removes the
          // highlight.
          boolean isIn = getTouchInBoundaryY(y);
          if (isIn) {
            invalidate();
          } else {
            removeHighlight();
          }
        } else {
          removeHighlight();
        }
        break;
      case MotionEvent.ACTION_UP:
        mMouseDown = false;
        mPlayedSound = false;
        // A pick needs no scroll, a non-empty list, x left of mMaxX and y inside the boundary; the
        // highlight is removed on every ACTION_UP either way.
        if (!mScrolled && mSuggestions.size() > 0) {
          if (x < mMaxX && getTouchInBoundaryY(y)) trySelect();
        }
        removeHighlight();
        break;
    }
    // Always returns true so the view keeps receiving the rest of the gesture.
    return true;
  }

  @Override
  public void setSuggestions(List<CharSequence> suggestions, boolean typedWordValid, int defaultIndex) {
    if (suggestions != null) {
      Glog.i("PopupViewWordVertical.setSuggestions: deault index=" + mDefaultIndex
          + ", size=" + suggestions.size());
    }
    super.setSuggestions(suggestions, typedWordValid, defaultIndex);
    mPage = 0;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Glog.d("PopupViewWordVertical.onDraw: start index=" + mStartIndex);

    super.onDraw(canvas);
  }

  @Override
  public void requestLayout() {
    super.requestLayout();
  }

  public int setPage(int page, int width) {
    // Logs mPage before it changes and getWidth(), not the width argument.
    Glog.d("PopupViewWordVertical.onDraw: page=" + mPage + ", width=" + getWidth());

    int ret = 0;
    // Forward: setNext runs once per page step, e.g. mPage 1 to page 3 calls it twice; nothing
    // runs if mNextIndex has already reached the list size, and a false result moves mStartIndex
    // to the size and returns 1.
    if (page > mPage) {
      if (mNextIndex < mSuggestions.size()) {
        for (int i = mPage; i < page; i++) {
          boolean r = setNext(width);
          if (!r) {
            mStartIndex = mSuggestions.size();
            ret = 1;
          }
        }
      }
    } else if (page < mPage) {
      // Backward: paging restarts from -1 and replays setNext page times, e.g. page 2 calls it
      // twice and page 0 calls it none; a false result sets mStartIndex to 0 and returns -1.
      mNextIndex = -1;
      ret = 0;
      for (int i = 0; i < page; i++) {
        boolean r = setNext(width);
        if (!r) {
          mStartIndex = 0;
          ret = -1;
        }
      }
    }
    // mPage is updated even when setNext failed; an unchanged page returns 0 and does nothing
    // else.
    mPage = page;

    return ret;
  }

  @Override
  protected void reDraw(boolean scroll) {
    super.reDraw(scroll);
  }

  public boolean prevCandidate() {
    int size = getListSize();
    if (size > 0) {
      // Unlike the horizontal view, no scroll happens here, so the selection can move past the
      // current page's edges.
      if (mDefaultIndex > 0 && mDefaultIndex < size) {
        mDefaultIndex -= 1;
        touchWord(mDefaultIndex, mSuggestions.get(mDefaultIndex));
        reDraw(true);
      }
      return true;
    }
    return false;
  }

  public boolean nextCandidate() {
    int size = getListSize();
    if (size > 0) {
      if (mDefaultIndex >= 0 && mDefaultIndex < size - 1) {
        mDefaultIndex += 1;
        touchWord(mDefaultIndex, mSuggestions.get(mDefaultIndex));
        reDraw(true);
      }
      return true;
    }
    return false;
  }

  public boolean isDefaultFirstIndex() {
    // Example: on a later page with mStartIndex 6, a selection of 5 returns true.
    return getListSize() > 0 && mStartIndex > 0 && mDefaultIndex < mStartIndex;
  }

  public boolean isDefaultLastIndex() {
    int size = getListSize();
    if (size > 0) {
      int enditem = getEnd(size);
      // True once the selection reaches or passes the end index from getEnd.
      if (mDefaultIndex >= enditem) {
        return true;
      }
    }
    return false;
  }

  public void setDefaultIndex(int index) {
    // Ignored on an empty list; an out-of-range index is stored but clears the touched word with
    // touchWord(-1, "").
    if (mSuggestions.size() > 0) {
      mDefaultIndex = index;
      if (mDefaultIndex >= 0 && mDefaultIndex < getListSize()) {
        touchWord(mDefaultIndex, mSuggestions.get(mDefaultIndex));
      } else {
        touchWord(-1, "");
      }
    }
  }
}
