/*
 * Handles the bottom-sheet menu for a product in the hidden state. Delete and edit are passed to
 * the fragment with the item's id, plus its image for delete. Show sends showProduct for the item
 * and reloads the list with getData(true) only when the call succeeds.
 */
package com.finance.ino.product.fragment

import android.view.MenuItem
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ProductItems
import com.finance.ino.server.CustomCallListener
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener

class HiddenItemMenuClick(private val parent: ProductFragmentLongClickListener,private val items: ProductItems) : BottomSheetItemClickListener {
    override fun onBottomSheetItemClick(menuItem: MenuItem?) {
        // A null menu item, or an id not listed, matches no branch, so the click does nothing.
        when(menuItem?.itemId)
        {
            R.id.action_delete -> parent.fragment.delete(items.id, items.image)
            R.id.action_edit -> parent.fragment.edit(items.id)
            R.id.action_show -> {
                val call = parent.fragment.apiService.showProduct(BaseFragment.apiToken, 5, parent.fragment.lastTaskId,items.id)
                parent.fragment.communicateServer!!.sendData(call, object : CustomCallListener {
                    override fun onResult(success: Boolean, error: String, message: String) {
                        if (success)
                        {
                            parent.fragment.getData(true)
                        }
                    }
                })
            }
        }
    }
}
