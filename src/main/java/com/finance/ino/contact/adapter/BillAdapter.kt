/*
 * Binds a list of BillItems to a RecyclerView in two row layouts and also acts as the
 * sticky-header source for that list. convert fills bill rows with a description, a price and a
 * signed remaining amount, and fills date rows with a solar date from the hosting BaseActivity.
 * The KmStickyListener overrides only delegate to isHeaderItem, headerPositionOf and
 * headerLayoutOf, which treat rows of item type 2 as headers. bindHeaderData then writes the
 * header's date the same way convert does for a date row, so the context passed in must be a
 * BaseActivity.
 */
package com.finance.ino.contact.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.BillItems
import com.finance.kmrecyclerviewstickyheader.KmStickyListener
import kotlin.math.abs

class BillAdapter(data: MutableList<BillItems>?, context: Context) :
    BaseMultiItemQuickAdapter<BillItems, BaseViewHolder>(data), KmStickyListener {
    /**
     * Set from the constructor's context with an `as` cast, which throws ClassCastException for
     * any context that is not a BaseActivity; it supplies both money formatting and solar dates.
     */
    private val baseActivity: BaseActivity?

    init {
        baseActivity = context as BaseActivity
        // convert switches on these same two constants, and headerLayoutOf reuses the TOTAL_TYPE
        // layout so the sticky header looks like a date row.
        addItemType(BillItems.MAIN_TYPE, R.layout.item_contact_bill)
        addItemType(BillItems.TOTAL_TYPE, R.layout.item_total_item_trans)
    }

    override fun getHeaderLayout(headerPosition: Int?): Int? {
        return headerLayoutOf(headerPosition);
    }

    override fun getHeaderPositionForItem(itemPosition: Int?): Int? {
        return headerPositionOf(itemPosition);
    }

    override fun isHeader(itemPosition: Int?): Boolean? {
        return isHeaderItem(itemPosition);
    }

    override fun convert(holder: BaseViewHolder, item: BillItems) {
        when (holder.itemViewType) {
            BillItems.MAIN_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_desc).text = item.description
                holder.itemView.findViewById<TextView>(R.id.tv_price).text =
                    "مبلغ : ${baseActivity!!.currency!!.getMoneyText(
                        item.price,
                        false,
                        false,
                        true
                    )}"
                // The sign is drawn in its own view and the amount is always shown as an absolute
                // value: remain -1500 gives "−" in red and the formatted 1500, while remain 1500
                // gives "+" in the info colour. Every branch sets tv_sing's visibility, so a
                // recycled row never keeps the sign of an earlier item.
                if (item.remain > 0) {
                    holder.itemView.findViewById<TextView>(R.id.tv_sing).visibility = View.VISIBLE
                    // The four flags here differ from the price call above only in the last one.
                    holder.itemView.findViewById<TextView>(R.id.tv_remain).text =
                        baseActivity.currency!!.getMoneyText(
                            abs(
                                item.remain
                            ), false, false, false
                        )
                    holder.itemView.findViewById<TextView>(R.id.tv_sing).text = "+"
                    holder.itemView.findViewById<TextView>(R.id.tv_sing)
                        .setTextColor(ContextCompat.getColor(context, R.color.info))
                } else if (item.remain < 0) {
                    holder.itemView.findViewById<TextView>(R.id.tv_sing).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.tv_remain).text =
                        baseActivity.currency!!.getMoneyText(
                            abs(
                                item.remain
                            ), false, false, false
                        )
                    holder.itemView.findViewById<TextView>(R.id.tv_sing).text = "\u2212"
                    holder.itemView.findViewById<TextView>(R.id.tv_sing)
                        .setTextColor(ContextCompat.getColor(context, R.color.colorRed))
                } else {
                    // Zero hides the sign and writes a literal "0" instead of calling the currency
                    // formatter.
                    holder.itemView.findViewById<TextView>(R.id.tv_sing).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.tv_remain).text = "0"
                }
            }
            BillItems.TOTAL_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_total_date).text =
                    baseActivity!!.getSolarDateText(item.date)
            }

        }
    }

    fun isHeaderItem(itemPosition: Int?): Boolean {
        // itemPosition must be non-null and inside data, since both the !! and the list index
        // throw otherwise.
        return data[itemPosition!!].itemType == 2
    }

    // Walks back from the item to the nearest header row; position 0 is the fallback.
    fun headerPositionOf(itemPosition: Int?): Int {
        var itemPositionT = itemPosition
        return if (itemPositionT != null) {
            // Position 0 is never tested here. With type 2 at position 3 only, item 4 checks 4 and
            // then returns 3, while item 2 checks 2 and 1 and then falls back to 0.
            while (itemPositionT!! >= 1) {
                if (isHeaderItem(itemPositionT)) {
                    return itemPositionT
                }
                itemPositionT--
            }
            0
        } else {
            // A null position also maps to header 0.
            0
        }
    }

    /**
     * Writes to tv_total_date because the header view is inflated from item_total_item_trans;
     * headerPosition must be a valid non-null index into data.
     */
    override fun bindHeaderData(header: View?, headerPosition: Int?) {
        val data: BillItems = data[headerPosition!!]
        header!!.findViewById<TextView>(R.id.tv_total_date).text =
            baseActivity!!.getSolarDateText(data.date)
    }

    /**
     * Ignores headerPosition, so every header uses the same layout.
     */
    fun headerLayoutOf(headerPosition: Int?): Int {
        return R.layout.item_total_item_trans
    }
}
