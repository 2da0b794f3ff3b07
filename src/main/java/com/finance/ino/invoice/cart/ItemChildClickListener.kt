/*
 * Routes child-view clicks in the cart list: rows of view type 1 react to a delete button, rows of
 * type 2 to an add button. Deletion is skipped when cartHelper.oneRowCartList() returns true. A
 * cart that has products is deleted only after confirmation through DeleteCartDialogListener,
 * while an empty cart is deleted at once. Adding a cart creates it, refills the list data, reloads
 * through getData and scrolls the list to its last position.
 */
package com.finance.ino.invoice.cart

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.items.CartListItems

class ItemChildClickListener(
    val fragment: CartFragment,
    private val rootView: View
) : OnItemChildClickListener {
    override fun onItemChildClick(
        adapter: BaseQuickAdapter<*, *>,
        views: View,
        position: Int
    ) {
        // Every clicked row is cast to CartListItems before its type is checked, so a row of any
        // other class throws here.
        val items = adapter.getItem(position) as CartListItems
        when (adapter.getItemViewType(position)) {

            1 -> {
                when (views.id) {
                    R.id.btn_del_cart -> {
                        if (!fragment.cartHelper.oneRowCartList()) {
                            // The product count decides whether a confirmation dialog is needed: a
                            // count above zero asks first, and zero deletes immediately.
                            if (fragment.cartHelper.getCartProductCount(items.id) > 0) {
                                val removeCartDialog = CustomErrorDialog(
                                    fragment.requireContext(),
                                    "آیا از حذف این سبد مطمئن هستید؟",
                                    "حذف",
                                    "انصراف",
                                    DeleteCartDialogListener(this, items, adapter, position)
                                )
                                removeCartDialog.show()
                            } else {
                                // These steps repeat DeleteCartDialogListener.onDialogDoneClick,
                                // so keep the two in step when changing either.
                                val db = BaseActivity.db
                                if (db != null) {
                                    val sql =
                                        "DELETE FROM `tbl_Carts` WHERE `carts_Id` = ${items.id};"
                                    db.execSQL(sql)
                                }
                                adapter.data.removeAt(position)
                                adapter.notifyDataSetChanged()
                                // Only when the removed cart was the active one do getLastCart and
                                // getData run, in that order, followed by a second adapter
                                // refresh.
                                if (fragment.activeCart == items.id) {
                                    fragment.getLastCart()
                                    fragment.getData()
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }
            }
            2 -> {
                when (views.id) {
                    R.id.btn_add_cart -> {
                        // addCart runs before fillCartListData and getData, so the refilled list
                        // and the reload already include the new cart.
                        fragment.addCart()
                        fragment.fillCartListData()
                        fragment.getData()
                        rootView.findViewById<RecyclerView>(R.id.recycler_cart_list)
                            .scrollToPosition(adapter.itemCount - 1)
                    }
                }
            }
        }
    }
}
