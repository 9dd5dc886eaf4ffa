/*
 * Shows candidate words in a paged strip. Create inflates the layout and initStripViews connects a
 * WordViewPager to a WordPagerAdapter. setSuggestionsVertical pushes the colour and word list into
 * that adapter and re-attaches it, and pickSuggestion reads a word back out of the same adapter by
 * index. The word then goes to the composer inherited from the base strip. initStripViews must
 * succeed before either call, because both use the adapter without a null check.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.elsavan.android.hime.R;
import com.elsavan.android.utils.Glog;

import java.util.List;

public class ImsSuggestStripPager extends ImsSuggestStripBase {
    /**
     * Holds 0 until setTextColor is called, and only reaches the adapter on the next
     * setSuggestionsVertical.
     */
    protected int             mTextColor;
    protected WordViewPager   mWordViewPager;
    protected WordPagerAdapter mWordPagerAdapter;

    public ImsSuggestStripPager(Context context) {
        super(context);
    }
    public ImsSuggestStripPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImsSuggestStripPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public static ImsSuggestStripPager Create(Context context){
        ImsSuggestStripPager pager=null;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The layout root itself must be this class; a root of another type throws
            // ClassCastException, which the catch logs before Create returns null.
            pager = (ImsSuggestStripPager) inflater.inflate(R.layout.expand_pager_main, null);
            pager.initStripViews(context);
        }catch (Exception ex){
            Glog.e("ImsSuggestStripPager.Create error:" +ex);
            ex.printStackTrace();
            return null;
        }
        return pager;
    }

    public void initStripViews(Context context) {
        super.initStripViews(context);
        Glog.i("ImsSuggestStripPager.initStripViews");
        try{
            mWordViewPager = (WordViewPager) findViewById(R.id.viewpager1);

            // If the layout has no viewpager1, the adapter is never created either.
            if (mWordViewPager!=null) {
                mWordViewPager.setContainer(context, this);
                mWordPagerAdapter = new WordPagerAdapter(context);
            }

        } catch (Exception ex) {
            Glog.e("ImsSuggestStripPager.initStripViews:" + ex);
        }

    }

    public void setTextColor(int color){
        mTextColor = color;
    }

    @Override
    public void setSuggestionsVertical(List<CharSequence> stringList, boolean candidateWordExpandButtonActive, int index, boolean isHard){
        super.setSuggestionsVertical(stringList,candidateWordExpandButtonActive,index,isHard);

        mWordPagerAdapter.setTextColor(mTextColor);

        mWordPagerAdapter.setSuggestions(stringList);

        mWordViewPager.setAdapter(mWordPagerAdapter);

    }

    public void setCandidatWordExpandButtonActive(boolean active) {
        mComposer.setCandidatWordExpandButtonActive(active);
    }

    @Override
    public boolean pickSuggestion(int index){
        keyPress();
        // The index refers to the list last given to the adapter, so the word and its position are
        // passed on together; the result is true without checking the pick.
        mComposer.pickSuggestion(mWordPagerAdapter.getSuggestion(index).toString(),index,false);
        return true;
    }

    public void onKeyFromHard(boolean isHardKeyboard) {
        mComposer.onKeyFromHard(isHardKeyboard);
    }


}
