package com.finance.treeview.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.finance.treeview.TreeNode;

/**
 * Holds and fills the row view of one tree node.
 */
public abstract class BaseNodeViewBinder extends RecyclerView.ViewHolder {

    public BaseNodeViewBinder(View itemView) {
        super(itemView);
    }

    /**
     * Called on every bind; the view may have shown another node before.
     */
    public abstract void bindView(TreeNode treeNode);

    /** Id of the view whose click expands or collapses the node; 0 means the whole row. */
    public int getToggleTriggerViewId() {
        return 0;
    }

    /** Called after the node was expanded or collapsed by a click. */
    public void onNodeToggled(TreeNode treeNode, boolean expand) {
    }
}
