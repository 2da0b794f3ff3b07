/*
 * Binds ledger report rows into a multi-type list, drawing each LedgerItems entry either as a
 * detailed ledger row or as a totals row according to its item type. Dates and money come from the
 * hosting BaseActivity, so its currency helper must be set before any row is bound.
 */
package com.finance.ino.report.ledger

import android.content.Context

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.LedgerItems
import kotlinx.android.synthetic.main.item_ledger.view.*

class LedgerAdapter(data: MutableList<LedgerItems>?, context: Context) :
        BaseMultiItemQuickAdapter<LedgerItems, BaseViewHolder>(data) {

    // The cast throws ClassCastException unless the adapter is built with a BaseActivity context.
    private val baseActivity: BaseActivity = context as BaseActivity

    init {
        // 1: ledger row, 2: totals row
        addItemType(LedgerItems.MAIN_TYPE, R.layout.item_ledger)
        addItemType(LedgerItems.TOTAL_TYPE, R.layout.item_ledger_total)
    }

    override fun convert(holder: BaseViewHolder, item: LedgerItems) {
        when (holder.itemViewType) {
            LedgerItems.MAIN_TYPE -> {
                holder.itemView.tv_row.text = item.row.toString()
                holder.itemView.tv_date.text = baseActivity.getSolarDate(item.date)
                holder.itemView.tv_doc_id.text = item.docId.toString()
                // A parent account prefixes the name, so parent Bank and account Checking show as
                // "Bank : Checking"; a blank parent leaves the account name alone.
                if (!item.accountParentName.isBlank()) {
                    holder.itemView.tv_account_name.text = item.accountParentName + " : " + item.accountName
                } else {
                    holder.itemView.tv_account_name.text = item.accountName
                }
                holder.itemView.tv_detail_name.text = item.detailName
                holder.itemView.tv_description.text = item.description

                // Only a positive amount is printed; zero or negative leaves the column empty, so
                // a credit-only row shows nothing under debit.
                if (item.debitPrice > 0) {
                    holder.itemView.tv_debit_price.text = baseActivity.currency!!.getMoneyText(item.debitPrice, false, false, false)
                } else {
                    holder.itemView.tv_debit_price.text = ""
                }
                if (item.creditPrice > 0) {
                    holder.itemView.tv_credit_price.text = baseActivity.currency!!.getMoneyText(item.creditPrice, false, false, false)
                } else {
                    holder.itemView.tv_credit_price.text = ""
                }
                // The balance is printed without its sign, so -500 shows as 500, and the marker
                // below tells which side it is on.
                holder.itemView.tv_balance_price.text = baseActivity.currency!!.getMoneyText(Math.abs(item.balancePrice), false, false, false)

                // Side of the running balance: debit, credit or none
                holder.itemView.tv_diagnosis.text = when {
                    item.balancePrice > 0 -> "بد"
                    item.balancePrice < 0 -> "بس"
                    else -> "-"
                }

                // Even positions get white and odd ones grey_0; both branches set a color so a
                // recycled card never keeps the previous row's shade.
                if (holder.adapterPosition % 2 == 0) {
                    holder.itemView.card_main.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite))
                } else {
                    holder.itemView.card_main.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey_0))
                }
            }
            // Totals rows print both sums even when they are zero, unlike ledger rows.
            LedgerItems.TOTAL_TYPE -> {
                holder.itemView.tv_debit_price.text = baseActivity.currency!!.getMoneyText(item.debitPrice, false, false, false)
                holder.itemView.tv_credit_price.text = baseActivity.currency!!.getMoneyText(item.creditPrice, false, false, false)
            }
        }
    }
}
