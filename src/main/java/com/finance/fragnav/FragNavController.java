/*
 * Runs tab navigation inside one FragmentManager container. The stacks field holds one list per
 * root fragment, in the same order as rootFragments, and the last element of the selected list is
 * the fragment on screen. Each of initialize, switchTab, pushFragment, popFragment and
 * replaceFragment opens a transaction with begin, takes out or removes the old top, brings in the
 * new one and commits. It keeps the stack in step and, except when restoring, tells the
 * TransactionListener. setRootFragments must come before initialize, and initialize before any
 * other call. onSaveInstanceState writes each stack as a list of fragment tags that initialize
 * reads back after recreation.
 */
package com.finance.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one stack of fragments per tab inside a single container. Only the top fragment of the
 * selected tab is shown; the others are detached (or hidden when the hide strategy is HIDE) and
 * come back when they are on top again.
 */
public class FragNavController {

    /**
     * Values for setFragmentHideStrategy. With DETACH the old top's view is torn down and rebuilt
     * on return. With HIDE the view stays and is only made invisible. Any value other than HIDE
     * acts as DETACH.
     */
    public static final int DETACH = 0;
    public static final int HIDE = 1;

    /**
     * Bundle keys. KEY_STACK gets the tab index appended, so tab 2's tags are saved under
     * "fragnav_stack_2".
     */
    private static final String KEY_TAB = "fragnav_tab";
    private static final String KEY_TAG_COUNT = "fragnav_tag_count";
    private static final String KEY_STACK = "fragnav_stack_";

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    public enum TransactionType {
        PUSH,
        POP,
        REPLACE
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    /**
     * Assigned as given, not copied. Its order fixes each tab's index, and initialize reads its
     * size to know how many stacks to build.
     */
    private List<Fragment> rootFragments = new ArrayList<>();
    private final List<List<Fragment>> stacks = new ArrayList<>();
    private TransactionListener transactionListener;
    private int fragmentHideStrategy = DETACH;
    /**
     * Stays -1 until initialize runs. getCurrentFrag returns null while it is out of range, but
     * the other calls index stacks with it directly.
     */
    private int selectedTab = -1;
    /**
     * Suffix counter for nextTag. It is saved and restored so tags made after recreation don't
     * match tags of fragments the FragmentManager restored.
     */
    private int tagCount = 0;

    public FragNavController(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public List<Fragment> getRootFragments() {
        return rootFragments;
    }

    public void setRootFragments(List<Fragment> rootFragments) {
        this.rootFragments = rootFragments;
    }

    public TransactionListener getTransactionListener() {
        return transactionListener;
    }

    public void setTransactionListener(TransactionListener transactionListener) {
        this.transactionListener = transactionListener;
    }

    public int getFragmentHideStrategy() {
        return fragmentHideStrategy;
    }

    public void setFragmentHideStrategy(int fragmentHideStrategy) {
        this.fragmentHideStrategy = fragmentHideStrategy;
    }

    /**
     * Shows the root fragment of tab {@code index}, or, after a recreation, the stacks saved by
     * {@link #onSaveInstanceState(Bundle)} whose fragments the FragmentManager has restored.
     */
    public void initialize(int index, Bundle savedInstanceState) {
        stacks.clear();
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TAB)) {
            tagCount = savedInstanceState.getInt(KEY_TAG_COUNT);
            for (int i = 0; i < rootFragments.size(); i++) {
                List<Fragment> stack = new ArrayList<>();
                ArrayList<String> tags = savedInstanceState.getStringArrayList(KEY_STACK + i);
                // A missing list, or a tag the FragmentManager no longer knows, is skipped. A
                // stack left empty falls back to its root, which showTop then adds as a fresh
                // fragment.
                if (tags != null) {
                    for (String tag : tags) {
                        Fragment fragment = fragmentManager.findFragmentByTag(tag);
                        if (fragment != null) stack.add(fragment);
                    }
                }
                if (stack.isEmpty()) stack.add(rootFragments.get(i));
                stacks.add(stack);
            }
            // The restore path ends without calling the listener, unlike a fresh start.
            selectedTab = savedInstanceState.getInt(KEY_TAB);
            FragmentTransaction ft = begin();
            showTop(ft);
            commit(ft);
            return;
        }
        // On a fresh start each stack holds only its root, and none is added yet. showTop adds the
        // selected root with a new tag, and the other roots are added the first time switchTab
        // selects them.
        for (Fragment root : rootFragments) {
            List<Fragment> stack = new ArrayList<>();
            stack.add(root);
            stacks.add(stack);
        }
        selectedTab = index;
        FragmentTransaction ft = begin();
        showTop(ft);
        commit(ft);
        if (transactionListener != null) transactionListener.onTabTransaction(getCurrentFrag(), index);
    }

