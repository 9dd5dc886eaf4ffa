package com.elsavan.android.composer;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Groups three suggestion strips (recycler, container and pager) and forwards calls to them. Only
 * the container takes part in selection, paging and picking by position.
 */
public class ImsSuggestStripVertical {
    protected ImsSuggestStripRecycler mRecycler;
    protected ImsSuggestStripContainer mContainer;
    protected ImsSuggestStripPager mPager;
    protected boolean           mShowBadge;


    /**
     * Each Create returns null when its strip fails to build.
     */
    public ImsSuggestStripVertical(Context context) {
        mRecycler = ImsSuggestStripRecycler.Create(context);
        mContainer = ImsSuggestStripContainer.Create(context);
        mPager = ImsSuggestStripPager.Create(context);
    }


    public void setSuggestStripHandler(ImsComposer mComposer) {
        mRecycler.setSuggestStripHandler(mComposer);
        mContainer.setSuggestStripHandler(mComposer);
        mPager.setSuggestStripHandler(mComposer);

    }

    /**
     * True if any one of the three strips is visible.
     */
    public boolean isVisible() {
        if (mRecycler.isVisible()){
            return true;
        }
        if (mContainer.isVisible()){
            return true;
        }
        if (mPager.isVisible()){
            return true;
        }
        return false;
    }

    public boolean isShown() {
        if (mRecycler.isShown()){
            return true;
        }
        if (mContainer.isShown()){
            return true;
        }
        if (mPager.isShown()){
            return true;
        }
        return false;
    }

    public void hide(){
        mRecycler.hide();
        mContainer.hide();
        mPager.hide();
    }

    public void setBackgroundResource(int resid) {
        mRecycler.setBackgroundResource(resid);
        mContainer.setBackgroundResource(resid);
        mPager.setBackgroundResource(resid);
    }

    public void setTextColor(int color) {
        mRecycler.setTextColor(color);
        mContainer.setTextColor(color);
        mPager.setTextColor(color);
    }

    public void refreshTheme(){
        mRecycler.refreshTheme();
        mContainer.refreshTheme();
        mPager.refreshTheme();
    }

    public void requestLayout(){
        mRecycler.requestLayout();
        mContainer.requestLayout();
        mPager.requestLayout();
    }

    public void invalidate(){
        mRecycler.invalidate();
        mContainer.invalidate();
        mPager.invalidate();
    }


    /**
     * Every strip receives the same list and index. The result is always true.
     */
    public boolean setSuggestions(List<CharSequence> stringList,int index){
        mRecycler.setSuggestions(stringList,index);
        mContainer.setSuggestions(stringList,index);
        mPager.setSuggestions(stringList,index);

        return true;
    }

    public void setSuggestionsVertical(List<CharSequence> stringList, boolean candidatWordExpandButtonActive, int index, boolean isHard){
        mRecycler.setSuggestionsVertical(stringList,candidatWordExpandButtonActive,index,isHard);
        mContainer.setSuggestionsVertical(stringList,candidatWordExpandButtonActive,index,isHard);
        mPager.setSuggestionsVertical(stringList,candidatWordExpandButtonActive,index,isHard);
    }

    /**
     * This overload never picks anything and always returns false. Picking by position goes
     * through pickSuggestion(int).
     */
    public boolean pickSuggestion(CharSequence word, int wordIndex, boolean updateSuggestions){
        return false;
    }

    /**
     * In badge mode the container is shown and the recycler is hidden, otherwise the reverse. The
     * pager is left as it is in both cases.
     */
    public void show(View anchor) {
        if (mShowBadge){
            mContainer.show(anchor);
            mRecycler.hide();
        }else {
            mContainer.hide();
            mRecycler.show(anchor);
        }
    }


    /**
     * Selection, picking and navigation act only while the container is shown. Otherwise they
     * return false and do nothing.
     */
    public boolean selectCandidate(int pos){
        boolean success = false;
        if (mContainer.isShown()) {
            success = mContainer.selectCandidate(pos);
        }
        return success;
    }

    public boolean pickSuggestion(int pos) {
        boolean success = false;
        if (mContainer.isShown()) {
            success = mContainer.pickSuggestion(pos);
        }
        return success;
    }

    /**
     * Returns -1 when the container is not shown.
     */
    public int getDefaultCandidate(){
        if (mContainer.isShown()) {
            return mContainer.getDefaultCandidate();
        }
        return -1;
    }

    public boolean prevLine(){
        boolean success = false;
        if (mContainer.isShown()) {
            success = mContainer.prevLine();
        }
        return success;

    }

    public boolean nextLine(){
        boolean success = false;
        if (mContainer.isShown()) {
            success = mContainer.nextLine();
        }
        return success;

    }

    public boolean prevCandidate() {
        boolean success = false;
        if (mContainer.isShown()) {
            success = mContainer.prevCandidate();
        }
        return success;
    }

    public boolean nextCandidate() {
        boolean success = false;
        if (mContainer.isShown()) {
            success = mContainer.nextCandidate();
        }
        return success;
    }

    public boolean prevPage(boolean same) {
        boolean success = false;
        if (mContainer.isShown()) {
            success = mContainer.prevPage(same);
        }
        return success;
    }

    public boolean nextPage(boolean same) {
        boolean success = false;
        if (mContainer.isShown()) {
            success = mContainer.nextPage(same);
        }
        return success;
    }


    public boolean homePage() {
        boolean success = false;
        if (mContainer.isShown()) {
            success = mContainer.homePage();
        }
        return success;
    }

    public boolean endPage() {
        boolean success = false;
        if (mContainer.isShown()) {
            success = mContainer.endPage();
        }
        return success;
    }


    /**
     * The flag is stored even when there is no container, so the next show() still follows it. In
     * that case false is returned.
     */
    public boolean showBadge(boolean bShow){
        mShowBadge = bShow;
        if (mContainer!=null){
            return mContainer.showBadge(mShowBadge);
        }
        return false;
    }
}
