/*
 * Builds one row view per container entry at construction time and serves those views directly as
 * a list adapter, without reusing convertView. Title entries become enabled single-choice rows.
 * Every other entry becomes a disabled separator row, so the list cannot select it. Row text comes
 * from getLanguageTitle, using a layout code chosen once from the configuration and preferences.
 * List positions match LangContainer indexes one to one.
 */
package com.elsavan.android.skbs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.elsavan.android.hime.HIMPreference;
import com.elsavan.android.hime.R;
import com.elsavan.android.utils.Glog;

import java.util.LinkedList;

public class LangListAdapter extends BaseAdapter {
    /**
     * Prebuilt rows in container order; position i shows language index i.
     */
    private LinkedList<View> mLanguageViewList;

    public LangListAdapter(Context context, LangContainer langCon) {
        buildList(context, langCon);
    }

    @Override
    public int getCount() {
        return mLanguageViewList.size();
    }

    /**
     * Separator rows were disabled in buildList, so the list treats them as non-clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return mLanguageViewList.get(position).isEnabled();
    }

    @Override
    public Object getItem(int position) {
        return mLanguageViewList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is ignored; each position always returns the same prebuilt view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mLanguageViewList.get(position);
    }

    /**
     * A hard keyboard counts as present unless the configuration reports no keys or a hidden hard
     * keyboard; an exception gives false.
     */
    private boolean isHardKeyboard(Configuration conf) {
        try {
            int kb = conf.keyboard;
            int hft = conf.hardKeyboardHidden;
            if (kb == Configuration.KEYBOARD_NOKEYS
                    || hft == Configuration.HARDKEYBOARDHIDDEN_YES) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Glog.e("LangListAdapter.isHardKeyboard failed: " + e);
        }
        return false;
    }

    /**
     * Gives the layout code for getLanguageTitle: 5 with a hard keyboard, 1 in landscape, otherwise
     * the stored preference parsed as an int. A non-numeric preference gives -1, which selects the
     * plain title.
     */
    private int getSuitableSkbLayout(Context context) {
        try {
            final Configuration conf
                    = context.getResources().getConfiguration();

            if (isHardKeyboard(conf)) {
                return 5;
            }

            if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return 1;
            }

            SharedPreferences prefs
                    = HIMPreference.getPreferenceInstance(context);

            // An unset preference gives "1"; in portrait without a hard keyboard that yields code
            // 1, so the landscape title is shown.
            final String pref
                    = prefs.getString("pref_keyboard_layout_korean", "1");

            return Integer.valueOf(pref);
        } catch (Exception e) {
            Glog.e("LangListAdapter.getSuitableSkbLayout failed: " + e);
        }
        return -1;
    }

    /**
     * Reads the theme's editTextColor, falling back to 0 when the attribute is missing, and a row
     * height from a dimension that is applied to title rows only. Returns the row count, which the
     * constructor does not use.
     */
    private int buildList(Context context, LangContainer langCon) {
        mLanguageViewList = new LinkedList<View>();
        int defaultSkbLayout = getSuitableSkbLayout(context);

        final int height
                = context.getResources()
                .getDimensionPixelSize(R.dimen.pref_list_height);

        int color;
        TypedArray typedArray
                = context.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.editTextColor});

        try {
            color = typedArray.getColor(0, 0);
        } finally {
            // Recycled in finally so the styled attributes are released even if getColor throws.
            typedArray.recycle();
        }

        for (int i = 0, count = langCon.countLanguages(); i < count; i++) {
            // Entries that are neither titles nor separators also take the separator branch and
            // are shown disabled.
            if (langCon.isLanguageTitle(i)) {
                CheckedTextView checkedTextView = (CheckedTextView) LayoutInflater
                        .from(context)
                        .inflate(android.R.layout.simple_list_item_single_choice, null, false);

                checkedTextView.setTextColor(color);
                checkedTextView.setEnabled(true);
                checkedTextView.setText(langCon.getLanguageTitle(i, defaultSkbLayout));
                checkedTextView.setHeight(height);
                mLanguageViewList.add(checkedTextView);
            } else {
                TextView rowView
                        = (TextView) LayoutInflater.from(context)
                        .inflate(R.layout.list_separator, null, false);
                rowView.setText(langCon.getLanguageTitle(i, defaultSkbLayout));
                rowView.setEnabled(false);
                mLanguageViewList.add(rowView);
            }
        }
        return mLanguageViewList.size();
    }
}
