package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Renrivo.android.slitte.data.model.Tab;

/**
 * Pull-to-refresh around a view that a subclass creates (the tapp's web view): T the view, C the container of the
 * tapp's placeholder, P its progress bar, F its floating button, B its call bridge.
 */
public abstract class BaseSwipeToRefresh<T extends View, C, P, F, B> extends SwipeRefreshLayout {

    private T m_refreshView;

    public BaseSwipeToRefresh(Context context, C container, P progress, F fab, B bridge, Tab tab) {
        super(context);
        // Runs inside the super constructor, before the subclass's own fields are initialized, so
        // createRefreshableView must not rely on them.
        setRefreshView(createRefreshableView(context, container, progress, fab, bridge, tab));
    }

    public BaseSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRefreshView(createRefreshableView(context, attrs));
    }

    protected abstract T createRefreshableView(Context context);

    protected abstract T createRefreshableView(Context context, C container, Tab tab);

    protected abstract T createRefreshableView(Context context, C container, P progress, F fab, B bridge, Tab tab);

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    private void setRefreshView(T view) {
        m_refreshView = view;
        // The refresh view fills the layout as SwipeRefreshLayout's single child, the one the pull
        // gesture acts on.
        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public T getRefreshView() {
        return m_refreshView;
    }
}
