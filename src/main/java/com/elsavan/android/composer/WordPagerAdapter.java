/*
 * A ViewPager adapter that shows one suggestion per page, taking words from the list given to
 * setSuggestions and inflating expand_view_item for each page with its HIMButton coloured by
 * mTextColor. Each page view also serves as its own key. mWordList stays null until setSuggestions
 * is called, so that call must come before the pager asks for the count. A colour set later
 * applies only to pages created afterwards.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.elsavan.android.hime.HIMButton;
import com.elsavan.android.hime.R;

import java.util.List;

final class WordPagerAdapter extends PagerAdapter {

  private static final String TAG = WordPagerAdapter.class.getSimpleName();

  protected List<CharSequence> mWordList;
  private int mActivePosition;
  private Context mContext;
  protected int mTextColor;

  private static final boolean DEBUG_PAGER = false;

  public WordPagerAdapter() {
  }

  public WordPagerAdapter(Context context) {
    mContext = context;
  }


  @Override
  public int getCount() {
    // Reads the list size directly, so it needs setSuggestions to have run.
    return mWordList.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Identity works because instantiateItem returns the inflated view itself as the key.
    return view == object;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View v = null;

    Context context = mContext;

    // Inflation needs the context given to the one-argument constructor; the no-argument
    // constructor leaves it null.
    if (context != null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Not attached during inflation because addView below attaches it.
      v = inflater.inflate(R.layout.expand_view_item, container, false);

      HIMButton btn = (HIMButton) v.findViewById(R.id.text1);
      btn.setTextColor(mTextColor);
      btn.setText(mWordList.get(position));
    }

    container.addView(v);

    return v;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // The object is the view returned by instantiateItem, so it can be removed directly.
    container.removeView((View) object);
  }

  public void setTextColor(int color) {
    mTextColor = color;
  }

  public void setSuggestions(List<CharSequence> suggestions) {
    // The list reference is kept as given, and the pager is not notified here.
    mWordList = suggestions;
  }

  public CharSequence getSuggestion(int pos) {
    return mWordList.get(pos);
  }

}
