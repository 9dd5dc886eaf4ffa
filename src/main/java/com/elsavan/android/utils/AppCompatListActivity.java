/*
 * Gives an AppCompatActivity the list handling of ListActivity. Every content change drops the
 * cached list and looks it up again by getListViewId(). If the layout has no ListView of that id,
 * one is created and made the whole content. getListView and setListAdapter create the list on
 * demand when called before any content is set, and item clicks are routed to onListItemClick for
 * subclasses to override.
 */
package com.elsavan.android.utils;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompatActivity that shows a list, like ListActivity: the list is looked up by
 * getListViewId() each time the content view changes, and item clicks go to onListItemClick.
 */
public abstract class AppCompatListActivity extends AppCompatActivity {
    private ListView mList;

    /** Id of the ListView in the content layout. */
    protected abstract int getListViewId();

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // The cache is cleared so the lookup finds the list in the new layout rather than keeping
        // a view from the old one.
        mList = null;
        ensureList();
    }

    private void ensureList() {
        if (mList != null) {
            return;
        }
        View view = findViewById(getListViewId());
        if (view instanceof ListView) {
            mList = (ListView) view;
        } else {
            mList = new ListView(this);
            mList.setId(getListViewId());
            // The new list becomes the whole content. If that reenters onContentChanged, the
            // lookup there finds this same list by the id just set.
            setContentView(mList);
        }
        // The cast of parent to ListView holds because this listener is only ever set on mList.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
    }

    public ListView getListView() {
        ensureList();
        return mList;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
