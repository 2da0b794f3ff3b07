/*
 * Binds a list of MovementItems to two row layouts. Movement rows show the title, a short solar
 * date and the formatted amount. The total row shows how many receives the list holds. Formatting
 * goes through the BaseActivity that the context is cast to, so only a BaseActivity can host this
 * adapter. Delete, description and print taps are passed on as child clicks to whatever listener
 * the owner sets.
 */
package com.finance.ino.movement.receive.list

import android.content.Context
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.MovementItems

class ReceiveAdapter(data: MutableList<MovementItems>?, context: Context) :
    BaseMultiItemQuickAdapter<MovementItems, BaseViewHolder>(data) {

    /**
     * The unchecked cast throws ClassCastException when the adapter is built with any other kind
     * of Context.
     */
    private val baseActivity = context as BaseActivity

    init {
        addItemType(MovementItems.MAIN_TYPE, R.layout.item_movement)
        addItemType(MovementItems.TOTAL_TYPE, R.layout.item_total_item)
        addChildClickViewIds(R.id.btn_delete, R.id.btn_description, R.id.btn_print)
    }

    override fun convert(holder: BaseViewHolder, item: MovementItems) {
        when (holder.itemViewType) {
            MovementItems.MAIN_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_number).text = item.title
                holder.itemView.findViewById<TextView>(R.id.tv_date).text = baseActivity.getSolarDateTextShort(item.date)
                // The !! assumes the activity's currency is already set; if it is null, binding
                // the first movement row throws.
                holder.itemView.findViewById<TextView>(R.id.tv_price).text = "مبلغ : ${baseActivity.currency!!.getMoneyText(item.price, true, false, false)}"

            }
            // With four movement rows plus this one, itemCount is 5 and the label reads "4
            // دریافت". The figure is only right when the data holds exactly one total row and no
            // other extra rows.
            MovementItems.TOTAL_TYPE -> {
                // The total row itself is not counted
                holder.itemView.findViewById<TextView>(R.id.tv_total_item).text = "${itemCount - 1} دریافت"
            }
        }
    }
}
