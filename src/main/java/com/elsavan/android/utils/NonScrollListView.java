/*
 * A list view that grows to fit the full height of all its rows, so it never needs to scroll by
 * itself.
 */
package com.elsavan.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class NonScrollListView extends ListView {
	public NonScrollListView(Context context) {
		super(context);
	}

	public NonScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // measure with the full height so all items are laid out without scrolling
	    int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
	    // The size is MAX_VALUE shifted right by two because a measure spec keeps its mode in the
	    // top two bits, which leaves 30 bits for the size.
	    super.onMeasure(widthMeasureSpec, expandSpec);
	    getLayoutParams().height = getMeasuredHeight();
	}
}
