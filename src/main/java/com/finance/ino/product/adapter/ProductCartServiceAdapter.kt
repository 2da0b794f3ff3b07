/*
 * Shows a product's cart lines mixed with date rows, where each date row also serves as the sticky
 * header for the cart lines after it. The two row kinds are registered in the constructor, and
 * convert fills each row with the currency and solar-date helpers of the hosting BaseActivity.
 * KmStickyListener finds the current header by scanning backwards from a position, then
 * bindHeaderData copies that row's date into the floating header view.
 */
package com.finance.ino.product.adapter

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.ProductCartMultiItems
import com.finance.kmrecyclerviewstickyheader.KmStickyListener

class ProductCartServiceAdapter(data: MutableList<ProductCartMultiItems>?, context: Context) :
        BaseMultiItemQuickAdapter<ProductCartMultiItems, BaseViewHolder>(data), KmStickyListener {
    private val baseActivity: BaseActivity

    init {
        // The context must be a BaseActivity, or this cast throws ClassCastException when the
        // adapter is built.
        baseActivity = context as BaseActivity
        addItemType(ProductCartMultiItems.MAIN_TYPE, R.layout.item_product_cart)
        addItemType(ProductCartMultiItems.TOTAL_TYPE, R.layout.item_total_item_trans)
    }

    override fun getHeaderLayout(integer: Int?): Int {
        // The floating header inflates the same layout as the in-list date rows, so bindHeaderData
        // can find tv_total_date in it.
        return R.layout.item_total_item_trans
    }

    override fun getHeaderPositionForItem(itemPosition: Int?): Int {
        // Stays 0 when nothing is found, because the loop below stops at index 1 and never tests
        // index 0; with headers at 0 and 5, item 7 checks 7, 6, 5 and returns 5, while item 3
        // checks 3, 2, 1 and returns 0.
        var headerPosition = 0
        if (itemPosition != null) {
            for (i in itemPosition downTo 1) {
                if (isHeader(i)) {
                    headerPosition = i
                    break
                }
            }
        }
        return headerPosition
    }

    override fun isHeader(itemPosition: Int?): Boolean {
        // A row counts as a header when its itemType is 2; a null position throws
        // NullPointerException and an out-of-range one throws an index exception.
        return data[itemPosition!!].itemType == 2
    }

    override fun convert(holder: BaseViewHolder, item: ProductCartMultiItems) {
        when (holder.itemViewType) {
            ProductCartMultiItems.MAIN_TYPE -> {
                // Types other than 2 to 5 set no tv_state text here.
                when (item.type) {
                    2 -> holder.itemView.findViewById<DrawMeTextView>(R.id.tv_state).text = "خرید"
                    3 -> holder.itemView.findViewById<DrawMeTextView>(R.id.tv_state).text = "برگشت از فروش"
                    4 -> holder.itemView.findViewById<DrawMeTextView>(R.id.tv_state).text = "فروش"
                    5 -> holder.itemView.findViewById<DrawMeTextView>(R.id.tv_state).text = "برگشت از خرید"
                }
                // The amount goes through getDecimalNum and then getNavigateNum, and currency must
                // already be set on the activity.
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_amount).text = baseActivity.currency!!.getNavigateNum(baseActivity.currency!!.getDecimalNum(item.amount.toDouble()))
                holder.itemView.findViewById<TextView>(R.id.tv_price1).text =
                        baseActivity.getPrice("مبلغ کل : ", baseActivity.currency!!.getMoneyText(item.purchasePrice, false, false, false).toString())
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_unit_price1).text =
                        baseActivity.getPrice("فی : ", baseActivity.currency!!.getMoneyText(item.purchaseUnitPrice, false, false, false).toString())
                // The second price line is hidden for every cart row.
                holder.itemView.findViewById<LinearLayout>(R.id.linear_price2).visibility = View.GONE

            }
            ProductCartMultiItems.TOTAL_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_total_date).text = baseActivity.getSolarDateText(item.date)
            }
        }

    }

    override fun bindHeaderData(header: View?, headerPosition: Int?) {
        // headerPosition comes from getHeaderPositionForItem.
        val entity = data[headerPosition!!]
        header!!.findViewById<TextView>(R.id.tv_total_date).text = baseActivity.getSolarDateText(entity.date)
    }
}
