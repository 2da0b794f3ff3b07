/*
 * Handles the confirm dialog for deleting a cart that still holds products. On done it deletes the
 * cart's tbl_Carts row, removes the cart from the adapter list and, if it was the fragment's
 * active cart, calls getLastCart and getData and refreshes the adapter again. Cancel only closes
 * the dialog.
 */
package com.finance.ino.invoice.cart

import android.app.Dialog

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.activity.BaseActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.items.CartListItems

class DeleteCartDialogListener(
    val listener: ItemChildClickListener,
    private val items: CartListItems,
    private val adapter: BaseQuickAdapter<*, *>,
    private val position: Int
) : CustomErrorDialog.OnDialogClickListener {
    override fun onDialogDoneClick(dialog: Dialog) {
        dialog.dismiss()
        val db = BaseActivity.db
        if (db != null) {
            val sql = "DELETE FROM `tbl_Carts` WHERE `carts_Id` = ${items.id};"
            db.execSQL(sql)
        }
        // Removes the entry at the position captured when the delete button was tapped, so the
        // list must not have changed since then.
        adapter.data.removeAt(position)
        adapter.notifyDataSetChanged()
        if (listener.fragment.activeCart == items.id) {
            listener.fragment.getLastCart()
            listener.fragment.getData()
            adapter.notifyDataSetChanged()
        }
    }

    override fun onDialogCancelClick(dialog: Dialog) {
        dialog.dismiss()
    }
}
