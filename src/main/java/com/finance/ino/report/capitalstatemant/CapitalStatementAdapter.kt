/*
 * Binds each CapitalStatementItems entry to an item_capital_statement card showing its row number,
 * description, solar date and formatted price. The date and money text come from the hosting
 * BaseActivity, the price is coloured by its sign, and card backgrounds alternate by position.
 */
package com.finance.ino.report.capitalstatemant

import android.content.Context
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.CapitalStatementItems
import kotlinx.android.synthetic.main.item_capital_statement.view.*

class CapitalStatementAdapter(
    dataList: MutableList<CapitalStatementItems>?, context:Context, private val fragment:CapitalStatementFragment
) : BaseQuickAdapter<CapitalStatementItems, BaseViewHolder>(
    R.layout.item_capital_statement,
    dataList
) {
    // The cast throws ClassCastException when the adapter is built with any context that is not a
    // BaseActivity.
    private val baseActivity: BaseActivity = context as BaseActivity
    override fun convert(holder: BaseViewHolder, item: CapitalStatementItems) {
        holder.itemView.tv_row.text = item.row.toString()
        holder.itemView.tv_description.text = item.description
        holder.itemView.tv_date.text = baseActivity.getSolarDate(item.date)
        // The currency is dereferenced with !!, so binding throws NullPointerException while the
        // activity's currency is null.
        holder.itemView.tv_price.text = baseActivity.currency!!.getMoneyText(item.price,false,false,false)
        // Zero counts as non-negative, so a price of 0 gets main_color and only values below zero
        // get the error colour.
        if(item.price>=0)
            holder.itemView.tv_price.setTextColor(ContextCompat.getColor(context, R.color.main_color))
        else
            holder.itemView.tv_price.setTextColor(ContextCompat.getColor(context, R.color.error))

        // Even positions get white and odd ones grey_0, so rows 0, 1 and 2 read white, grey,
        // white.
        if(holder.adapterPosition%2==0){
            holder.itemView.card_main.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite))
        }else{
            holder.itemView.card_main.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey_0))
        }
    }
}
