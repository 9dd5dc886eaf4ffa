/*
 * A RecyclerView that is its own item touch listener and turns taps on child views into suggestion
 * picks on an ImsSuggestStripRecycler. ACTION_DOWN records the adapter position and clears the
 * scroll total, ACTION_MOVE onto a different child cancels the pick, and ACTION_UP picks only if
 * the same child is under the finger and no scroll was added by onScrolled.
 * addOnItemTouchListener() must be called to register the listener, and setContainer must be
 * called before taps have any effect.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavan.android.utils.Glog;

public class WordRecyclerView extends RecyclerView implements RecyclerView.OnItemTouchListener {

  /**
   * Null until setContainer; while null, touches are ignored and visibility is not forwarded.
   */
  ImsSuggestStripRecycler mContainter;
  /**
   * Adapter position from ACTION_DOWN; -1 once the finger moves onto another child.
   */
  private int mSelectedIndex;
  /**
   * Sum of absolute vertical scroll since ACTION_DOWN; a scroll of +5 then -5 gives 10, which
   * still blocks the pick.
   */
  private int mScrollDy;

  public WordRecyclerView(Context context) {
    super(context);
  }

  public WordRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WordRecyclerView(Context context, AttributeSet attrs, int defstyle) {
    super(context, attrs, defstyle);
  }

  public void setContainer(Context context, ImsSuggestStripRecycler container) {
    // The context argument is not stored.
    mContainter = container;
  }

  public void addOnItemTouchListener() {
    // Registers this view as its own item touch listener; without this call taps never reach
    // pickSuggestion.
    super.addOnItemTouchListener(this);
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (mContainter != null) {
      mContainter.setCandidatWordExpandButtonActive((visibility == View.VISIBLE));
    }
  }

  @Override
  public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent me) {
    boolean intercept = false;
    int action = me.getAction();
    // Masking drops the pointer-index bits so the switch compares only the action code.
    action = action & MotionEvent.ACTION_MASK;

    View child = rv.findChildViewUnder(me.getX(), me.getY());
    Glog.d("WordRecycleView.onInterceptTouchEvent: action=" + action);

    // Events outside any child, such as over a gap, are ignored entirely, including ACTION_UP.
    if (child != null && mContainter != null) {
      int i = rv.getChildAdapterPosition(child);
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          mSelectedIndex = i;
          mScrollDy = 0;
          mContainter.onKeyFromHard(false);
          break;

        case MotionEvent.ACTION_MOVE:
          if (mSelectedIndex != i) {
            mSelectedIndex = -1;
          }
          break;

        case MotionEvent.ACTION_UP:
          if (mScrollDy == 0 && mSelectedIndex == i) {
            mContainter.pickSuggestion(i);
            // Returns true only after a pick, marking that this listener handled the tap.
            intercept = true;
          }
          mScrollDy = 0;
          break;

        case MotionEvent.ACTION_CANCEL:
          mScrollDy = 0;
          break;
      }
    }

    return intercept;
  }

  @Override
  public void onScrolled(int dx, int dy) {
    super.onScrolled(dx, dy);
    Glog.d("WordRecycleView.onScrolled: dx=" + dx + ", dy=" + dy);
    // Absolute values keep opposite scrolls from cancelling out to zero.
    mScrollDy += Math.abs(dy);
  }

  @Override
  public void onTouchEvent(RecyclerView rv, MotionEvent me) {
    Glog.i("WordRecycleView.onTouchEvent");
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean dis) {
    Glog.i("WordRecycleView.onRequestDisallowInterceptTouchEvent");
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

  @Override
  public void onChildAttachedToWindow(View child) {
    super.onChildAttachedToWindow(child);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Cleared on attach so scroll left from an earlier attachment cannot block the first tap.
    mScrollDy = 0;
  }

  @Override
  public void smoothScrollToPosition(int position) {
    super.smoothScrollToPosition(position);
  }
}
