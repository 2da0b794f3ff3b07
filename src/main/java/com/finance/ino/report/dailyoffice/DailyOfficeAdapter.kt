/*
 * Fills each item_daily_office card from a DailyOfficeItems entry with its row, document id,
 * description, solar date, account name, detail name and separate debit and credit amounts. Dates
 * and amounts are formatted through the hosting BaseActivity, and cards alternate between white
 * and grey_0 by adapter position.
 */
package com.finance.ino.report.dailyoffice

import android.content.Context
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.DailyOfficeItems
import kotlinx.android.synthetic.main.item_daily_office.view.*

class DailyOfficeAdapter(
    dataList: MutableList<DailyOfficeItems>?, context: Context
) : BaseQuickAdapter<DailyOfficeItems, BaseViewHolder>(
    R.layout.item_daily_office,
    dataList
) {
    // Fails with ClassCastException at construction unless the context is a BaseActivity.
    private val baseActivity: BaseActivity = context as BaseActivity

    override fun convert(holder: BaseViewHolder, item: DailyOfficeItems) {
        holder.itemView.tv_row.text = item.row.toString()
        holder.itemView.tv_description.text = item.description
        holder.itemView.tv_date.text = baseActivity.getSolarDate(item.date)
        holder.itemView.tv_doc_id.text = item.docId.toString()
        // A parent name that is null, empty or only spaces is dropped, so parent Assets with
        // account Cash shows Assets : Cash, while a blank parent shows just Cash.
        if(!item.accountParentName.isNullOrBlank())
            holder.itemView.tv_account_name.text = item.accountParentName + " : "+item.accountName
        else
            holder.itemView.tv_account_name.text = item.accountName
        // Only strictly positive amounts are shown, and a zero or negative debit is set to an
        // empty string so a recycled card does not keep an earlier row's text.
        if(item.debitPrice>0)
            holder.itemView.tv_debit_price.text = baseActivity.currency!!.getMoneyText(item.debitPrice, false, false, false)
        else
            holder.itemView.tv_debit_price.text = ""
        // Same rule as the debit cell: a credit of 0 leaves this cell blank, so most rows fill
        // only one of the two columns.
        if(item.creditPrice>0)
        holder.itemView.tv_credit_price.text = baseActivity.currency!!.getMoneyText(item.creditPrice, false, false, false)
        else
        holder.itemView.tv_credit_price.text = ""
        holder.itemView.tv_detail_name.text = item.detailName
        // Even adapter positions are white and odd ones grey_0, giving alternating stripes down
        // the list.
        if (holder.adapterPosition % 2 == 0) {
            holder.itemView.card_main.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorWhite
                )
            )
        } else {
            holder.itemView.card_main.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.grey_0
                )
            )
        }
    }
}
