package com.elsavan.android.composer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elsavan.android.hime.HIMButton;
import com.elsavan.android.hime.R;

import java.util.List;

/**
 * Shows each suggestion as one HIMButton. The list reference is stored as given, so changes to it
 * need an adapter notification.
 */
public class WordViewAdapter extends RecyclerView.Adapter<WordViewAdapter.ViewHolder> {

  protected List<CharSequence> mWordList;

  public void setSuggestions(List<CharSequence> suggestions) {
    mWordList = suggestions;
  }

  public List<CharSequence> getSuggestion() {
    return mWordList;
  }

  public CharSequence getSuggestion(int pos) {
    return mWordList.get(pos);
  }

  protected int mTextColor;

  public void setTextColor(int color) {
    mTextColor = color;
  }

  /**
   * Provide a reference to the views for each data item
   * Complex data items may need more than one view per item, and
   * you provide access to all the views for a data item in a view holder
   */
  public class ViewHolder extends RecyclerView.ViewHolder {
    HIMButton mText;

    public ViewHolder(View v) {
      super(v);
      // Requires the root view of expand_view_item to be a HIMButton.
      mText = (HIMButton) v;
    }
  }

  public WordViewAdapter() {
  }

  // Create new views (invoked by the layout manager)
  @Override
  public WordViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
    // create a new view
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View v = inflater.inflate(R.layout.expand_view_item, parent, false);

    return new ViewHolder(v);
  }

  // Replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // - get element from your dataset at this position
    // - replace the contents of the view with that element
    HIMButton btn = holder.mText;
    // Set on every bind, so a setTextColor change appears as rows are rebound.
    btn.setTextColor(mTextColor);
    btn.setText(mWordList.get(position));
  }

  @Override
  public int getItemCount() {
    // setSuggestions must come first; mWordList starts null.
    return mWordList.size();
  }
}
