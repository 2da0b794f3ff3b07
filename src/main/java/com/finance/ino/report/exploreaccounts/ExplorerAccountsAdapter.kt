/*
 * Shows one card per ExplorerAccountsItems entry with the account name and its debit and credit
 * balance and circulation amounts, each formatted by the host BaseActivity's currency. Cards
 * alternate white and grey_0 by position, and each card's show button asks the owning
 * ExplorerAccountsFragment to open a ShowTransactionsFragment for that item's id.
 */
package com.finance.ino.report.exploreaccounts

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.ExplorerAccountsItems
import com.finance.ino.report.ShowTransactionsFragment
import kotlinx.android.synthetic.main.item_explorer_accounts.view.*

class ExplorerAccountsAdapter(
    dataList: MutableList<ExplorerAccountsItems>?,
    context: Context,
    val fragment: ExplorerAccountsFragment
) : BaseQuickAdapter<ExplorerAccountsItems, BaseViewHolder>(
    R.layout.item_explorer_accounts,
    dataList
) {
    // Throws ClassCastException when the adapter is created with a context that is not a
    // BaseActivity.
    private val baseActivity: BaseActivity = context as BaseActivity

    override fun convert(holder: BaseViewHolder, item: ExplorerAccountsItems) {
        holder.itemView.tv_account_name.text = item.accountName
        // currency is dereferenced with !! on all four amounts, so binding throws
        // NullPointerException while the activity's currency is null.
        holder.itemView.tv_balance_debit.text =
            baseActivity.currency!!.getMoneyText(item.balanceDebitPrice, false, false, false)
        holder.itemView.tv_balance_credit.text =
            baseActivity.currency!!.getMoneyText(item.balanceCreditPrice, false, false, false)
        holder.itemView.tv_circulation_debit.text =
            baseActivity.currency!!.getMoneyText(item.circulationDebitPrice, false, false, false)
        holder.itemView.tv_circulation_credit.text =
            baseActivity.currency!!.getMoneyText(item.circulationCreditPrice, false, false, false)

        // Even positions are white and odd ones grey_0, so positions 0 and 2 are white and 1 is
        // grey.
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
        // A fresh listener replaces the old one on every bind, so a recycled card opens
        // transactions for the item it now shows, not the one it was first bound to.
        holder.itemView.btn_show.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fragment.startFragment(ShowTransactionsFragment.newInstance(item.id))
            }
        })
    }
}
