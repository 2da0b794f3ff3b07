/*
 * Binds document rows and date total rows for a RecyclerView with sticky headers. Each of the two
 * item types maps to its own layout. The total layout also serves as the sticky header, so convert
 * and bindHeaderData fill the same date view in the same way. The KmStickyListener overrides only
 * delegate to the public helpers further down, which decide which rows are headers and which
 * header covers a row. dateType decides whether dates are shown with or without the year.
 */
package com.finance.ino.document.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.DocumentItems
import com.finance.kmrecyclerviewstickyheader.KmStickyListener

class DocumentAdapter(data: MutableList<DocumentItems>?, context: Context, private val dateType: Int) : BaseMultiItemQuickAdapter<DocumentItems, BaseViewHolder>(data), KmStickyListener {

    /**
     * The cast fails unless the adapter is built from a BaseActivity, whose currency formatter and
     * solar date helpers are used on every bind.
     */
    private val baseActivity: BaseActivity = context as BaseActivity

    /**
     * The itemType of each item picks its layout: document rows use item_document, and total rows
     * use the layout that is also inflated for the sticky header.
     */
    init {
        addItemType(DocumentItems.MAIN_TYPE, R.layout.item_document)
        addItemType(DocumentItems.TOTAL_TYPE, R.layout.item_total_item_trans)
    }

    override fun getHeaderLayout(integer: Int?): Int? {
        return headerLayoutId(integer)
    }

    override fun getHeaderPositionForItem(integer: Int?): Int? {
        return findHeaderPosition(integer)
    }

    override fun isHeader(integer: Int?): Boolean? {
        return isHeaderItem(integer)
    }

    override fun convert(holder: BaseViewHolder, item: DocumentItems) {
        when (holder.itemViewType) {
            DocumentItems.MAIN_TYPE -> {
                holder.getView<TextView>(R.id.tv_doc).text = "شماره سند : ${item.id}"
                holder.getView<TextView>(R.id.tv_description).text = item.description
                holder.getView<TextView>(R.id.tv_price).text = baseActivity.currency!!.getMoneyText(item.debit, false, false, false)

                // Type 1 hides the manual marker image and any other type shows it; both branches
                // set visibility, so a recycled view never keeps the previous row's state.
                when (item.type) {
                    1 -> {
                        holder.getView<ImageView>(R.id.img_manual).visibility = View.GONE
                    }
                    else -> {
                        holder.getView<ImageView>(R.id.img_manual).visibility = View.VISIBLE
                    }
                }
            }
            DocumentItems.TOTAL_TYPE -> {
                // A dateType of 1 formats the date without the year, and any other value uses the
                // full solar date; bindHeaderData repeats this choice so the header matches the
                // row beneath it.
                if (dateType==1){
                    holder.getView<TextView>(R.id.tv_total_date).text = baseActivity.getSolarDateTextNoYear(item.date)
                }else{
                    holder.getView<TextView>(R.id.tv_total_date).text = baseActivity.getSolarDateText(item.date)
                }
            }
        }
    }

    fun isHeaderItem(itemPosition: Int?): Boolean {
        // Only itemType 2 counts as a header, and a null position throws through the non-null
        // assertion.
        return data[itemPosition!!].itemType==2
    }

    /**
     * Scans backwards from the position down to 1 and returns the first header it finds. With
     * headers at 0 and 4, position 6 checks 6, 5 and 4 and returns 4, while position 3 checks 3, 2
     * and 1 and falls back to 0. Position 0 itself is never tested, and a null position also
     * yields 0.
     */
    fun findHeaderPosition(itemPosition: Int?): Int {
        itemPosition?.let {
            for (j in it downTo 1) {
                if (isHeaderItem(j)) {
                    return j
                }
            }
        }
        return 0
    }

    override fun bindHeaderData(header: View?, headerPosition: Int?) {
        val item = data[headerPosition!!]
        if (dateType==1){
            header!!.findViewById<TextView>(R.id.tv_total_date).text = baseActivity.getSolarDateTextNoYear(item.date)
        }else{
            header!!.findViewById<TextView>(R.id.tv_total_date).text = baseActivity.getSolarDateText(item.date)
        }
    }

    /**
     * Every header uses the total row layout, whatever the position.
     */
    fun headerLayoutId(headerPosition: Int?): Int {
        return R.layout.item_total_item_trans
    }

}
