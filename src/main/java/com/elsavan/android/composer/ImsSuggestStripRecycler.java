/*
 * Shows candidate words in a recycler list laid out by a flexbox layout manager. Create inflates
 * the layout, and initStripViews gives the WordRecyclerView that layout manager, a link back to
 * this strip and a touch listener, then makes the adapter. setSuggestionsVertical loads the colour
 * and words into that adapter and re-attaches it. pickSuggestion takes a word from the same
 * adapter by index and hands it to the composer inherited from the base strip.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.elsavan.android.hime.R;
import com.elsavan.android.utils.Glog;

import java.util.List;

public class ImsSuggestStripRecycler extends ImsSuggestStripBase {
    protected WordRecyclerView      mWordRecyclerView;
    protected FlexboxLayoutManager  mFlexboxLayoutManager;
    protected WordViewAdapter       mWordAViewdapter;
    protected int                   mTextColor;

    public ImsSuggestStripRecycler(Context context) {
        super(context);
    }

    public ImsSuggestStripRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImsSuggestStripRecycler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public static ImsSuggestStripRecycler Create(Context context){
        ImsSuggestStripRecycler container=null;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent; the root must be this class, otherwise the cast fails,
            // the error is logged and null is returned.
            container = (ImsSuggestStripRecycler) inflater.inflate(R.layout.expand_view_main, null);
            container.initStripViews(context);
        }catch (Exception ex){
            Glog.e("ImsSuggestStripContainer.Create error:" +ex);
            ex.printStackTrace();
            return null;
        }
        return container;
    }

    public void initStripViews(Context context) {
        super.initStripViews(context);
        Glog.i("PopupViewWordRecycler.initStripViews");
        try{
            // Words are placed along rows, packed toward the start edge.
            mFlexboxLayoutManager = new FlexboxLayoutManager(context);
            mFlexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
            mFlexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);

            // Any failure from here on is caught below and leaves the remaining fields unset;
            // setSuggestionsVertical and pickSuggestion use them without checks, so both need this
            // block to have completed.
            mWordRecyclerView = (WordRecyclerView) findViewById(R.id.recycler1);
            mWordRecyclerView.setLayoutManager(mFlexboxLayoutManager);
            mWordRecyclerView.setContainer(context,this);
            mWordRecyclerView.addOnItemTouchListener();
            mWordRecyclerView.setVerticalScrollBarEnabled(true);
            mWordAViewdapter = new WordViewAdapter();

        } catch (Exception ex) {
            Glog.e("ImsSuggestStripRecycler.initStripViews:" + ex);
        }

    }

    public void setTextColor(int color){
        mTextColor = color;
    }

    @Override
    public void setSuggestionsVertical(List<CharSequence> stringList, boolean candidateWordExpandButtonActive, int index, boolean isHard){
        super.setSuggestionsVertical(stringList,candidateWordExpandButtonActive,index,isHard);

        mWordAViewdapter.setTextColor(mTextColor);

        mWordAViewdapter.setSuggestions(stringList);

        // Setting the adapter again after both updates makes the list bind afresh with the new
        // colour and words.
        mWordRecyclerView.setAdapter(mWordAViewdapter);

    }

    public void setCandidatWordExpandButtonActive(boolean active) {
        mComposer.setCandidatWordExpandButtonActive(active);
    }

    @Override
    public boolean pickSuggestion(int index){
        keyPress();
        // Reads from the adapter's current list, so the index must be one of the positions it was
        // last given; always returns true.
        mComposer.pickSuggestion(mWordAViewdapter.getSuggestion(index).toString(),index,false);
        return true;
    }

    public void onKeyFromHard(boolean isHardKeyboard) {
        mComposer.onKeyFromHard(isHardKeyboard);
    }

}
