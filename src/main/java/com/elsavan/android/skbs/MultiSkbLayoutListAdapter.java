/*
 * Builds a fixed list of keyboard layout choice rows from a string array and marks each row
 * enabled or disabled. The decision depends on the stored writing language, the container flags
 * and the screen orientation. The constructor works out handwriting support and orientation, then
 * builds all rows; the adapter methods return those prebuilt views directly. Static helpers map a
 * layout number to its display name from one of several string arrays.
 */
package com.elsavan.android.skbs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.elsavan.android.hime.HIME;
import com.elsavan.android.hime.HIMPreference;
import com.elsavan.android.hime.R;

import java.util.LinkedList;

public class MultiSkbLayoutListAdapter extends BaseAdapter {
    /**
     * Layout numbers double as positions in the layout name arrays and as the layout argument of
     * LangContainer.getLanguageSkbCon.
     */
    public static final int LAYOUT_PHONEPAD = 0;
    public static final int LAYOUT_QWERTY = 1;
    public static final int LAYOUT_HWR_DBOX = 2;
    public static final int LAYOUT_HWR_SCREEN = 3;
    public static final int LAYOUT_HWR_BOX = 4;

    /**
     * In the Hangul numbering, the first two values match the general ones, while qwerty and the
     * three handwriting layouts sit one higher, at 2 to 5.
     */
    public static final int HANGUL_LAYOUT_EASYHANGUL = LAYOUT_PHONEPAD;
    public static final int HANGUL_LAYOUT_CHEONJIIN = LAYOUT_QWERTY;
    public static final int HANGUL_LAYOUT_QWERTY = LAYOUT_HWR_DBOX;
    public static final int HANGUL_LAYOUT_HWR_DBOX = LAYOUT_HWR_SCREEN;
    public static final int HANGUL_LAYOUT_HWR_SCREEN = LAYOUT_HWR_BOX;
    public static final int HANGUL_LAYOUT_HWR_BOX = LAYOUT_HWR_BOX + 1;

    private boolean mMultifulCon;
    /**
     * Gates every row at position 2 and above in buildList.
     */
    private boolean mHwrSupportLang;
    private boolean mLandscape;
    private LinkedList<View> mSkbLayoutViewList;

    public MultiSkbLayoutListAdapter(Context context, int enabledColor, int disabledColor) {
        LangContainer langCon = LangContainer.getInstance(context);
        SharedPreferences prefs = HIMPreference.getPreferenceInstance(context);
        Configuration conf = context.getResources().getConfiguration();
        // -1 when unset; isHwrSupportSkbCon maps an out-of-range index to the default entry.
        int langInd = prefs.getInt("pref_writing_language", LangContainer.INVALID_LANGUAGE_INDEX);

        // In both branches mHwrSupportLang ends up equal to isHwrSupportSkbCon(langInd), while
        // mMultifulCon is true only when the container flag is set and the language has a
        // handwriting resource.
        if (langCon.isMultifulContainer() && !langCon.isHwrSupportSkbCon(langInd)) {
            mMultifulCon = false;
            mHwrSupportLang = false;
        } else {
            mMultifulCon = langCon.isMultifulContainer();
            mHwrSupportLang = langCon.isHwrSupportSkbCon(langInd);
        }
        mLandscape = ((conf.orientation == Configuration.ORIENTATION_LANDSCAPE) ? true : false);
        buildList(context, enabledColor, disabledColor);
    }

    @Override
    public int getCount() {
        return mSkbLayoutViewList.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return mSkbLayoutViewList.get(position).isEnabled();
    }

    @Override
    public Object getItem(int position) {
        return mSkbLayoutViewList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mSkbLayoutViewList.get(position);
    }

    private String[] getLayoutStrings(Context context) {
        String[] recommendStrs = context.getResources().getStringArray(R.array.keyboard_layout_names);
        if (mMultifulCon) {
            int j = 0;
            String[] newStrs = new String[recommendStrs.length];
            for (int i = 0; i < recommendStrs.length; i++) {
                newStrs[j++] = recommendStrs[i];
            }
            recommendStrs = newStrs;
        }
        return recommendStrs;
    }

    /**
     * Row 0 is enabled only in portrait, row 1 always, and rows from 2 on only when the language
     * supports handwriting. For example, in landscape without handwriting and with 5 names, only
     * row 1 is enabled. Enabled and disabled colors come from the caller.
     */
    private int buildList(Context context, int enabledColor, int disabledColor) {
        mSkbLayoutViewList = new LinkedList<View>();
        int height = context.getResources().getDimensionPixelSize(R.dimen.pref_list_height);
        String[] layoutStrings = getLayoutStrings(context);
        for (int i = 0; i < layoutStrings.length; i++) {
            CheckedTextView checkedTextView = (CheckedTextView) LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_single_choice, null, false);
            checkedTextView.setText(layoutStrings[i]);
            checkedTextView.setHeight(height);
            boolean test = true;
            if (0 == i) {
                test = !mLandscape;
            } else if (2 <= i) {
                test = mHwrSupportLang;
            }

            if (test) {
                checkedTextView.setTextColor(enabledColor);
                checkedTextView.setEnabled(true);
            } else {
                checkedTextView.setTextColor(disabledColor);
                checkedTextView.setEnabled(false);
            }
            mSkbLayoutViewList.add(checkedTextView);
        }
        return mSkbLayoutViewList.size();
    }

    /**
     * layout indexes the array directly, so a value outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getLayoutString(Context context, int layout) {
        String[] recommendStrs = context.getResources().getStringArray(R.array.keyboard_layout_names);
        return recommendStrs[layout];
    }

    /**
     * The first supported feature decides the array, so the same layout number can map to
     * different names depending on the factory checks.
     */
    public static String getLayoutStringHangul(Context context, int layout) {
        String[] recommendStrs;
        if (HIME.Factory.isSupportCheonJiinSky()) {
            recommendStrs = context.getResources().getStringArray(R.array.keyboard_layout_multi_names);
        } else if (HIME.Factory.isSupportCheonJiin()) {
            recommendStrs = context.getResources().getStringArray(R.array.keyboard_layout_hangul_names);
        } else {
            recommendStrs = context.getResources().getStringArray(R.array.keyboard_layout_names);
        }
        return recommendStrs[layout];
    }
}
