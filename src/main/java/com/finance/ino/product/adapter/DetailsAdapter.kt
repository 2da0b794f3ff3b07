/*
 * Lists invoice lines in a multi-type adapter. Main rows show invoice number, type, unit price,
 * amount, discount, tax and total, and total rows show a solar date. The same adapter drives a
 * sticky header: isHeader marks rows whose itemType is 2, getHeaderPositionForItem walks back to
 * the nearest such row, and bindHeaderData fills the pinned item_total_item_trans header with that
 * row's date.
 */
package com.finance.ino.product.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.DetailsItems
import com.finance.kmrecyclerviewstickyheader.KmStickyListener

class DetailsAdapter(data: MutableList<DetailsItems>?, context: Context) : BaseMultiItemQuickAdapter<DetailsItems,
        BaseViewHolder>(data), KmStickyListener {

    init {
        addItemType(DetailsItems.MAIN_TYPE, R.layout.item_buy_sell_details)
        addItemType(DetailsItems.TOTAL_TYPE, R.layout.item_total_item_trans)
    }

    private val baseActivity = context as BaseActivity

    override fun convert(holder: BaseViewHolder, item: DetailsItems) {
        when (holder.itemViewType) {
            DetailsItems.MAIN_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_invoice_no).text =
                    "شماره فاکتور : ${item.invoiceNo}"

                // Only invoice types 2 and 4 set a label and colour; any other value leaves the
                // text and colour the recycled row view already had.
                when (item.invoiceType) {
                    2 -> {
                        holder.itemView.findViewById<TextView>(R.id.tv_invoice_type).text = "خرید"
                        holder.itemView.findViewById<TextView>(R.id.tv_invoice_type)
                            .setTextColor(ContextCompat.getColor(context, R.color.error))
                    }
                    4 -> {
                        holder.itemView.findViewById<TextView>(R.id.tv_invoice_type).text = "فروش"
                        holder.itemView.findViewById<TextView>(R.id.tv_invoice_type)
                            .setTextColor(ContextCompat.getColor(context, R.color.success))
                    }
                }
                holder.itemView.findViewById<TextView>(R.id.cart_unit_price).text =
                    baseActivity.currency!!.getMoneyText(item.unitPrice, false, false, false)
                // The unit is appended only when it has non-blank text, giving the decimal text, a
                // space and the unit; a blank unit gives the decimal text alone.
                if (item.unit.isBlank()) {
                    holder.itemView.findViewById<DrawMeTextView>(R.id.cart_amount).text =
                        baseActivity.currency!!.getDecimalNum(item.amount)
                } else {
                    holder.itemView.findViewById<DrawMeTextView>(R.id.cart_amount).text =
                        baseActivity.currency!!.getDecimalNum(item.amount) + " " + item.unit
                }

                // The leading tab is part of the shown text. The view is hidden when the discount
                // is zero and made visible otherwise, so a recycled row never keeps the wrong
                // visibility.
                val discount = "\t" +
                        baseActivity.currency!!.getMoneyText(item.discount, false, false, false)
                holder.itemView.findViewById<TextView>(R.id.cart_discount).text = discount
                if (item.discount == 0L) {
                    holder.itemView.findViewById<TextView>(R.id.cart_discount).visibility =
                        View.GONE
                } else {
                    holder.itemView.findViewById<TextView>(R.id.cart_discount).visibility =
                        View.VISIBLE
                }

                // Follows the same rule as the discount: a zero tax hides the tax view.
                val tax = "\t" +
                        baseActivity.currency!!.getMoneyText(item.tax, false, false, false)
                holder.itemView.findViewById<TextView>(R.id.cart_tax).text = tax
                if (item.tax == 0L) {
                    holder.itemView.findViewById<TextView>(R.id.cart_tax).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<TextView>(R.id.cart_tax).visibility = View.VISIBLE
                }

                holder.itemView.findViewById<TextView>(R.id.cart_total_price).text =
                    baseActivity.currency!!.getMoneyText(item.totalPrice, true, false, false)
            }
            DetailsItems.TOTAL_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_total_date).text =
                    baseActivity.getSolarDateText(item.date)
            }
        }
    }

    override fun getHeaderLayout(headerPosition: Int?): Int = R.layout.item_total_item_trans

    /**
     * A row is a header when its itemType is 2; the position must be non-null and inside data.
     */
    override fun isHeader(itemPosition: Int?): Boolean {
        return data[itemPosition!!].itemType == 2
    }

    // Walks back to the nearest header row at or above the item; 0 if none is found.
    private fun headerPositionOf(itemPosition: Int?): Int {
        // Position 0 is never tested, so it is the fallback. With headers at 0 and 3, item 5
        // checks 5, 4 and 3 and returns 3, while item 2 checks 2 and 1 and returns 0; a null
        // position also gives 0.
        itemPosition?.let { for (i in it downTo 1) if (isHeader(i)) return i }
        return 0
    }

    override fun bindHeaderData(header: View?, headerPosition: Int?) {
        // Reads the date from the data row at the header position and formats it the same way as
        // an inline total row.
        val headerItem = data[headerPosition!!]

        header!!.findViewById<TextView>(R.id.tv_total_date).text =
            baseActivity.getSolarDateText(headerItem.date)
    }

    override fun getHeaderPositionForItem(itemPosition: Int?): Int =
        headerPositionOf(itemPosition)
}
