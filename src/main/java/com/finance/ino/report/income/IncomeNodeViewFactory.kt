/*
 * Gives the tree view the same row layout for every level and a new IncomeNodeViewBinder for each
 * view. Each binder shares this factory's fragment, so toggles update the same state.
 */
package com.finance.ino.report.income

import android.content.Context
import android.view.View

import com.finance.ino.R
import com.finance.treeview.base.BaseNodeViewBinder
import com.finance.treeview.base.BaseNodeViewFactory

class IncomeNodeViewFactory(val context: Context, var fragment: IncomeStatementFragment) :
    BaseNodeViewFactory() {

    override fun getNodeViewBinder(view: View?, viewType: Int): BaseNodeViewBinder {
        return IncomeNodeViewBinder(view, context, fragment)
    }

    override fun getNodeLayoutId(level: Int): Int {
        return R.layout.item_income
    }

}
