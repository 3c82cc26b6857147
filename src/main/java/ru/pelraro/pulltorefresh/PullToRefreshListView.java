package ru.pelraro.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import org.holoeverywhere.widget.ListView;

import ru.pelraro.fragments.view.quickactions.QAListView;

/**
 * Pull-to-refresh over the mail list (a QAListView, for quick actions on rows).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new QAListView(context, attrs);
        // The list gets android.R.id.list so code that finds the list by that id still finds it.
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView list = getRefreshableView();
        // An empty list counts as being at its top. Otherwise the first row must be fully below
        // the top padding. getChildAt(0) is only reached when rows exist.
        return list.getChildCount() == 0
                || list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    /**
     * A view without a parent is laid over the list, so it shows when the list is empty.
     */
    public void setEmptyView(View emptyView) {
        // A view that already has a parent stays where it is; only the list is told about it.
        if (emptyView != null && emptyView.getParent() == null) {
            content.addView(emptyView);
        }
        getRefreshableView().setEmptyView(emptyView);
    }
}