    public void switchTab(int index) {
        // Selecting the tab already shown does nothing and fires no listener.
        if (index == selectedTab) return;
        FragmentTransaction ft = begin();
        // The old top must be taken out before selectedTab changes, because getCurrentFrag reads
        // the stack of selectedTab. showTop then reads the new tab's stack.
        hide(ft, getCurrentFrag());
        selectedTab = index;
        showTop(ft);
        commit(ft);
        if (transactionListener != null) transactionListener.onTabTransaction(getCurrentFrag(), index);
    }

    public void pushFragment(Fragment fragment) {
        FragmentTransaction ft = begin();
        // The current top is detached or hidden rather than removed, so it keeps its place below
        // the new fragment and returns through showTop on pop.
        hide(ft, getCurrentFrag());
        ft.add(containerId, fragment, nextTag(fragment));
        commit(ft);
        currentStack().add(fragment);
        if (transactionListener != null) transactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
    }

    public void popFragment() {
        // A stack of size 1 holds only the root, so popping would leave the tab empty.
        if (isRootFragment()) {
            throw new UnsupportedOperationException("You can not pop the root fragment; use replaceFragment to change it");
        }
        List<Fragment> stack = currentStack();
        FragmentTransaction ft = begin();
        // The popped fragment is removed outright, not detached, and showTop brings back the one
        // now on top. For example, a stack [root, list, detail] becomes [root, list] with list
        // shown again.
        ft.remove(stack.remove(stack.size() - 1));
        showTop(ft);
        commit(ft);
        // Unlike push and replace, the listener gets the new top, not the fragment that left.
        if (transactionListener != null) transactionListener.onFragmentTransaction(getCurrentFrag(), TransactionType.POP);
    }

    /** Puts {@code fragment} in place of the current fragment of the selected tab. */
    public void replaceFragment(Fragment fragment) {
        // Unlike pop, this works on a root too. The stack keeps its size and the new fragment
        // takes the last slot.
        List<Fragment> stack = currentStack();
        FragmentTransaction ft = begin();
        Fragment current = stack.remove(stack.size() - 1);
        ft.remove(current);
        ft.add(containerId, fragment, nextTag(fragment));
        commit(ft);
        stack.add(fragment);
        if (transactionListener != null) transactionListener.onFragmentTransaction(fragment, TransactionType.REPLACE);
    }

    public Fragment getCurrentFrag() {
        // Before initialize, or when selectedTab points past the stacks, there is no current
        // fragment.
        if (selectedTab < 0 || selectedTab >= stacks.size()) return null;
        List<Fragment> stack = currentStack();
        return stack.get(stack.size() - 1);
    }

    public boolean isRootFragment() {
        return currentStack().size() == 1;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_TAB, selectedTab);
        outState.putInt(KEY_TAG_COUNT, tagCount);
        for (int i = 0; i < stacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            // Tags are saved bottom to top, so initialize rebuilds each stack in the same order. A
            // fragment without a tag, such as the root of a tab never opened, is left out, and its
            // stack then falls back to the root.
            for (Fragment fragment : stacks.get(i)) {
                if (fragment.getTag() != null) tags.add(fragment.getTag());
            }
            outState.putStringArrayList(KEY_STACK + i, tags);
        }
    }

    private List<Fragment> currentStack() {
        return stacks.get(selectedTab);
    }

    private String nextTag(Fragment fragment) {
        // One counter serves all fragments. For example, when tagCount is 4, a fragment of class
        // a.b.HomeFragment is tagged "a.b.HomeFragment5".
        return fragment.getClass().getName() + (++tagCount);
    }

    // Brings the top fragment of the selected tab into the container.
    private void showTop(FragmentTransaction ft) {
        Fragment top = getCurrentFrag();
        // The three cases cover how a top can be out of view: detached under DETACH, never added
        // yet, or hidden under HIDE. An added, visible fragment needs nothing.
        if (top.isDetached()) {
            ft.attach(top);
        } else if (!top.isAdded()) {
            ft.add(containerId, top, nextTag(top));
        } else if (top.isHidden()) {
            ft.show(top);
        }
    }

    private void hide(FragmentTransaction ft, Fragment fragment) {
        // A null current fragment, or one not yet added, has nothing to take out of the container.
        if (fragment == null || !fragment.isAdded()) return;
        if (fragmentHideStrategy == HIDE) {
            ft.hide(fragment);
        } else {
            ft.detach(fragment);
        }
    }

    // Runs what earlier calls left pending, unless the FragmentManager is busy (a fragment callback
    // called us), so that each transaction starts from the fragments as they are shown.
    private FragmentTransaction begin() {
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException busy) {
            // already executing transactions
        }
        return fragmentManager.beginTransaction();
    }

    // The transaction runs after the caller's code has returned, as a committed transaction does:
    // a popped fragment keeps its context until then.
    private void commit(FragmentTransaction ft) {
        ft.commit();
    }
}
