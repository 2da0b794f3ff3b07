/*
 * Handles the bottom-sheet menu choices delete, edit, hide and pin for one product. Delete and
 * edit go to the fragment's own methods with the item's id, plus its image for delete. Hide and
 * pin each send one request for the item through the fragment's server helper. They reload the
 * list with getData(true) only on success.
 */
package com.finance.ino.product.fragment

import android.view.MenuItem
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ProductItems
import com.finance.ino.server.CustomCallListener
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener

class UnpinnedItemMenuClick(private val parent: ProductFragmentLongClickListener,private val items:ProductItems) : BottomSheetItemClickListener {
    override fun onBottomSheetItemClick(menuItem: MenuItem?) {
        // A null menu item matches no branch, so the click is ignored.
        when(menuItem?.itemId)
        {
            R.id.action_delete -> parent.fragment.delete(items.id, items.image)
            R.id.action_edit -> parent.fragment.edit(items.id)
            // When the request fails, the list keeps its current state and no error is shown from
            // here.
            R.id.action_hide -> {
                val call = parent.fragment.apiService.hideProduct(BaseFragment.apiToken, 5, parent.fragment.lastTaskId,items.id)
                parent.fragment.communicateServer!!.sendData(call, object : CustomCallListener {
                    override fun onResult(success: Boolean, error: String, message: String) {
                        if (success)
                        {
                            parent.fragment.getData(true)
                        }
                    }
                })
            }
            // Pin follows the same steps as hide, differing only in the API method called.
            R.id.action_pin -> {
                val call = parent.fragment.apiService.pinProduct(BaseFragment.apiToken,
                    5, parent.fragment.lastTaskId,items.id)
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
