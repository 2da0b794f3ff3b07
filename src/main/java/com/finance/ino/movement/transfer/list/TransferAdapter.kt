/*
 * Binds movement rows for the transfer list in two layouts: a main row with title, short solar
 * date and price, and a total row that counts the transfers.
 */
package com.finance.ino.movement.transfer.list

import android.content.Context
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.MovementItems

class TransferAdapter(data: MutableList<MovementItems>?, context: Context) :
    BaseMultiItemQuickAdapter<MovementItems, BaseViewHolder>(data) {
    init {
        addItemType(MovementItems.MAIN_TYPE, R.layout.item_movement)
        addItemType(MovementItems.TOTAL_TYPE, R.layout.item_total_item)

        // Clicks on these child views are reported through the adapter's child click listener
        // rather than as whole-row clicks.
        addChildClickViewIds(R.id.main,R.id.btn_description,R.id.btn_remove)
    }

    /**
     * The context must be a BaseActivity, because its date and currency formatters are used in
     * convert; the cast fails otherwise.
     */
    private val baseActivity = context as BaseActivity

    override fun convert(holder: BaseViewHolder, item: MovementItems) {
        when (holder.itemViewType) {
            MovementItems.MAIN_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_number).text = item.title
                holder.itemView.findViewById<TextView>(R.id.tv_date).text =
                    baseActivity.getSolarDateTextShort(item.date)
                holder.itemView.findViewById<TextView>(R.id.tv_price).text =
                    "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price, true, false, false)
            }
            MovementItems.TOTAL_TYPE -> {
                // Counts every row but one, so with four main rows and one total row the text
                // shows 4.
                holder.itemView.findViewById<TextView>(R.id.tv_total_item).text =
                    "${itemCount - 1} انتقال"
            }
        }
    }
}
