/*
 * Supplies a single-choice list whose rows are either checkable items or section separators, all
 * stored in one title list. addSectionHeaderItem appends a title and records its index in a sorted
 * set. getItemViewType checks that set to pick the separator type, and every other index is a
 * standard item. getView inflates the matching layout once, keeps its text view in a ViewHolder
 * tag and rebinds the title when the view is reused.
 */
package com.elsavan.android.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.elsavan.android.hime.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class SectionListOptionAdapter extends BaseAdapter {

    private ArrayList<String> mTitle = new ArrayList<>();
    /**
     * Filled only by addGuid and read by row position, so a guid lines up with its row only if one
     * is appended for every row before it, separators included.
     */
    private ArrayList<String> mGuids = new ArrayList<>();
    private TreeSet<Integer> sectionHeader = new TreeSet<>();

    private LayoutInflater mInflater;

    private static final int TYPE_ITEM_STANDARD = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_MAX = TYPE_SEPARATOR + 1;

    public SectionListOptionAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    } // SectionListOptionAdapter

    public void addTitle(String title) {
        mTitle.add(title);
        notifyDataSetChanged();
    } // addTitle

    public void addGuid(String title) {
        mGuids.add(title);
        notifyDataSetChanged();
    } // addGuid

    public void addSectionHeaderItem(String item) {
        mTitle.add(item);
        // The header's index is the list size after adding, minus one. Example: after
        // addSectionHeaderItem("A") and addTitle("x"), the set holds 0, so row 0 is a separator
        // and row 1 is a standard item.
        sectionHeader.add(mTitle.size() - 1);
        notifyDataSetChanged();
    } // addSectionHeaderItem

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR:TYPE_ITEM_STANDARD;
    } // getItemViewType
    
    @Override
    public int getCount() {
        return mTitle.size();
    } // getCount

    @Override
    public String getItem(int position) {
        return mTitle.get(position);
    } // getItem

    public String getGuid(int position) {
        return mGuids.get(position);
    } // getGuid

    @Override
    public long getItemId(int position) {
        return position;
    } // getItemId

    /**
     * Only one field is set per holder, textView for items and separator for headers, so getView
     * null-checks both before binding.
     */
    public static class ViewHolder {
        public CheckedTextView textView;
        public TextView separator;
    } // ViewHolder

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX;
    } // getViewTypeCount

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(position);

        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM_STANDARD:
                    convertView = mInflater.inflate(R.layout.section_list_single_item, null);
                    holder.textView = (CheckedTextView)convertView.findViewById(R.id.text1);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.section_list_separator, null);
                    holder.separator = (TextView) convertView.findViewById(R.id.textSeparator);
                    break;
            } // switch

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Exactly one of these two bindings runs, depending on which layout filled the holder.
        if (holder.textView != null)
            holder.textView.setText(mTitle.get(position));
        if (holder.separator != null)
            holder.separator.setText(mTitle.get(position));

        return convertView;
    } // getView
} // class
