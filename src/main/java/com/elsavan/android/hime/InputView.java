/*
 * FrameLayout that finds its keyboard view and suggestion strip by id once inflation finishes,
 * hands both out through getters and forwards theme, listener, closing and hardware meta-state
 * calls straight to the keyboard view.
 */
package com.elsavan.android.hime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.elsavan.android.composer.ImsSoftInputView;
import com.elsavan.android.composer.ImsSoftKeyboardView;
import com.elsavan.android.composer.PopupViewContainer;

/**
 * Composite input view: <code>ImsSoftInputView</code> and
 * <code>PopupViewContainer</code>.
 */
public final class InputView extends FrameLayout {
    /**
     * Both stay null until onFinishInflate, so the getters return null before then and the
     * forwarding methods would throw NullPointerException.
     */
    private PopupViewContainer mSuggestionStripView;
    private ImsSoftInputView mMainKeyboardView;

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSuggestionStripView = (PopupViewContainer) findViewById(R.id.suggestion_strip_view);
        mMainKeyboardView = (ImsSoftInputView) findViewById(R.id.keyboard_view);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so every touch goes on to the child views.
        return false;
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        return super.dispatchHoverEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        return super.onTouchEvent(me);
    }

    public ImsSoftInputView getInputView() {
        return mMainKeyboardView;
    }

    public PopupViewContainer getSuggestionStripView() {
        return mSuggestionStripView;
    }
	
	public void refreshTheme(Context ctx) {
		mMainKeyboardView.refreshTheme( ctx );
	}
	public void setOnKeyboardActionListener( ImsSoftKeyboardView.OnKeyboardActionListener l) {
		mMainKeyboardView.setOnKeyboardActionListener(l);
	}
	public void closing() {
		mMainKeyboardView.closing();
	}
	public void setHwMetaStatus(boolean capsLock, boolean capsLockFlag, boolean scrollLockFlag) {
		mMainKeyboardView.setHwMetaStatus(capsLock, capsLockFlag, scrollLockFlag);
	}
}
