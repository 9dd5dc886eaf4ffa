/*
 * Supplies the shared base for a candidate strip that is the content of its own PopupWindow.
 * initStripViews must run before show, hide or isVisible do anything, since each of them checks
 * the popup first; show then lays the popup exactly over a parent view. Navigation and selection
 * methods return false here to mean not handled, and subclasses override them.
 * setSuggestionsVertical only resets the page and filters single-character lists.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.graphics.Canvas;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.elsavan.android.emoji.EmojiRenderableChecker;
import com.elsavan.android.hime.HIME;
import com.elsavan.android.utils.Glog;

import java.util.List;

/**
 * Base class for extended word views shown in a PopupWindow.
*/

public class ImsSuggestStripBase extends LinearLayout {
	protected ImsComposer	   mComposer;
	protected PopupWindow 	   mPopupWindow;
	protected int              mCurrentPage;
	/**
	 * Whether the focused candidate should show a badge; it is changed only through showBadge.
	 */
	protected boolean          mShowBadge;
	protected EmojiRenderableChecker mEmojiRenderableChecker;
	
	public static final int SUGGEST_STRIP_DOCK_CURSOR = 2;
	
	/**
	 * Shared static span instances, so every strip reuses the same objects.
	 */
	public static final CharacterStyle SPAN_COLOR_SELECTED  = new ForegroundColorSpan(0xFF0000AF);
	public static final CharacterStyle SPAN_COLOR_COMPONENT = new ForegroundColorSpan(0xFF006000);
	public static final CharacterStyle SPAN_UNDERLINE       = new UnderlineSpan();
	
	private void init(){
		mEmojiRenderableChecker = new EmojiRenderableChecker();
	}
	
	public ImsSuggestStripBase(Context context) {
		super(context);
		init();
	}

	public ImsSuggestStripBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImsSuggestStripBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setSuggestStripHandler(ImsComposer mIMS) {
		mComposer = mIMS;
	}

	/**
	 * Returns true only when the flag actually changed, which lets subclasses skip refreshing
	 * their columns otherwise.
	 */
	public boolean showBadge(boolean show) {
		if (mShowBadge != show) {
			mShowBadge = show;
			return true;
		}
		return false;
	}
	
	protected void showBadgeCandidate(boolean show) {
		// The composer is told only when the requested state differs from the stored flag; the
		// flag itself is left unchanged here.
		if (mShowBadge != show) {
			mComposer.showBadgeCandidate(show);
		}
	}
	
	public void initStripViews(Context context) {
		try {
			// The popup hosts this view itself, needs no input-method interaction and has no
			// background; any failure is logged, not rethrown.
			mPopupWindow = new PopupWindow(context);
			mPopupWindow.setBackgroundDrawable(null);
			mPopupWindow.setClippingEnabled(true);
			mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			mPopupWindow.setContentView(this);
			mPopupWindow.setTouchable(true);
			mCurrentPage = 0;
		} catch (Exception e) {
			Glog.e("ImsSuggestStripBase.initViews error:" + e);
			e.printStackTrace();
		}
	}
	
	public boolean isVisible() {
		// All three must hold: the popup is created, the popup is showing and this view is
		// visible.
		return (mPopupWindow != null) && 
		       (mPopupWindow.isShowing()) && 
		       (getVisibility() == View.VISIBLE);
	}

	public void show(View View_Parent) {
		if (mPopupWindow == null)
			return;
		int[] Clocation = new int[2];
		// The popup takes the parent's window position and size, so it covers the parent exactly.
		View_Parent.getLocationInWindow(Clocation);

		mPopupWindow.setWidth(View_Parent.getWidth());
		mPopupWindow.setHeight(View_Parent.getHeight());
		mPopupWindow.showAtLocation(View_Parent, 
									Gravity.LEFT | Gravity.TOP, 
									Clocation[0],
									Clocation[1]);
	}

	public void hide() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	@Override
	public boolean isShown() {
		return mPopupWindow.isShowing();
	}
	
	/**
	 * Default navigation does nothing and reports false, meaning the request was not handled.
	 */
	public boolean nextCandidate() { return false; }
	public boolean prevCandidate() { return false; }
	public boolean nextLine() 	   { return false; }
	public boolean prevLine() 	   { return false; }
	public boolean nextPage(boolean doDefault) { return false; }
	public boolean prevPage(boolean doDefault) { return false; }
	public boolean homePage() 	   { return false; }
	public boolean endPage() 	   { return false; }
	public int getDefaultCandidate(){
		return -1;
	}

	public void setTextColor(int color){
		
	}
	
	public List<CharSequence> getSuggestion() { return null; }
	
	public boolean setSuggestions(List<CharSequence> stringList, int startIndex) { return false; }

	public boolean setSuggestions(
			List<CharSequence> stringList,
			int default_position, 
			int predict_count, 
			List<CharSequence> structure, 
			int cFirstCompsCount)
	{ return false; }

	public void setSuggestionsVertical(List<CharSequence> stringList, 
			boolean bUsePredict, int cFirstCompsCount, boolean SingleChar) {
		mCurrentPage = 0;

		// Drop emoji the device cannot render
		if (SingleChar && mEmojiRenderableChecker != null) {
	        // Removal happens in place on the caller's list. The --i re-checks the slot the next
	        // element shifted into, so with [a, b, c] and b dropped at i=1, c is tested at i=1
	        // next.
	        for (int i = 0; i < stringList.size(); ++i) {
	            String text = stringList.get(i).toString();
	            if (!mEmojiRenderableChecker.isRenderable(text)) {
	                stringList.remove(i);
	                --i;
	            }
	        }
		}
	}
	
    public boolean pickSuggestion(int nIndex){ return false; }
	public boolean pickSuggestion(CharSequence suggestion, int nIndex, boolean bIgnoreSpace) {
		return false;
	}

	public boolean selectCandidate(int nIndex) {return false;	}
	
	public void keyPress()
	{
		// The no-argument form forwards key code 0 to the preference object.
		keyPress(0);
	}
	public void keyPress(int keyCode)
	{
		HIME.getPreference().keyPress(keyCode);
	}
	
	public void refreshTheme() {}
}
