/*
 * Gives list screens the ListActivity-style calls (getListView, setListAdapter, getListAdapter,
 * onListItemClick) on top of the custom action bar activity, by finding the ListView by id on
 * first use and forwarding its item taps to an overridable method.
 */
package com.dravavan.dinnercall.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Base of the list screens: a CustomActionBarActivity whose layout holds a ListView, found lazily
 * after the subclass sets its content view, and whose item taps reach onListItemClick.
 */
public abstract class ActionBarListActivity extends CustomActionBarActivity {

    private ListView mListView;

    /**
     * @return the id of the ListView in the screen's layout
     */
    protected abstract int getListViewId();

    protected ListView getListView() {
        // The lookup and the listener wiring happen once. The first call must come after
        // setContentView, since before that findViewById gives null and the listener call would
        // fail.
        if (mListView == null) {
            mListView = (ListView) findViewById(getListViewId());
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The parent can be cast to ListView because the listener is attached only to
                    // mListView.
                    onListItemClick((ListView) parent, view, position, id);
                }
            });
        }
        return mListView;
    }

    /**
     * Called when an item of the list is tapped.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    protected ListAdapter getListAdapter() {
        return getListView().getAdapter();
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }
}
