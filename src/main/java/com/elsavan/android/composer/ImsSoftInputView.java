/*
 * Soft keyboard view that keeps ImsSoftKeyboardView's behaviour except for long presses, which are
 * first offered to the action listener. The listener gets the key's first code, all its codes and
 * the current shift and alt states; if it declines or the key is null, the base long-press
 * handling runs.
 */
package com.elsavan.android.composer;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.util.AttributeSet;

import com.elsavan.android.skbs.Keyboard;

public class ImsSoftInputView extends ImsSoftKeyboardView {

    public ImsSoftInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ImsSoftInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }    
    
    public static ImsSoftInputView create(InputMethodService inputService)
    {
        return null;
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }
    
    public void changePreference() {
        
    }
    
    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {
        // The null test comes first so the listener is never called without a key.
        if (popupKey!=null && 
            getOnKeyboardActionListener().onKeyLong(popupKey.codes[0], popupKey.codes, getShiftState(), getAltState())) {
            return true;
        }
        else {
            return super.onLongPress(popupKey);
        }
    }
}
