/*
 * Binds MovementItems to one of two row layouts chosen by item type: a payment row showing title,
 * short solar date and formatted amount, or a total row showing the payment count. The child click
 * ids registered in init let the list's owner receive taps on the container and on the description
 * and more buttons.
 */
package com.finance.ino.movement.payment.list

import android.content.Context
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.MovementItems

class PaymentAdapter(data: MutableList<MovementItems>?, context: Context) :
    BaseMultiItemQuickAdapter<MovementItems, BaseViewHolder>(data) {

    /**
     * The cast throws if the passed context is not a BaseActivity; it supplies date and currency
     * formatting.
     */
    private val baseActivity: BaseActivity = context as BaseActivity

    init {
        // 1: movement row, 2: total row
        addItemType(MovementItems.MAIN_TYPE, R.layout.item_movement)
        addItemType(MovementItems.TOTAL_TYPE, R.layout.item_total_item)

        addChildClickViewIds(R.id.ll_container, R.id.btn_description, R.id.btn_more)
    }


    override fun convert(holder: BaseViewHolder, item: MovementItems) {
        when (holder.itemViewType) {
            MovementItems.MAIN_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_number).text = item.title
                holder.itemView.findViewById<TextView>(R.id.tv_date).text = baseActivity.getSolarDateTextShort(item.date)
                holder.itemView.findViewById<TextView>(R.id.tv_price).text = "مبلغ : ${baseActivity.currency!!.getMoneyText(item.price, true, false, false)}"
            }
            MovementItems.TOTAL_TYPE -> {
                // The total row is itself counted in itemCount, so it is subtracted: four payments
                // plus the total row give itemCount 5 and show 4.
                holder.itemView.findViewById<TextView>(R.id.tv_total_item).text = "${itemCount - 1} پرداخت"
            }
        }
    }
}
