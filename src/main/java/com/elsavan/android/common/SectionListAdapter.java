/*
 * Supplies rows to an Android list view from several parallel lists that are all read by row
 * position. Titles, row types and check flags are appended together by addTitle, while comments,
 * downloadable indexes, item positions and update flags are appended by their own methods, and the
 * caller must keep them in step. Each append calls notifyDataSetChanged so an attached list
 * redraws. getView inflates one of three layouts by the stored row type and caches its text views
 * in a ViewHolder tag. On recycled views it only rebinds the text and, for option rows, the check
 * state.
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

public class SectionListAdapter extends BaseAdapter {

    private ArrayList<String> mTitle = new ArrayList<>();
    /**
     * These lists are indexed by row position like the titles, but each is filled only by its own
     * add method, so a getter fails with IndexOutOfBoundsException for a position that has not
     * been appended yet.
     */
    private ArrayList<String> mComment = new ArrayList<>();
    private ArrayList<Integer> mDownloadableIndex = new ArrayList<>();
    private ArrayList<Integer> mItemPosition = new ArrayList<>();
    private ArrayList<Boolean> mNeedUpdate = new ArrayList<>();
    /**
     * Holds the row type given to addTitle, which getItemViewType returns as-is, so each value
     * must be one of the three TYPE constants; the list adapter contract needs a type below
     * getViewTypeCount, which is 3.
     */
    private ArrayList<Integer> mSectionHeader = new ArrayList<>();
    private ArrayList<Boolean> mSetCheckBox = new ArrayList<>();

    private LayoutInflater mInflater;

    public static final int TYPE_ITEM_STANDARD = 0;
    public static final int TYPE_ITEM_OPTION = 1;
    public static final int TYPE_SEPARATOR = 2;
    /**
     * Count of row types; it must stay one above the highest type so that getViewTypeCount covers
     * the separator.
     */
    public static final int TYPE_MAX = TYPE_SEPARATOR + 1;

    public SectionListAdapter(Context context) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    } // SectionListAdapter

    /**
     * One call adds one row, and the title, its type and its check flag share the same index.
     * Example: addTitle("Fonts", TYPE_SEPARATOR, false) then addTitle("Large", TYPE_ITEM_OPTION,
     * true) gives a separator at 0 and a checked option at 1.
     */
    public void addTitle(String title, int sectionHeader, boolean setCheckBox) {
        mTitle.add(title);
        mSectionHeader.add(sectionHeader);
        mSetCheckBox.add(setCheckBox);
        notifyDataSetChanged();
    } // addTitle

    public void addComment(String comment) {
        mComment.add(comment);
        notifyDataSetChanged();
    } // addComment

    public void addDownloadableIndex(int index) {
        mDownloadableIndex.add(index);
        notifyDataSetChanged();
    } // addDownloadableIndex

    public void addItemPosition(int position) {
        mItemPosition.add(position);
        notifyDataSetChanged();
    } // addItemPosition

    public void addNeedUpdateFlag(boolean needUpdate) {
        mNeedUpdate.add(needUpdate);
        notifyDataSetChanged();
    } // addNeedUpdateFlag

    @Override
    public int getItemViewType(int position) {
        return mSectionHeader.get(position);
    } // getItemViewType

    @Override
    public int getCount() {
        return mTitle.size();
    } // getCount

    @Override
    public String getItem(int position) {
        return mTitle.get(position);
    } // getItem

    public String getComment(int position) {
        return mComment.get(position);
    } // getComment

    public int getDownloadableIndex(int position) {
        return mDownloadableIndex.get(position);
    } // getDownloadableIndex

    public boolean getNeedUpdateFlag(int position) {
        return mNeedUpdate.get(position);
    } // getNeedUpdateFlag

    public int getItemPosition(int position) {
        return mItemPosition.get(position);
    } // getItemPosition

    @Override
    public long getItemId(int position) {
        // Uses the row position as the id; no separate id is stored.
        return position;
    } // getItemId

    public static class ViewHolder {
        public TextView textView;
        public TextView textComment;
        public boolean isChecked;
    } // ViewHolder

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX;
    } // getViewTypeCount

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The type decides the layout, and the list only hands back a recycled view of the same
        // type, so the cached holder fields always match that layout.
        int type = getItemViewType(position);

        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM_STANDARD:
                    convertView = mInflater.inflate(R.layout.section_list_item, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.text1);
                    // Only standard rows get a comment view, so only they read from the comment
                    // list.
                    holder.textComment = (TextView) convertView.findViewById(androidx.loader.R.id.text2);
                    break;

                case TYPE_ITEM_OPTION:
                    convertView = mInflater.inflate(R.layout.section_list_multiple_item, null);
                    // Option rows have only the checkable title; textComment stays null, so no
                    // comment is read for them.
                    holder.textView = (CheckedTextView) convertView.findViewById(R.id.text1);
                    break;

                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.section_list_separator, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.textSeparator);
                    break;
            } // switch

            // The tag keeps the holder so that recycled views skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder.textView != null)
            holder.textView.setText(mTitle.get(position));
        // Reads the comment at this row's position, so a standard row at position p needs at least
        // p + 1 comments. Comments are indexed by row, not by the count of standard rows, so
        // separators and option rows need entries too.
        if (holder.textComment != null)
            holder.textComment.setText(mComment.get(position));
        // A recycled option row takes this row's check flag.
        if (type == TYPE_ITEM_OPTION) {
            ((CheckedTextView) holder.textView).setChecked(mSetCheckBox.get(position));
            holder.isChecked = mSetCheckBox.get(position);
        }

        return convertView;
    } // getView
} // class
