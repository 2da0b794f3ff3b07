/*
 * Gives the tree view the same row layout for every depth and a new BalanceSheetNodeViewBinder for
 * each row view. It passes along the context and fragment that the binder needs.
 */
package com.finance.ino.report.balancesheet

import android.content.Context
import android.view.View
import com.finance.ino.R
import com.finance.treeview.base.BaseNodeViewBinder
import com.finance.treeview.base.BaseNodeViewFactory

class BalanceSheetNodeViewFactory(
    val context: Context,
    var fragment: BalanceSheetFragment
) : BaseNodeViewFactory() {

    override fun getNodeLayoutId(level: Int): Int {
        return R.layout.item_balancesheet
    }

    override fun getNodeViewBinder(view: View?, viewType: Int): BaseNodeViewBinder {
        return BalanceSheetNodeViewBinder(view, context, fragment)
    }

}
