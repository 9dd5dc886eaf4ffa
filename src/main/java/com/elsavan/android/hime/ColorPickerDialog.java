/*
 * The constructor takes a context, a starting colour and a listener; the listener interface names
 * touch, OK and cancel callbacks.
 */
package com.elsavan.android.hime;

import android.content.Context;

/**
 * The keyboard theme screen's colour chooser, as that screen creates it. Nothing shows it, so it
 * keeps neither the colour nor the listener, and calls none of the listener's methods.
 */
public class ColorPickerDialog {

    public interface OnAmbilWarnaListener {
        void onTouchTue(ColorPickerDialog dialog, int color);

        void onOk(ColorPickerDialog dialog, int color);

        void onCancel(ColorPickerDialog dialog);
    }

    public ColorPickerDialog(Context context, int color, OnAmbilWarnaListener listener) {
    }
}
