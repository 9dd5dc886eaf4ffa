/*
 * Fans each call out to three suggestion strips built side by side (a recycler list, a container
 * and a pager) and skips any whose Create returned null. Colour, theme, layout and suggestion-list
 * calls reach every built strip. show chooses between the container and the recycler by the badge
 * flag, and keyboard navigation and picking by position go only to the container while it is
 * shown. The badge flag is shared state: showBadge writes it and show reads it, so the order of
 * those calls decides which strip appears.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.view.View;

import java.util.List;

public class ImsSuggestStripVertical {
    protected ImsSuggestStripRecycler mRecycler;
    protected ImsSuggestStripContainer mContainer;
    protected ImsSuggestStripPager mPager;
    /**
     * False until showBadge is called, so show displays the recycler and hides the container by
     * default.
     */
    protected boolean           mShowBadge;


    /**
     * Each Create returns null when its strip fails to build; calls then reach the strips that
     * were built.
     */
    public ImsSuggestStripVertical(Context context) {
        mRecycler = ImsSuggestStripRecycler.Create(context);
        mContainer = ImsSuggestStripContainer.Create(context);
        mPager = ImsSuggestStripPager.Create(context);
    }


    public void setSuggestStripHandler(ImsComposer mComposer) {
        if (mRecycler != null) mRecycler.setSuggestStripHandler(mComposer);
        if (mContainer != null) mContainer.setSuggestStripHandler(mComposer);
        if (mPager != null) mPager.setSuggestStripHandler(mComposer);

    }

    /**
     * True if any built strip is visible, checked in recycler, container, pager order and stopping
     * at the first hit.
     */
    public boolean isVisible() {
        if (mRecycler != null && mRecycler.isVisible()){
            return true;
        }
        if (mContainer != null && mContainer.isVisible()){
            return true;
        }
        if (mPager != null && mPager.isVisible()){
            return true;
        }
        return false;
    }

    public boolean isShown() {
        if (mRecycler != null && mRecycler.isShown()){
            return true;
        }
        if (mContainer != null && mContainer.isShown()){
            return true;
        }
        if (mPager != null && mPager.isShown()){
            return true;
        }
        return false;
    }

    /**
     * The only method here that hides the pager.
     */
    public void hide(){
        if (mRecycler != null) mRecycler.hide();
        if (mContainer != null) mContainer.hide();
        if (mPager != null) mPager.hide();
    }

    public void setBackgroundResource(int resid) {
        if (mRecycler != null) mRecycler.setBackgroundResource(resid);
        if (mContainer != null) mContainer.setBackgroundResource(resid);
        if (mPager != null) mPager.setBackgroundResource(resid);
    }

    public void setTextColor(int color) {
        if (mRecycler != null) mRecycler.setTextColor(color);
        if (mContainer != null) mContainer.setTextColor(color);
        if (mPager != null) mPager.setTextColor(color);
    }

    public void refreshTheme(){
        if (mRecycler != null) mRecycler.refreshTheme();
        if (mContainer != null) mContainer.refreshTheme();
        if (mPager != null) mPager.refreshTheme();
    }

    public void requestLayout(){
        if (mRecycler != null) mRecycler.requestLayout();
        if (mContainer != null) mContainer.requestLayout();
        if (mPager != null) mPager.requestLayout();
    }

    public void invalidate(){
        if (mRecycler != null) mRecycler.invalidate();
        if (mContainer != null) mContainer.invalidate();
        if (mPager != null) mPager.invalidate();
    }


    /**
     * Returns true whether or not any strip was built to take the list.
     */
    public boolean setSuggestions(List<CharSequence> stringList,int index){
        if (mRecycler != null) mRecycler.setSuggestions(stringList,index);
        if (mContainer != null) mContainer.setSuggestions(stringList,index);
        if (mPager != null) mPager.setSuggestions(stringList,index);

        return true;
    }

    public void setSuggestionsVertical(List<CharSequence> stringList, boolean candidateWordExpandButtonActive, int index, boolean isHard){
        if (mRecycler != null) mRecycler.setSuggestionsVertical(stringList,candidateWordExpandButtonActive,index,isHard);
        if (mContainer != null) mContainer.setSuggestionsVertical(stringList,candidateWordExpandButtonActive,index,isHard);
        if (mPager != null) mPager.setSuggestionsVertical(stringList,candidateWordExpandButtonActive,index,isHard);
    }

    /**
     * Does nothing and always returns false; picking by position is handled by
     * pickSuggestion(int).
     */
    public boolean pickSuggestion(CharSequence word, int wordIndex, boolean updateSuggestions){
        return false;
    }

    /**
     * With the badge flag set, the container is shown at the anchor and the recycler is hidden,
     * otherwise the reverse; the pager is not touched here.
     */
    public void show(View anchor) {
        if (mShowBadge){
            if (mContainer != null) mContainer.show(anchor);
            if (mRecycler != null) mRecycler.hide();
        }else {
            if (mContainer != null) mContainer.hide();
            if (mRecycler != null) mRecycler.show(anchor);
        }
    }


    /**
     * This and the navigation calls below share one pattern: they act only on the container and
     * only while it is shown, returning false otherwise, so they have no effect after show has
     * hidden the container in favour of the recycler.
     */
    public boolean selectCandidate(int pos){
        boolean success = false;
        if (mContainer != null && mContainer.isShown()) {
            success = mContainer.selectCandidate(pos);
        }
        return success;
    }

    public boolean pickSuggestion(int pos) {
        boolean success = false;
        if (mContainer != null && mContainer.isShown()) {
            success = mContainer.pickSuggestion(pos);
        }
        return success;
    }

    /**
     * Returns -1 when the container is missing or not shown, otherwise whatever the container
     * reports.
     */
    public int getDefaultCandidate(){
        if (mContainer != null && mContainer.isShown()) {
            return mContainer.getDefaultCandidate();
        }
        return -1;
    }

    public boolean prevLine(){
        boolean success = false;
        if (mContainer != null && mContainer.isShown()) {
            success = mContainer.prevLine();
        }
        return success;

    }

    public boolean nextLine(){
        boolean success = false;
        if (mContainer != null && mContainer.isShown()) {
            success = mContainer.nextLine();
        }
        return success;

    }

    public boolean prevCandidate() {
        boolean success = false;
        if (mContainer != null && mContainer.isShown()) {
            success = mContainer.prevCandidate();
        }
        return success;
    }

    public boolean nextCandidate() {
        boolean success = false;
        if (mContainer != null && mContainer.isShown()) {
            success = mContainer.nextCandidate();
        }
        return success;
    }

    public boolean prevPage(boolean same) {
        boolean success = false;
        if (mContainer != null && mContainer.isShown()) {
            success = mContainer.prevPage(same);
        }
        return success;
    }

    public boolean nextPage(boolean same) {
        boolean success = false;
        if (mContainer != null && mContainer.isShown()) {
            success = mContainer.nextPage(same);
        }
        return success;
    }


    public boolean homePage() {
        boolean success = false;
        if (mContainer != null && mContainer.isShown()) {
            success = mContainer.homePage();
        }
        return success;
    }

    public boolean endPage() {
        boolean success = false;
        if (mContainer != null && mContainer.isShown()) {
            success = mContainer.endPage();
        }
        return success;
    }


    /**
     * The flag is stored even without a container, so a later show still follows it; the result is
     * false when there is no container to update.
     */
    public boolean showBadge(boolean bShow){
        mShowBadge = bShow;
        if (mContainer!=null){
            return mContainer.showBadge(mShowBadge);
        }
        return false;
    }
}
