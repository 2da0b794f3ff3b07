/*
 * Flattens the tree into a list of visible nodes and backs a RecyclerView with that list. collect
 * walks the root's children depth first and descends only into expanded nodes. The adapter uses
 * each node's level as its view type, so the factory picks the layout and the binder by level.
 * Toggling a row rebuilds the list and notifies only the inserted or removed range;
 * refreshTreeView and expandNode rebuild the list and redraw every row.
 */
package com.finance.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.finance.treeview.base.BaseNodeViewBinder;
import com.finance.treeview.base.BaseNodeViewFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the descendants of a root node in a RecyclerView: the root's children always, and the
 * children of every shown node that is expanded. A click on a row's toggle view expands or
 * collapses that row.
 */
public class TreeView {

    private final TreeNode root;
    private final Context context;
    private final BaseNodeViewFactory factory;
    /**
     * Visible nodes in display order; each parent comes right before its shown descendants.
     */
    private final List<TreeNode> shown = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    /**
     * Created on the first getView() call and reused after that.
     */
    private RecyclerView view;

    public TreeView(TreeNode root, Context context, BaseNodeViewFactory factory) {
        this.root = root;
        this.context = context;
        this.factory = factory;
    }

    public View getView() {
        if (view == null) {
            view = new RecyclerView(context);
            view.setLayoutManager(new LinearLayoutManager(context));
            // The list is filled before the adapter is attached, so the first layout sees every
            // row.
            collect();
            view.setAdapter(adapter);
        }
        return view;
    }

    /** Rebuilds the rows from the current tree. */
    public void refreshTreeView() {
        collect();
        adapter.notifyDataSetChanged();
    }

    public void expandNode(TreeNode node) {
        node.setExpanded(true);
        refreshTreeView();
    }

    private void collect() {
        shown.clear();
        add(root);
    }

    private void add(TreeNode parent) {
        for (TreeNode child : parent.getChildren()) {
            shown.add(child);
            if (child.isExpanded()) add(child);
        }
    }

    private void toggle(TreeNode node, BaseNodeViewBinder binder) {
        // Position and size are taken before the rebuild, so the difference is exactly the rows
        // that appeared or went away below the node. For a node at position 2 whose expansion
        // shows 3 descendants, the list grows from 5 rows to 8 and rows 3 to 5 are inserted.
        int position = shown.indexOf(node);
        int before = shown.size();
        node.setExpanded(!node.isExpanded());
        collect();
        if (node.isExpanded()) {
            adapter.notifyItemRangeInserted(position + 1, shown.size() - before);
        } else {
            adapter.notifyItemRangeRemoved(position + 1, before - shown.size());
        }
        binder.onNodeToggled(node, node.isExpanded());
    }

    private class Adapter extends RecyclerView.Adapter<BaseNodeViewBinder> {

        @Override
        public int getItemViewType(int position) {
            // The root has level -1 and is never in the list.
            return shown.get(position).getLevel();
        }

        @NonNull
        @Override
        public BaseNodeViewBinder onCreateViewHolder(@NonNull ViewGroup parent, int level) {
            View itemView = LayoutInflater.from(context).inflate(factory.getNodeLayoutId(level), parent, false);
            return factory.getNodeViewBinder(itemView, level);
        }

        @Override
        public void onBindViewHolder(@NonNull final BaseNodeViewBinder binder, int position) {
            final TreeNode node = shown.get(position);
            int triggerId = binder.getToggleTriggerViewId();
            // A trigger id of 0 makes the whole row the toggle.
            View trigger = triggerId == 0 ? binder.itemView : binder.itemView.findViewById(triggerId);
            // The listener is set again on each bind so that it captures the node now at this
            // position.
            trigger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(node, binder);
                }
            });
            binder.bindView(node);
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }
    }
}
