/*
 * Shows the list of carts: every view-type-1 row is named by its position and tinted with the
 * accent colour when its id equals the fragment's activeCart, and grey otherwise. A separate
 * add-cart layout is registered for ADD_TYPE rows. The delete and add buttons are only registered
 * for child clicks, so their handling lives with the owner. The highlight reads activeCart only
 * while a row is bound, so rows must be rebound after the active cart changes.
 */
package com.finance.ino.invoice.cart.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.invoice.cart.CartFragment
import com.finance.ino.items.CartListItems

class CartListAdapter(data: MutableList<CartListItems>?, context: Context, private val fragment: CartFragment) :
    BaseMultiItemQuickAdapter<CartListItems, BaseViewHolder>(data) {

    init {
        addItemType(CartListItems.MAIN_TYPE, R.layout.item_carts_list)
        addItemType(CartListItems.ADD_TYPE, R.layout.item_carts_add)
        addChildClickViewIds(
            R.id.btn_del_cart,
            R.id.btn_add_cart
        )
    }

    override fun convert(helper: BaseViewHolder, item: CartListItems) {
        when(helper.itemViewType) {
            // Only view type 1 gets data bound; rows of any other type keep their layout exactly
            // as inflated.
            1 -> {
                // The label number comes from the adapter position, not item.id, so rows are
                // renumbered in list order whenever they are rebound.
                helper.itemView.findViewById<TextView>(R.id.tv_name).text = "سبد ${helper.adapterPosition + 1}"
                // Both the basket icon tint and the name colour are set in each branch, so a
                // recycled row never keeps the previous cart's highlight.
                if (fragment.activeCart == item.id) {
                    ImageViewCompat.setImageTintList(
                        helper.itemView.findViewById<ImageView>(R.id.img_basket),
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                context,
                                R.color.colorAccent
                            )
                        )
                    )
                    helper.itemView.findViewById<TextView>(R.id.tv_name).setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.colorAccent
                        )
                    )
                } else {
                    ImageViewCompat.setImageTintList(
                        helper.itemView.findViewById<ImageView>(R.id.img_basket),
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                context,
                                R.color.grey_80
                            )
                        )
                    )
                    helper.itemView.findViewById<TextView>(R.id.tv_name).setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.grey_80
                        )
                    )
                }

            }
        }
    }
}
