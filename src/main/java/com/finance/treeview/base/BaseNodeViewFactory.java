package com.finance.treeview.base;

import android.view.View;

/**
 * Chooses the row layout and the binder for each tree level.
 */
public abstract class BaseNodeViewFactory {

    /**
     * Receives the row inflated from getNodeLayoutId for the same level.
     */
    public abstract BaseNodeViewBinder getNodeViewBinder(View view, int level);

    public abstract int getNodeLayoutId(int level);
}
