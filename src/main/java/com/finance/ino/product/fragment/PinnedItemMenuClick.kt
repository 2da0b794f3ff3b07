/*
 * Handles the bottom-sheet menu for a pinned product. Delete and edit go to the fragment's own
 * methods with the item's id, plus its image for delete. Hide and unpin each send one request for
 * the item through the fragment's server helper. They reload the list with getData(true) only when
 * the call succeeds.
 */
package com.finance.ino.product.fragment

import android.view.MenuItem
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ProductItems
import com.finance.ino.server.CustomCallListener
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener

class PinnedItemMenuClick(private val parent: ProductFragmentLongClickListener,private val items:ProductItems) : BottomSheetItemClickListener {
    override fun onBottomSheetItemClick(menuItem: MenuItem?) {
        // A null menu item matches no branch, so the click is ignored.
        when(menuItem?.itemId)
        {
            R.id.action_delete -> parent.fragment.delete(items.id, items.image)
            R.id.action_edit -> parent.fragment.edit(items.id)
            // When the request fails, the list is left as it is and this listener shows no error.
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
            // Unpin follows the same steps as hide, differing only in the API method called.
            R.id.action_unpin -> {
                val call = parent.fragment.apiService.unpinProduct(BaseFragment.apiToken,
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
