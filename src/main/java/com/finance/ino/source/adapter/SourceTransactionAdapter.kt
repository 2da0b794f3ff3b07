/*
 * Shows a transaction list with two row types, single transactions and per-date total rows, and
 * lets the total rows stick to the top while scrolling. The base adapter picks a layout by each
 * item's type and calls convert to fill the row. The sticky-header library calls isHeader and
 * getHeaderPositionForItem to find which total row to pin, then getHeaderLayout and bindHeaderData
 * to draw it. Money and dates are formatted through the hosting BaseActivity.
 */
package com.finance.ino.source.adapter

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.TransactionItems
import com.finance.kmrecyclerviewstickyheader.KmStickyListener
import kotlinx.android.synthetic.main.item_total_item_trans.view.*
import kotlinx.android.synthetic.main.item_transaction.view.*
import kotlin.math.abs

class SourceTransactionAdapter(data: MutableList<TransactionItems>?, context: Context) :
        BaseMultiItemQuickAdapter<TransactionItems, BaseViewHolder>(data), KmStickyListener {

    /**
     * The cast throws ClassCastException if the adapter is built with a context that is not a
     * BaseActivity.
     */
    private val baseActivity = context as BaseActivity

    init {
        // Each item type is tied to its own layout; convert then branches on the same two
        // constants.
        addItemType(TransactionItems.MAIN_TYPE, R.layout.item_transaction)
        addItemType(TransactionItems.TOTAL_TYPE, R.layout.item_total_item_trans)
    }

    override fun convert(holder: BaseViewHolder, item: TransactionItems) {
        when (holder.itemViewType) {
            TransactionItems.MAIN_TYPE -> {
                holder.itemView.tv_source_name.text = item.sourceName
                holder.itemView.tv_desc.text = item.description
                if (item.lineHide) {
                    holder.itemView.view_line.visibility = View.GONE
                } else {
                    holder.itemView.view_line.visibility = View.VISIBLE
                }
                // A zero price runs neither branch, so the sign view keeps whatever text and color
                // it already had.
                if (item.price > 0) {
                    holder.itemView.tv_sing.text = "+"
                    holder.itemView.tv_sing.setTextColor(ContextCompat.getColor(context, R.color.info))
                } else if (item.price < 0) {
                    holder.itemView.tv_sing.text = "\u2212"
                    holder.itemView.tv_sing.setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                }

                // The color is keyed on description plus source name, so rows with the same pair
                // always get the same icon background.
                val colorGenerator = ColorGenerator.MATERIAL
                val mainColor: Int = colorGenerator.getColor(item.description + item.sourceName)

                holder.itemView.img_icon.setBackgroundColor(mainColor)

                // The drawable is looked up by name at runtime; getIdentifier returns 0 when no
                // drawable has that name.
                val resId = context.resources.getIdentifier(item.sourceImage, "drawable", context.packageName)
                holder.itemView.img_logo.setImageResource(resId)

                // The amount is shown without its sign because the sign has its own view; a price
                // of -250 shows "−" and 250.
                holder.itemView.tv_price.text = baseActivity.currency!!.getMoneyText((abs(item.price)), false, false, false)

            }

            TransactionItems.TOTAL_TYPE -> {

                // In-list total rows show the date without the year, while the pinned header in
                // bindHeaderData uses the full date text.
                holder.itemView.tv_total_date.text = baseActivity.getSolarDateTextNoYear(item.date)

                if (item.price > 0) {
                    holder.itemView.tv_total_sing.text = "+"
                    holder.itemView.tv_total_sing.setTextColor(ContextCompat.getColor(context, R.color.info))
                } else if (item.price < 0) {
                    holder.itemView.tv_total_sing.text = "\u2212"
                    holder.itemView.tv_total_sing.setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                }
                holder.itemView.tv_total_price.text = baseActivity.currency!!.getMoneyText((abs(item.price)), false, false, false)
            }

        }
    }

    override fun isHeader(itemPosition: Int?): Boolean {
        // An item counts as a header only when its itemType is the literal 2.
        return data[itemPosition!!].itemType == 2
    }

    // Walks back from the item to the nearest header above it
    override fun getHeaderPositionForItem(itemPosition: Int?): Int {
        if (itemPosition != null) {
            // The loop stops at 1, so position 0 is never tested and is the fallback; with headers
            // at 0 and 3, item 5 returns 3 and item 2 returns 0.
            for (i in itemPosition downTo 1) {
                if (isHeader(i)) {
                    return i
                }
            }
        }
        return 0
    }

    /**
     * Fills the pinned header view with the same sign and amount rules as a total row.
     */
    override fun bindHeaderData(header: View?, headerPosition: Int?) {

        val item = data[headerPosition!!]
        header!!.tv_total_date.text = baseActivity.getSolarDateText(item.date)

        if (item.price > 0) {
            header.tv_total_sing.text = "+"
            header.tv_total_sing.setTextColor(ContextCompat.getColor(context, R.color.info))
        } else if (item.price < 0) {
            header.tv_total_sing.text = "\u2212"
            header.tv_total_sing.setTextColor(ContextCompat.getColor(context, R.color.colorRed))
        }

        header.tv_total_price.text = baseActivity.currency!!.getMoneyText((abs(item.price)), false, false, false)
    }

    override fun getHeaderLayout(headerPosition: Int?): Int {
        return R.layout.item_total_item_trans
    }


}
