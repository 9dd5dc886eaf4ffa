/*
 * A horizontal candidate popup built on PopupViewBase that moves a keyboard-driven selection
 * (mDefaultIndex) through the suggestion list and keeps the container's buttons in step with
 * paging. After every base draw, onDraw enables or disables the expand, info and spell buttons
 * from hasPageData. prevCandidate and nextCandidate step the selection by one, call scrollPrev or
 * scrollNext when the step crosses mStartIndex or the end from getEnd, then call touchWord and
 * reDraw. The emoji methods forward to mSuggestStripHandler.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elsavan.android.hime.R;
import com.elsavan.android.utils.Glog;

import java.util.List;

public class PopupViewWord extends PopupViewBase {
  public PopupViewWord(Context context, AttributeSet attrs) {
    super(context, attrs);
    mPaint.setTypeface(Typeface.DEFAULT);
    mPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.preview_text_size));
  }

  @Override
  public boolean onTouchEvent(MotionEvent me) {
    return super.onTouchEvent(me);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Button state is recomputed on each draw, so it follows page changes without separate
    // callbacks; it is skipped while no container handler is set.
    if (mContainerHandler != null) {
      boolean has = hasPageData();
      mContainerHandler.enableButtonExpand(has);
      mContainerHandler.enableButtonInfo(has);
      mContainerHandler.enableButtonSpell(has);
    }
  }

  public boolean hasPageData() {
    // Only a positive mNextIndex counts as page data; zero or a negative value such as -1 disables
    // the three buttons.
    return mNextIndex > 0 ? true : false;
  }

  public void setDefaultIndex(int index) {
    // Ignored on an empty list, so mDefaultIndex keeps its old value; an out-of-range index such
    // as -1 or the list size is still stored, but touchWord(-1, "") is sent instead.
    if (mSuggestions.size() > 0) {
      mDefaultIndex = index;
      if (mDefaultIndex >= 0 && mDefaultIndex < getListSize()) {
        touchWord(mDefaultIndex, mSuggestions.get(mDefaultIndex));
      } else {
        touchWord(-1, "");
      }
    }
  }

  public boolean prevCandidate() {
    int size = getListSize();
    if (size > 0) {
      // Index 0 cannot move back, yet the call still returns true; false means only that the list
      // is empty.
      if (mDefaultIndex > 0 && mDefaultIndex < size) {
        // Example: with mStartIndex 5 and mDefaultIndex 5, the selection becomes 4 and
        // scrollPrev(false) is called to show that earlier item.
        if (mDefaultIndex > mStartIndex) {
          mDefaultIndex -= 1;
        } else if (mStartIndex > 0) {
          mDefaultIndex = mStartIndex - 1;
          scrollPrev(false);
        }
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
        int enditem = getEnd(size);
        // Example: size 20, getEnd gives 8, mDefaultIndex 7, so the step scrolls instead of
        // advancing; if mNextIndex has reached size, neither branch runs and touchWord is re-sent
        // for the same index.
        if (mDefaultIndex < (enditem - 1)) {
          mDefaultIndex += 1;
        } else if (mNextIndex < size) {
          scrollNext(false);
          // Read after scrollNext so the selection lands on whatever start index the scroll
          // leaves.
          mDefaultIndex = mStartIndex;
        }
        touchWord(mDefaultIndex, mSuggestions.get(mDefaultIndex));
        reDraw(true);
      }
      return true;
    }
    return false;
  }

  @Override
  public void setSuggestions(List<CharSequence> suggestions, boolean typedWordValid, int defaultIndex) {
    if (suggestions != null) {
      // Logs mDefaultIndex before the base call, so it shows the previous selection, not the
      // defaultIndex argument.
      Glog.i("PopupViewWord.setSuggestions: deault index=" + mDefaultIndex + ", size=" + suggestions.size());
    }
    super.setSuggestions(suggestions, typedWordValid, defaultIndex);
  }

  public void disableEmoji() {
    // Unlike the two emoji methods below, this calls the handler without a null check, so the
    // handler must already be set.
    mSuggestStripHandler.disableEmoji();
  }

  public void onShowEmoji(int sub, boolean show) {
    if (mSuggestStripHandler != null) {
      mSuggestStripHandler.onShowEmoji(sub, show);
    }
  }

  public void onChangeEmojiSkin(int tag, boolean disable) {
    if (mSuggestStripHandler != null) {
      mSuggestStripHandler.onChangeEmojiSkin(tag, disable);
    }
  }
}
