package com.elsavan.android.hime;

import android.content.Context;

/**
 * A colour chooser for the keyboard theme: it holds the colour being chosen and reports it to its
 * listener.
 */
public class ColorPickerDialog {

    public interface OnAmbilWarnaListener {
        /** The colour under the finger while it moves. */
        void onTouchTue(ColorPickerDialog dialog, int color);

        void onOk(ColorPickerDialog dialog, int color);

        void onCancel(ColorPickerDialog dialog);
    }

    private final Context mContext;
    private final OnAmbilWarnaListener mListener;
    private int mColor;

    public ColorPickerDialog(Context context, int color, OnAmbilWarnaListener listener) {
        mContext = context;
        mColor = color;
        mListener = listener;
    }
}
