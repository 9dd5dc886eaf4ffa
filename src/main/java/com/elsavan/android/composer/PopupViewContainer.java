/*
 * Hosts the keyboard's candidate strip: a phrase area holding a PopupViewWord candidate list, an
 * expand button, a hidden setting button, six emoji category buttons, and a floating popup of six
 * skin-tone buttons. initViews must run first, because it finds and wires every child, and several
 * other methods use those fields without null checks. Touches on the wired buttons all reach
 * onTouch, which acts on finger-up and hands the work to the candidate list. The paging and
 * selection methods also delegate to that list. The badge flag set by showBadge is stored so that
 * refreshTheme and expandButtonActive can reapply it.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.elsavan.android.hime.HIMButton;
import com.elsavan.android.hime.HIME;
import com.elsavan.android.hime.HIMEManager;
import com.elsavan.android.hime.R;
import com.elsavan.android.utils.Glog;

public class PopupViewContainer extends LinearLayout implements View.OnTouchListener, PopupViewBase.ContainerHandler {

    /**
     * Background area themed with the candidate background; showWordLayout toggles it, and the
     * skin popup takes its height and position from it.
     */
    private View mPhraseLayout;
    private PopupViewWord mWordCandidates;
    /**
     * Six category buttons; slot 0 reveals or hides the other five, and slot 1 also opens the skin
     * popup on a long press.
     */
    private HIMButton[] mButtonEmoji;
    private ImageButton mButtonExpand;
    private Button mButtonSetting2;

    public static final int EMOJI_HUMAN_SKIN_COLOR_COUNT = 6;

    /**
     * Six skin buttons inside the popup's own layout, passed to onChangeEmojiSkin by their array
     * position 0 to 5.
     */
    private HIMButton[] mSkinEmoji;
    private PopupWindow mEmojiHumanSkinPopup;
    private LinearLayout mEmojiHumanSkinLayout;

    // emoji
    public static final int EMOJI_CATEGORY_COUNT = 6;
    public static final int EMOJI_CATEGORY_HUMAN = 1;

    public PopupViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Precondition: initViews has run, since mPhraseLayout and mWordCandidates are used here
     * without checks. Applies the current theme's backgrounds and text color to the strip, the
     * popup layout and emoji slot 1, then reapplies the stored badge flag.
     */
    public void refreshTheme() {
        HIMEManager manager = HIMEManager.getInstance(HIME.getInstance());
        int res_id_bg = manager.getResIdCandidateBg();

        mPhraseLayout.setBackgroundResource(res_id_bg);

        Resources res = getResources();
        int color_fg = manager.getColorLetterKeyFg();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            res.getColorStateList(manager.getResIdToneKeyFg(), getContext().getTheme());
        } else {
            res.getColorStateList(manager.getResIdToneKeyFg());
        }

        if (mButtonSetting2 != null)
            mButtonSetting2.setTextColor(color_fg);

        if (mButtonExpand != null) {
            mButtonExpand.setImageResource(manager.getResIDSuggestExpandFg());
        }

        if (mWordCandidates != null)
            mWordCandidates.setTextColor(color_fg);

        if (mEmojiHumanSkinLayout != null) {
            mEmojiHumanSkinLayout.setBackgroundResource(res_id_bg);
        }

        if (mButtonEmoji != null && mButtonEmoji[1] != null)
            mButtonEmoji[1].setTextColor(color_fg);

        mWordCandidates.showBadge(mShowBadge);

        mWordCandidates.refreshTheme(HIME.getPreference().getKeyboardTheme());
    }


    @Override
    public void setCurrentIndex(final int currentIndex, int totalCount) {

    }

    /**
     * Builds the views only on the first call, while mPhraseLayout is still null; later calls only
     * reapply the theme. The third setupView argument attaches this container as the touch
     * listener.
     */
    public void initViews(final Context context) {
        if (mPhraseLayout != null)
            ;
        else {
            mPhraseLayout = setupView(R.id.phrase_layout_window, -1,false);

            mWordCandidates = (PopupViewWord)setupView(R.id.word_candidates, -1, false);
            mWordCandidates.setContainerHandler(this);

            mButtonExpand = (ImageButton)setupView(R.id.candidate_expand, -1, true);

            // Starts hidden but still gets the touch listener, so it reacts once made visible.
            mButtonSetting2 = (Button)setupView(R.id.candidate_setting2, 0, true);

            if (mButtonEmoji == null)
                mButtonEmoji = new HIMButton[6];

            // All six category buttons start hidden; enableButtonEmoji and showButtonEmoji make
            // them visible later.
            mButtonEmoji[0] = (HIMButton)setupView(R.id.candidate_emoji1, 0, true);
            mButtonEmoji[1] = (HIMButton)setupView(R.id.candidate_emoji2, 0, true);
            mButtonEmoji[2] = (HIMButton)setupView(R.id.candidate_emoji3, 0, true);
            mButtonEmoji[3] = (HIMButton)setupView(R.id.candidate_emoji4, 0, true);
            mButtonEmoji[4] = (HIMButton)setupView(R.id.candidate_emoji5, 0, true);
            mButtonEmoji[5] = (HIMButton)setupView(R.id.candidate_emoji6, 0, true);

            setButtonEmojiIndex(mButtonEmoji);

            // The listener reads mEmojiHumanSkinPopup only when it fires, so creating the popup
            // after this registration works. The popup takes the phrase area's current height and
            // top-left window position, so it lies over the strip.
            mButtonEmoji[1].setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int[] location = new int[2];
                    mEmojiHumanSkinPopup.setHeight(mPhraseLayout.getHeight());

                    mPhraseLayout.getLocationInWindow(location);
                    mEmojiHumanSkinPopup.showAtLocation(mPhraseLayout, Gravity.NO_GRAVITY,
                            location[0], location[1]);
                    return true;
                }
            });

            mEmojiHumanSkinPopup = new PopupWindow(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mEmojiHumanSkinLayout = (LinearLayout)inflater.inflate(R.layout.keyboard_emoji_popup, null);

            mEmojiHumanSkinPopup.setContentView(mEmojiHumanSkinLayout);
            // No popup background drawable; refreshTheme at the end of this method gives the
            // inflated layout the candidate background instead.
            mEmojiHumanSkinPopup.setBackgroundDrawable(null);
            mEmojiHumanSkinPopup.setTouchable(true);
            mEmojiHumanSkinPopup.setClippingEnabled(false);

            if (mSkinEmoji == null)
                mSkinEmoji = new HIMButton[6];

            // Uses the View overload because these buttons live in the inflated popup layout,
            // which findViewById on this container does not search; 1 makes each one visible.
            mSkinEmoji[0] = (HIMButton)setupView(mEmojiHumanSkinLayout.findViewById(R.id.emoji_skin0), 1, true);
            mSkinEmoji[1] = (HIMButton)setupView(mEmojiHumanSkinLayout.findViewById(R.id.emoji_skin1), 1, true);
            mSkinEmoji[2] = (HIMButton)setupView(mEmojiHumanSkinLayout.findViewById(R.id.emoji_skin2), 1, true);
            mSkinEmoji[3] = (HIMButton)setupView(mEmojiHumanSkinLayout.findViewById(R.id.emoji_skin3), 1, true);
            mSkinEmoji[4] = (HIMButton)setupView(mEmojiHumanSkinLayout.findViewById(R.id.emoji_skin4), 1, true);
            mSkinEmoji[5] = (HIMButton)setupView(mEmojiHumanSkinLayout.findViewById(R.id.emoji_skin5), 1, true);
            setButtonEmojiIndex(mSkinEmoji);
        }

        refreshTheme();
    }

    /**
     * Gives each button its array position as its index and badge type 0; every element must be
     * non-null.
     */
    protected void setButtonEmojiIndex(HIMButton[] emojis) {
        if (emojis == null)
            return;

        for (int i = 0; i < emojis.length; ++i) {
            emojis[i].setIndex(i);
            emojis[i].setBadgeType(0);
        }
    }

    public boolean enabledExpand() {
        return (mButtonExpand != null && mButtonExpand.isEnabled()) ? true : false;
    }

    /**
     * While emoji slot 1 is shown, a disable request is turned into enable. Assumes mButtonEmoji
     * is filled whenever mButtonExpand exists, as initViews ensures.
     */
    @Override
    public void enableButtonExpand(boolean enable) {
        if (mButtonExpand != null) {
            if (!enable && mButtonEmoji[1].isShown())
                enable = true;

            mButtonExpand.setEnabled(enable);
        }
    }

    /**
     * isShown is true only if the view and all its ancestors are visible, so the button ends up
     * enabled only when both it and emoji slot 1 are actually on screen.
     */
    public void showButtonExpand(boolean show) {
        setVisibility(show, mButtonExpand);

        if (mButtonExpand.isShown() && mButtonEmoji[1].isShown())
            mButtonExpand.setEnabled(true);
        else
            mButtonExpand.setEnabled(false);
    }

    public void showSettingButton(boolean show) {
    }

    public void showSettingButton2(boolean show) {
        setVisibility(false, mButtonSetting2);
    }

    private void enableToneButtons(boolean enable) {
    }

    @Override
    public int[] getWidthBuffer() {
        return null;
    }

    @Override
    public int[] getPadBuffer() {
        return null;
    }

    /**
     * Last value passed to showBadge, reused by refreshTheme and expandButtonActive.
     */
    private boolean mShowBadge;

    /**
     * Stores the flag, then passes it to the candidate list, all six category buttons and all six
     * skin buttons, invalidating each so the badge redraws.
     */
    public void showBadge(boolean show) {
        Glog.d("PopupViewContainer.showBadge: " + show);
        mShowBadge = show;
        mWordCandidates.showBadge(show);

        if (mButtonEmoji != null & mButtonEmoji[0] != null) {
            for (int i = 0; i < mButtonEmoji.length; ++i) {
                mButtonEmoji[i].showBadge(show);
                mButtonEmoji[i].invalidate();
            }
        }

        if (mSkinEmoji != null) {
            for (int i = 0; i < mSkinEmoji.length; ++i) {
                mSkinEmoji[i].showBadge(show);
                mSkinEmoji[i].invalidate();
            }
        }
    }

    @Override
    public void showItemCounter(boolean show) {
    }

    @Override
    public void enableButtonInfo(boolean enable) {
    }

    /**
     * Hiding slot 0 also calls showButtonEmoji(false). Because slot 0 is then gone, that call
     * takes its else branch: it only dismisses the skin popup and leaves slots 1 to 5 as they
     * were.
     */
    @Override
    public void enableButtonEmoji(boolean enable) {
        if (mButtonEmoji[0] != null) {
            mButtonEmoji[0].setVisibility(enable ? View.VISIBLE : View.GONE);
            if (!enable)
                showButtonEmoji(false);
        }
    }

    @Override
    public void enableButtonSpell(boolean enable) {
    }

    /**
     * Acts only while slot 0 is on screen: it sets slots 1 to 5 visible or gone and returns true.
     * Otherwise it closes the skin popup and returns false without changing any visibility.
     */
    public boolean showButtonEmoji(boolean show) {
        if (mButtonEmoji != null && mButtonEmoji[0] != null && mButtonEmoji[0].isShown()) {
            for (int i = 1; i < mButtonEmoji.length; ++i) {
                mButtonEmoji[i].setVisibility(show ? View.VISIBLE : View.GONE);
            }
            return true;
        } else {
            mEmojiHumanSkinPopup.dismiss();
            return false;
        }
    }

    private void setFocusedButtonEmoji(HIMButton[] emojis, int focused_emoji_index, boolean show) {
        for (HIMButton emoji : emojis) {
            emoji.showBadge(show);
            emoji.setFocusedIndex(focused_emoji_index);
            emoji.invalidate();
        }
    }

    /**
     * Skin buttons get the skin focus index and category buttons get the category focus index;
     * both sets get the same badge flag. For example, (2, true, 4) focuses category 2 and skin 4.
     */
    public void setFocusedButtonEmoji(int focused_emoji_index, boolean show, int skin_index) {
        if (mSkinEmoji != null) {
            setFocusedButtonEmoji(mSkinEmoji, skin_index, show);
        }

        if (mButtonEmoji != null && mButtonEmoji[0] != null) {
            setFocusedButtonEmoji(mButtonEmoji, focused_emoji_index, show);
        }
    }

    public void showToneButtons(int count) {
    }

    public void showSpellLayout(boolean show) {
    }

    public void showWordLayout(boolean show) {
        setVisibility(show, mPhraseLayout);
    }

    public boolean hasPageData() {
        return mWordCandidates.hasPageData();
    }
    
    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    /**
     * Every touch event first tells the candidate list that input is not from a hard key; the rest
     * runs only on finger-up. Returning false leaves the event to the view itself, which is what
     * still lets the long press on slot 1 fire.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mWordCandidates.onKeyFromHard(false);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // the skin popup stays open only when the human emoji category button was released
            boolean dismiss_popup = false;
            // Expand: turn emoji mode off in the list, toggle expansion, then close the popup.
            if (v == mButtonExpand) {
                keyPress();
                mWordCandidates.disableEmoji();
                mWordCandidates.expandCandidateViewToggle();
                dismiss_popup = true;
            } else {
                if (mSkinEmoji != null) {
                    for (int i = 0; i < mSkinEmoji.length; ++i) {
                        // A skin was picked: apply it by index and close the popup. The category
                        // checks below find no match and close it again only if it is still
                        // showing.
                        if (v == mSkinEmoji[i]) {
                            keyPress();
                            mWordCandidates.onChangeEmojiSkin(i, true);
                            mEmojiHumanSkinPopup.dismiss();
                            break;
                        }
                    }
                }

                if (mButtonEmoji != null) {
                    for (int i = 0; i < mButtonEmoji.length; ++i) {
                        if (v == mButtonEmoji[i]) {
                            keyPress();
                            // Slot 0 first reveals the other five categories; then every slot asks
                            // the list to show its own category.
                            if (i == 0)
                                showButtonEmoji(true);
                            mWordCandidates.onShowEmoji(i, true);
                            break;
                        }
                    }

                    // Trace: releasing slot 3 shows category 3 and closes the popup. Releasing
                    // slot 1 shows category 1 and leaves the popup, which the long press may have
                    // just opened, still open.
                    if (v != mButtonEmoji[1]) {
                        if (mEmojiHumanSkinPopup.isShowing())
                            mEmojiHumanSkinPopup.dismiss();
                        dismiss_popup = true;
                    }
                } else {
                    dismiss_popup = true;
                }
            }

            if (dismiss_popup) {
                if (mEmojiHumanSkinPopup.isShowing())
                    mEmojiHumanSkinPopup.dismiss();
            }
        }
        return false;
    }

    /**
     * The selection methods below forward straight to the candidate list and return its result.
     */
    public boolean pickSuggestion(int index) {
        return mWordCandidates.pickSuggestion(index);
    }

    public boolean selectCandidate(int key) {
        return mWordCandidates.selectCandidate(key);
    }

    public boolean prevCandidate() {
        return mWordCandidates.prevCandidate();
    }

    public boolean nextCandidate() {
        return mWordCandidates.nextCandidate();
    }

    public boolean nextSpell() {
        return false;
    }

    public boolean prevSpell() {
        return false;
    }

    /**
     * Pages only when expandCandidateViewHide() returns false and the list has items. With focus
     * set, it moves the default selection to mStartIndex, the first item of the new page. Returns
     * whether paging happened.
     */
    @Override
    public boolean nextPage(boolean focus) {
        if (!mWordCandidates.expandCandidateViewHide() && mWordCandidates.getListSize() > 0) {
            mWordCandidates.scrollNext(true);
            if (focus)
                mWordCandidates.setDefaultIndex(mWordCandidates.mStartIndex);
            return true;
        }

        return false;
    }

    @Override
    public boolean prevPage(boolean focus) {
        if (!mWordCandidates.expandCandidateViewHide() && mWordCandidates.getListSize() > 0) {
            mWordCandidates.scrollPrev(true);
            if (focus)
                mWordCandidates.setDefaultIndex(mWordCandidates.mStartIndex);
            return true;
        }
        return false;
    }

    /**
     * Jumps to the start by zeroing mStartIndex and redrawing, then focuses that first item.
     */
    public boolean homePage() {
        if (!mWordCandidates.expandCandidateViewHide() && mWordCandidates.getListSize() > 0) {
            mWordCandidates.mStartIndex = 0;
            mWordCandidates.reDraw(true);
            mWordCandidates.setDefaultIndex(mWordCandidates.mStartIndex);
            return true;
        }

        return false;
    }

    /**
     * Sets the start to 0 and then scrolls back one page from there; scrollPrev decides where that
     * lands, and the focus follows the resulting mStartIndex.
     */
    public boolean endPage() {
        if (!mWordCandidates.expandCandidateViewHide() && mWordCandidates.getListSize() > 0) {
            mWordCandidates.mStartIndex = 0;
            mWordCandidates.scrollPrev(true);
            mWordCandidates.setDefaultIndex(mWordCandidates.mStartIndex);
            return true;
        }

        return false;
    }

    private void setEnable(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    private void setVisibility(boolean show, View view) {
        if (view != null) {
            if (show) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void setOnTouchListener(View view) {
        if (view != null)
            view.setOnTouchListener(this);
    }

    /**
     * Looks up the id among this container's own views; a missing id yields null, which the
     * overload below returns unchanged.
     */
    private View setupView(int view_id, int visibility, boolean listener) {
        View view = findViewById(view_id);
        return setupView(view, visibility, listener);
    }

    // visibility: negative leaves the view as it is, 0 hides it, positive shows it
    private View setupView(View view, int visibility, boolean listener) {
        if (view != null) {
            if (visibility >= 0)
                setVisibility((visibility != 0), view);

            if (listener) {
                setOnTouchListener(view);
            }
        }

        return view;
    }

    public View getSpellWordListLayout() {
        return null;
    }

    public View getPhraseWordListLayout() {
        return mPhraseLayout;
    }

    public PopupViewSpell getSpellWordListView() {
        return null;
    }

    public PopupViewWord getPhraseWordListView() {
        return mWordCandidates;
    }

    public void setToneKeyChar(int id, String sChar) {

    }

    /**
     * Rotates the expand arrow to 180 degrees when active and back to 0 otherwise. While active,
     * the list shows no badge and gets default index -1 instead of the page start; when inactive,
     * both return to the stored badge flag and mStartIndex.
     */
    public void expandButtonActive(boolean on) {
        if (on)
            mButtonExpand.animate().rotation(180).setInterpolator(new AccelerateDecelerateInterpolator());
        else {
            mButtonExpand.animate().rotation(0).setInterpolator(new AccelerateDecelerateInterpolator());
            setCurrentIndex(mWordCandidates.getPageIndex(), mWordCandidates.getListSize());
        }

        mWordCandidates.showBadge(!on && mShowBadge);
        mWordCandidates.setDefaultIndex(on ? -1 : mWordCandidates.mStartIndex);
        mWordCandidates.invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Forwards the press to the preference object; the no-argument form below sends id 0.
     */
    @Override
    public void keyPress(int id) {
        HIME.getPreference().keyPress(id);
    }

    @Override
    public void keyPress() {
        this.keyPress(0);
    }
}
