/*
 * A ViewPager linked to an ImsSuggestStripPager by setContainer, whose only behaviour is to enable
 * the container's expand button while its window is visible; clicks do nothing.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class WordViewPager extends ViewPager implements View.OnClickListener {

  /**
   * Null until setContainer; visibility changes are not forwarded while it is null.
   */
  ImsSuggestStripPager mContainter;

  public WordViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WordViewPager(Context context) {
    super(context);
  }

  public void setContainer(Context context, ImsSuggestStripPager container) {
    mContainter = container;
  }

  @Override
  public void onClick(View view) {
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (mContainter != null) {
      mContainter.setCandidatWordExpandButtonActive((visibility == View.VISIBLE));
    }
  }
}
