package com.finance.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link TreeView}: a value, the level it is shown at, its children and whether they
 * are shown.
 */
public class TreeNode {

    private final Object value;
    /**
     * Set by the caller and not derived from the parent; TreeView uses it as the row's view type.
     */
    private final int level;
    private final List<TreeNode> children = new ArrayList<>();
    /**
     * New nodes start collapsed.
     */
    private boolean expanded;

    public TreeNode(Object value, int level) {
        this.value = value;
        this.level = level;
    }

    /** The invisible node whose children are the top rows of the tree. */
    public static TreeNode root() {
        // Level -1 and no value; TreeView never shows this node as a row.
        return new TreeNode(null, -1);
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    /**
     * The live list; changes appear after refreshTreeView.
     */
    public List<TreeNode> getChildren() {
        return children;
    }

    public boolean hasChild() {
        return !children.isEmpty();
    }

    public Object getValue() {
        return value;
    }

    public int getLevel() {
        return level;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
