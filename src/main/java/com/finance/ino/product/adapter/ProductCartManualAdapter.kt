/*
 * Binds a product's transaction rows and date rows like ProductCartAdapter, but without a
 * fragment. Transaction rows always show purchase figures, a remaining-quantity line and a bare
 * quantity with no unit name. Date rows also serve as sticky headers: isHeader treats itemType 2
 * as a header, getHeaderPositionForItem scans back to find one, and bindHeaderData fills it with
 * the date.
 */
package com.finance.ino.product.adapter

import android.content.Context
import android.view.View
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.ProductCartMultiItems
import com.finance.kmrecyclerviewstickyheader.KmStickyListener
import kotlinx.android.synthetic.main.item_product_cart.view.*
import kotlinx.android.synthetic.main.item_total_item_trans.view.*

class ProductCartManualAdapter(data: MutableList<ProductCartMultiItems>?, context: Context) :
    BaseMultiItemQuickAdapter<ProductCartMultiItems, BaseViewHolder>(data), KmStickyListener {
    // The context must be a BaseActivity, or this cast throws ClassCastException when the adapter
    // is constructed.
    private val baseActivity: BaseActivity = (context as BaseActivity)

    init {
        // Maps each itemType to its layout; convert and the header methods both depend on these
        // two layouts.
        addItemType(ProductCartMultiItems.MAIN_TYPE, R.layout.item_product_cart)
        addItemType(ProductCartMultiItems.TOTAL_TYPE, R.layout.item_total_item_trans)
    }

    override fun convert(holder: BaseViewHolder, item: ProductCartMultiItems) {
        when (holder.itemViewType) {
            ProductCartMultiItems.MAIN_TYPE -> {
                // item.type codes 1 to 6 each select a fixed movement label shown in tv_state.
                when (item.type) {
                    1 -> holder.itemView.tv_state.text =
                        "موجودی کالا"

                    2 -> holder.itemView.tv_state.text =
                        "خرید کالا"

                    3 -> holder.itemView.tv_state.text =
                        "برگشت از فروش"

                    4 -> holder.itemView.tv_state.text =
                        "فروش کالا"

                    5 -> holder.itemView.tv_state.text =
                        "برگشت از خرید"

                    6 -> holder.itemView.tv_state.text =
                        "ضایعات کالا"
                }
                // Shows tv_remain on every transaction row; it is set each bind because holders
                // are reused across rows.
                holder.itemView.tv_remain.visibility=View.VISIBLE
                // Quantity is rounded by getDecimalNum, then formatted by getNavigateNum, with no
                // unit suffix. currency must be non-null here.
                holder.itemView.tv_amount.text =
                    baseActivity.currency!!.getNavigateNum(
                        baseActivity.currency!!.getDecimalNum(
                            item.amount
                        )
                    )
                holder.itemView.tv_unit_price1.text =
                    baseActivity.getPrice(
                        "فی : ",
                        baseActivity.currency!!.getMoneyText(
                            item.purchaseUnitPrice,
                            false,
                            false,
                            false
                        ).toString()
                    )
                holder.itemView.tv_price1.text =
                    baseActivity.getPrice(
                        "مبلغ کل : ",
                        baseActivity.currency!!.getMoneyText(
                            item.purchasePrice,
                            false,
                            false,
                            false
                        ).toString()
                    )
                // Remaining quantity goes through the same two currency steps as the amount, then
                // getPrice joins it with its label.
                holder.itemView.tv_remain.text =
                    baseActivity.getPrice(
                        "مانده : ",
                        baseActivity.currency!!.getNavigateNum(baseActivity.currency!!.getDecimalNum(item.remain))
                    )
                // Always hides the second price line, so only the purchase unit price and total
                // appear.
                holder.itemView.linear_price2.visibility = View.GONE
            }

            ProductCartMultiItems.TOTAL_TYPE -> {
                holder.itemView.tv_total_date.text =
                    baseActivity.getSolarDateText(item.date)
            }
        }
    }

    /**
     * is the item a header ?
     *
     * @param itemPosition - recyclerview item's position
     *
     * @return boolean
     */
    override fun isHeader(itemPosition: Int?): Boolean {
        // A row is a header when its itemType is 2. A null or out-of-range position throws.
        return data[itemPosition!!].itemType == 2
    }

    /***
     * return header item layout
     */
    override fun getHeaderLayout(headerPosition: Int?): Int {
        return R.layout.item_total_item_trans
    }

    /**
     * binding data to header view(xml)
     *
     * @param header - view
     * @param headerPosition - recyclerview item's position
     */
    override fun bindHeaderData(header: View?, headerPosition: Int?) {
        // Binds the sticky header from the item at headerPosition, matching how convert fills a
        // date row.
        val items = data[headerPosition!!]
        header!!.tv_total_date.text =
            baseActivity.getSolarDateText(items.date)
    }

    // Steps back from itemPosition until a header is found, e.g. with a header at 2, position 4
    // checks 4, 3 and 2, then returns 2. Index 0 is never checked, so 0 is the result when nothing
    // is found or the position is null.
    override fun getHeaderPositionForItem(itemPosition: Int?): Int {
        var headerPosition = 0
        if (itemPosition != null) {
            var position: Int = itemPosition
            while (position >= 1) {
                if (this.isHeader(position)) {
                    headerPosition = position
                    break
                }
                position--
            }
        }
        return headerPosition
    }
}
