// Stand-in for Android-PullToRefresh's PullToRefreshListView (com.handmark.pulltorefresh.library):
// a ListView, built from the same XML attributes, inside the pull-to-refresh layout.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        // id, visibility, padding and background belong to this layout, not to the inner list
        listView.setId(View.NO_ID);
        listView.setVisibility(View.VISIBLE);
        listView.setPadding(0, 0, 0, 0);
        listView.setBackground(null);
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mRefreshableView.setOnScrollListener(listener);
    }
}
