/*
 * Binds each BalanceItems row into item_operation_balance, showing its name and a
 * currency-formatted price coloured by sign. The context must be a BaseActivity with its currency
 * set. It is cast at construction, and currency is dereferenced with !! on every bind.
 */
package com.finance.ino.balance.adapter

import android.content.Context
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.BalanceItems

class BalanceAdapter(data: MutableList<BalanceItems>?, context: Context) :
    BaseQuickAdapter<BalanceItems, BaseViewHolder>(R.layout.item_operation_balance, data) {
    private val baseActivity = context as BaseActivity

    init {
        // Registers the options icon so that taps on it reach the adapter's child-click listener
        // and not only the row click.
        addChildClickViewIds(R.id.img_options)

    }

    override fun convert(holder: BaseViewHolder, item: BalanceItems) {
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.name
        holder.itemView.findViewById<TextView>(R.id.tv_price).text =
            baseActivity.currency!!.getMoneyText(item.price,true,true,false)
        // Zero counts as non-negative and takes the main colour. Only prices below zero use the
        // error colour.
        if (item.price >= 0) {
            holder.itemView.findViewById<TextView>(R.id.tv_price)
                .setTextColor(ContextCompat.getColor(context, R.color.main_color))
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_price)
                .setTextColor(ContextCompat.getColor(context, R.color.error))
        }
    }
}
