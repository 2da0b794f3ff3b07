/*
 * Deletes the product's opening-inventory record when its button is clicked. On success it
 * refreshes the product list, shows a success toast and closes the opening-inventory dialog.
 */
package com.finance.ino.product.fragment

import android.view.View
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast

class FirstInventoryDeleteClick(private val fragment: ProductFragment) : View.OnClickListener
{
    override fun onClick(view: View?)
    {
        // When hasFirst is false the click does nothing, and firstId names the record sent for
        // deletion.
        if (fragment.hasFirst) {
            val call = fragment.apiService.deleteFirstProductInventory(
                BaseFragment.apiToken, 5,fragment.lastTaskId,fragment.firstId
            )
            fragment.communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        fragment.getData(true)
                        val t = MDToast.makeText(
                            fragment.context,
                            "موجودی اولیه با موفقیت حذف شد",
                            MDToast.LENGTH_SHORT,
                            MDToast.TYPE_SUCCESS
                        )
                        t.show()

                        // The dialog is dismissed only on success, so after a failure it stays
                        // open for another try.
                        fragment.dialogFirst.dismiss()
                    }
                }
            })
        }
    }
}
