/*
 * Binds each InvoiceTransactionItems entry to a row built from the item_invoice_reg layout. Each
 * row shows a date, a formatted price, a description and one icon picked by the item's type. Date
 * and money text come from the hosting BaseActivity, which is taken from the constructor's Context
 * and kept for every later bind. BaseQuickAdapter calls convert once per row it binds, and views
 * are found by id on each call.
 */
package com.finance.ino.invoice.view.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeFrameLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.InvoiceTransactionItems

/**
 * The data list is passed straight to BaseQuickAdapter, so a null list is handled there rather
 * than here.
 */
class InvoiceTransactionAdapter(data: MutableList<InvoiceTransactionItems>?, context: Context) : BaseQuickAdapter<InvoiceTransactionItems, BaseViewHolder>(R.layout.item_invoice_reg, data) {

    /**
     * The cast runs at construction, so a Context that is not a BaseActivity throws
     * ClassCastException before any row is bound.
     */
    private val baseActivity: BaseActivity = context as BaseActivity

    /**
     * Runs for each row as it is bound. All text and icon state is written here from the item
     * alone, so recycled row views hold nothing from an earlier item.
     */
    override fun convert(holder: BaseViewHolder, item: InvoiceTransactionItems) {
        // The conversion of item.time into the shown date is done by the activity's getSolarDate.
        holder.itemView.findViewById<TextView>(R.id.tv_date).text = baseActivity.getSolarDate(item.time)
        // currency is non-null asserted, so binding a row throws NullPointerException if the
        // activity has no currency set at that moment; the three flags are passed through to
        // getMoneyText unchanged.
        holder.itemView.findViewById<TextView>(R.id.tv_price).text = baseActivity.currency!!.getMoneyText(item.price, true, true, false)

        holder.itemView.findViewById<TextView>(R.id.tv_description).text = item.description

        // Show only the icon that matches the payment type
        when(item.type){
            // Every branch sets all six icons, not just the visible one. For example, a row first
            // bound to a type 1 item and then reused for a type 3 item ends with cash hidden and
            // wallet shown. When a row view is reused, this clears the icon left by its earlier
            // item.
            1 -> {
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cash).visibility = View.VISIBLE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_bank).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_wallet).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cheque).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cheque_sell).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_discount).visibility = View.GONE
            }
            2 -> {
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cash).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_bank).visibility = View.VISIBLE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_wallet).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cheque).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cheque_sell).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_discount).visibility = View.GONE
            }
            3 -> {
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cash).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_bank).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_wallet).visibility = View.VISIBLE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cheque).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cheque_sell).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_discount).visibility = View.GONE
            }
            4 -> {
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cash).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_bank).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_wallet).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cheque).visibility = View.VISIBLE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cheque_sell).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_discount).visibility = View.GONE
            }
            5 -> {
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cash).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_bank).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_wallet).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cheque).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cheque_sell).visibility = View.VISIBLE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_discount).visibility = View.GONE
            }
            // Types 1 to 6 map in order to cash, bank, wallet, cheque, cheque_sell and discount.
            6 -> {
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cash).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_bank).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_wallet).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cheque).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_cheque_sell).visibility = View.GONE
                holder.itemView.findViewById<DrawMeFrameLayout>(R.id.img_icon_discount).visibility = View.VISIBLE
            }
        }

    }
}
