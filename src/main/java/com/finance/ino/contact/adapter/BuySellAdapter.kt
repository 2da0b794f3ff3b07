/*
 * Shows one row per BuySellItems entry in the single item_buy_sell layout, giving buy and sell
 * quantities and their money totals. Quantities are formatted by the hosting activity's currency
 * helper and followed by the unit name. Totals go through BaseActivity.getPrice, which receives a
 * label and a formatted money string. Each side of the row is shown only when its amount is above
 * zero.
 */
package com.finance.ino.contact.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.BuySellItems

class BuySellAdapter(data: MutableList<BuySellItems>?, context: Context) :
    BaseQuickAdapter<BuySellItems, BaseViewHolder>(R.layout.item_buy_sell, data) {
    /**
     * Set by an `as` cast of the constructor's context, which throws ClassCastException unless the
     * context is a BaseActivity.
     */
    private val baseActivity: BaseActivity?

    init {
        baseActivity = context as BaseActivity
    }

    override fun convert(holder: BaseViewHolder, item: BuySellItems) {
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.name
        // The text is the decimal-formatted amount, a space and then unitName.
        holder.itemView.findViewById<DrawMeTextView>(R.id.tv_buy_amount).text =
            "${baseActivity!!.currency!!.getDecimalNum(item.buyAmount)} ${item.unitName}"
        holder.itemView.findViewById<DrawMeTextView>(R.id.tv_sell_amount).text =
            "${baseActivity.currency!!.getDecimalNum(item.sellAmount)} ${item.unitName}"
        // getPrice takes the buy-total label and the money text as two separate arguments. All
        // four texts are set before visibility is decided, so hidden views still hold current
        // text.
        holder.itemView.findViewById<DrawMeTextView>(R.id.tv_buy_price).text =
            baseActivity.getPrice(
                "کل خرید : ", "${
                    baseActivity.currency!!.getMoneyText(
                        item.buyPrice,
                        true,
                        false,
                        false
                    )
                }"
            )
        holder.itemView.findViewById<DrawMeTextView>(R.id.tv_sell_price).text =
            baseActivity.getPrice(
                "کل فروش : ", "${
                    baseActivity.currency!!.getMoneyText(
                        item.sellPrice,
                        true,
                        false,
                        false
                    )
                }"
            )
        // Zero or a negative buyAmount hides both the buy quantity and the buy total. Each branch
        // sets both states, so recycled rows do not keep an earlier item's visibility.
        if (item.buyAmount > 0.0) {
            holder.itemView.findViewById<DrawMeTextView>(R.id.tv_buy_amount).visibility =
                View.VISIBLE
            holder.itemView.findViewById<DrawMeTextView>(R.id.tv_buy_price).visibility =
                View.VISIBLE
        } else {
            holder.itemView.findViewById<DrawMeTextView>(R.id.tv_buy_amount).visibility = View.GONE
            holder.itemView.findViewById<DrawMeTextView>(R.id.tv_buy_price).visibility = View.GONE
        }
        // The sell side follows the same rule, independently of the buy side, so a row can show
        // either side, both, or neither.
        if (item.sellAmount > 0.0) {
            holder.itemView.findViewById<DrawMeTextView>(R.id.tv_sell_amount).visibility =
                View.VISIBLE
            holder.itemView.findViewById<DrawMeTextView>(R.id.tv_sell_price).visibility =
                View.VISIBLE
        } else {
            holder.itemView.findViewById<DrawMeTextView>(R.id.tv_sell_amount).visibility = View.GONE
            holder.itemView.findViewById<DrawMeTextView>(R.id.tv_sell_price).visibility = View.GONE
        }
    }
}
