/*
 * Supplies the trial balance tree with one row layout for every level and a
 * TrialBalanceNodeViewBinder that shares the given context and fragment.
 */
package com.finance.ino.report.trialbalance

import android.content.Context
import android.view.View

import com.finance.ino.R
import com.finance.treeview.base.BaseNodeViewBinder
import com.finance.treeview.base.BaseNodeViewFactory

class TrialBalanceNodeViewFactory(
        val context: Context,
        var fragment: TrialBalanceFragment)
    : BaseNodeViewFactory() {

    /**
     * viewType is ignored, so every row gets the same binder type.
     */
    override fun getNodeViewBinder(view: View, viewType: Int): BaseNodeViewBinder {
        return TrialBalanceNodeViewBinder(view, context, fragment)
    }

    override fun getNodeLayoutId(level: Int): Int {
        return R.layout.item_trial_balance
    }
}
