/*
 * Handles long presses on product list rows by opening a bottom-sheet menu picked from the row's
 * state. Rows of view type 0 consume the press without a menu. Rows of type 1 get one of three
 * menus, chosen by the item's hide and pin flags, and each menu is wired to its own click handler
 * that receives this listener and the item. The fragment is kept so its context can build the
 * dialog.
 */
package com.finance.ino.product.fragment

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.items.ProductItems
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder

class ProductFragmentLongClickListener internal constructor(val fragment: ProductFragment) :
        OnItemLongClickListener {

    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean {

        // The cast runs for every row, including type-0 rows, so the adapter must hold
        // ProductItems at every position.
        val item = adapter.getItem(position) as ProductItems

        when(adapter.getItemViewType(position)){
            0-> {
                return true
            }

            1 -> {
                // hide is checked before pin, so an item with hide == 1 and pin == 1 gets the hide
                // menu. An item with neither flag equal to 1 (for example hide = 0, pin = 2) falls
                // to the show menu.
                when {
                    item.hide == 1 -> {
                        BottomSheetBuilder(fragment.context, R.style.AppTheme_BottomSheetDialog)
                                .setMode(BottomSheetBuilder.MODE_LIST)
                                .setMenu(R.menu.long_menu_hide)
                                .setItemTextColorResource(R.color.main_color)
                                .setIconTintColorResource(R.color.grey_60)
                                .setItemClickListener(HiddenItemMenuClick(this, item))
                                .createDialog()
                                .show()
                    }

                    item.pin == 1 -> {
                        BottomSheetBuilder(fragment.context, R.style.AppTheme_BottomSheetDialog)
                                .setMode(BottomSheetBuilder.MODE_LIST)
                                .setMenu(R.menu.long_menu_pin)
                                .setItemTextColorResource(R.color.main_color)
                                .setIconTintColorResource(R.color.grey_60)
                                .setItemClickListener(PinnedItemMenuClick(this, item))
                                .createDialog()
                                .show()
                    }

                    else -> {
                        BottomSheetBuilder(fragment.context, R.style.AppTheme_BottomSheetDialog)
                                .setMode(BottomSheetBuilder.MODE_LIST)
                                .setMenu(R.menu.long_menu_show)
                                .setItemTextColorResource(R.color.main_color)
                                .setIconTintColorResource(R.color.grey_60)
                                .setItemClickListener(UnpinnedItemMenuClick(this, item))
                                .createDialog()
                                .show()
                    }
                }
            }
        }

        // Returning true for every view type, including types other than 0 and 1, marks the long
        // press as consumed.
        return true
    }
}
