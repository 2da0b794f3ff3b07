/*
 * Supplies the tree view with AccountNodeViewBinder holders tied to the given fragment, using the
 * item_account layout for every level and view type.
 */
package com.finance.ino.account

import android.content.Context
import android.view.View

import com.finance.ino.R
import com.finance.treeview.base.BaseNodeViewBinder
import com.finance.treeview.base.BaseNodeViewFactory

class AccountNodeViewFactory (val context: Context, var fragment: AccountFragment) : BaseNodeViewFactory() {
    override fun getNodeViewBinder(view: View, viewType: Int): BaseNodeViewBinder {
        return AccountNodeViewBinder(view, context, fragment)
    }

    override fun getNodeLayoutId(level: Int): Int {
        return R.layout.item_account
    }
}
