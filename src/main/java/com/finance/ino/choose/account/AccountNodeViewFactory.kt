/*
 * Gives the tree view one kind of row: every node at any level inflates item_account and is bound
 * by an AccountNodeViewBinder that shares this factory's context and chooser fragment.
 */
package com.finance.ino.choose.account

import android.content.Context
import android.view.View

import com.finance.ino.R
import com.finance.treeview.base.BaseNodeViewBinder
import com.finance.treeview.base.BaseNodeViewFactory

class AccountNodeViewFactory (val context: Context, var fragment: AccountChooseFragment) : BaseNodeViewFactory() {
    override fun getNodeViewBinder(
        view: View?,
        viewType: Int
    ): BaseNodeViewBinder? {
        return AccountNodeViewBinder(view, context, fragment)
    }


    override fun getNodeLayoutId(level: Int): Int {
        return R.layout.item_account
    }
}
