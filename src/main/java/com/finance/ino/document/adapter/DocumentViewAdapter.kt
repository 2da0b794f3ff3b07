/*
 * Binds each line of a document into a recycled row view. It fills the row number, description,
 * account, detail name and the debit or credit amount formatted by the host activity's currency.
 * Rows alternate white and grey by position.
 */
package com.finance.ino.document.adapter

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.DailyOfficeItems
import kotlinx.android.synthetic.main.item_daily_office.view.*

/**
 * Rows of one document. The document number and date are shown in the screen's header, so the
 * row's doc id and date columns are hidden.
 */
class DocumentViewAdapter(
    dataList: MutableList<DailyOfficeItems>?, context: Context
) : BaseQuickAdapter<DailyOfficeItems, BaseViewHolder>(
    R.layout.item_daily_office,
    dataList
) {
    // The adapter's context must be a BaseActivity; any other context fails this cast at
    // construction.
    private val baseActivity: BaseActivity = context as BaseActivity

    override fun convert(holder: BaseViewHolder, item: DailyOfficeItems) {
        holder.itemView.tv_doc_id.visibility = View.GONE
        holder.itemView.tv_date.visibility = View.GONE
        holder.itemView.tv_row.text = item.row.toString()
        holder.itemView.tv_description.text = item.description
        // A parent account name is put in front, as in "Assets : Cash". A null or blank parent
        // shows the account name alone.
        if (!item.accountParentName.isNullOrBlank())
            holder.itemView.tv_account_name.text = item.accountParentName + " : " + item.accountName
        else
            holder.itemView.tv_account_name.text = item.accountName
        // Views are recycled, so a zero or negative amount gets empty text rather than keeping an
        // earlier row's amount. The credit column below works the same way.
        if (item.debitPrice > 0)
            holder.itemView.tv_debit_price.text = baseActivity.currency!!.getMoneyText(item.debitPrice, false, false, false)
        else
            holder.itemView.tv_debit_price.text = ""
        if (item.creditPrice > 0)
            holder.itemView.tv_credit_price.text = baseActivity.currency!!.getMoneyText(item.creditPrice, false, false, false)
        else
            holder.itemView.tv_credit_price.text = ""
        holder.itemView.tv_detail_name.text = item.detailName
        // Even positions are white and odd ones grey: rows 0 and 2 white, row 1 grey.
        if (holder.adapterPosition % 2 == 0) {
            holder.itemView.card_main.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite))
        } else {
            holder.itemView.card_main.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey_0))
        }
    }
}
