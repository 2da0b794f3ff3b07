/*
 * Binds a product's transaction history to a RecyclerView list that mixes transaction rows with
 * date rows, and offers those date rows as sticky headers through KmStickyListener. convert fills
 * each row from its ProductCartMultiItems. Transaction rows read their unit name, and whether to
 * show one price pair or both sale and purchase pairs, from the owning ProductCartFragment when
 * they are bound, so changes to fragment.unitName or fragment.isChecked appear only after a
 * rebind. The sticky-header library calls isHeader and getHeaderPositionForItem to find the header
 * for the top row, then getHeaderLayout and bindHeaderData to draw it.
 */
package com.finance.ino.product.adapter

import android.content.Context
import android.view.View
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.ProductCartMultiItems
import com.finance.ino.product.fragment.ProductCartFragment
import com.finance.kmrecyclerviewstickyheader.KmStickyListener
import kotlinx.android.synthetic.main.item_product_cart.view.*
import kotlinx.android.synthetic.main.item_total_item_trans.view.*

class ProductCartAdapter(
    data: MutableList<ProductCartMultiItems>?,
    context: Context,
    var fragment: ProductCartFragment
) :
    BaseMultiItemQuickAdapter<ProductCartMultiItems, BaseViewHolder>(data), KmStickyListener {
    // The context must be a BaseActivity, because any other Context makes this cast throw
    // ClassCastException when the adapter is built.
    private val baseActivity: BaseActivity = (context as BaseActivity)

    // Registers one layout per view type, because BaseMultiItemQuickAdapter chooses the layout
    // from each item's itemType.
    init {
        addItemType(ProductCartMultiItems.MAIN_TYPE, R.layout.item_product_cart)
        addItemType(ProductCartMultiItems.TOTAL_TYPE, R.layout.item_total_item_trans)
    }


    // Branches first on the holder's view type, which comes from itemType. Inside a transaction
    // row, item.type codes 1 to 6 each set a fixed movement label in tv_state.
    override fun convert(holder: BaseViewHolder, item: ProductCartMultiItems) {
        when (holder.itemViewType) {
            ProductCartMultiItems.MAIN_TYPE -> {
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

                // The quantity is rounded by getDecimalNum, then passed through getNavigateNum. A
                // non-blank unit name from the fragment follows after one space, e.g. "12" with
                // unit "kg" gives "12 kg", and a blank unit leaves "12". currency must be non-null
                // or !! throws.
                holder.itemView.tv_amount.text =
                    baseActivity.currency!!.getNavigateNum(
                        baseActivity.currency!!.getDecimalNum(
                            item.amount
                        )
                    ) + if (fragment.unitName.isNotBlank()) {
                        " ${fragment.unitName}"
                    } else {
                        ""
                    }
                // When isChecked is 2, the second price line is shown with sale unit price and
                // total beside purchase unit price and cost; any other value shows purchase
                // figures only. Both branches set linear_price2 visibility because a recycled
                // holder keeps the previous row's state.
                if (fragment.isChecked == 2) {
                    holder.itemView.linear_price2.visibility = View.VISIBLE
                    holder.itemView.tv_unit_price1.text =
                        baseActivity.getPrice(
                            "فی : ",
                            baseActivity.currency!!.getMoneyText(
                                item.saleUnitPrice,
                                false,
                                false,
                                false
                            ).toString()
                        )
                    holder.itemView.tv_unit_price2.text =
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
                                item.salePrice,
                                false,
                                false,
                                false
                            ).toString()
                        )
                    holder.itemView.tv_price2.text =
                        baseActivity.getPrice(
                            "بهای تمام شده : ",
                            baseActivity.currency!!.getMoneyText(
                                item.purchasePrice,
                                false,
                                false,
                                false
                            ).toString()
                        )
                } else {
                    // In this branch the first line holds purchase figures, so tv_unit_price1 and
                    // tv_price1 change meaning from sale to purchase.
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
                    holder.itemView.linear_price2.visibility = View.GONE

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
                }
            }

            // A date row shows only the item's date, converted by getSolarDateText.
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
        // Treats itemType 2 as a header. The position must be non-null and inside data, or the
        // call throws.
        return data[itemPosition!!].itemType == 2
    }

    /***
     * return header item layout
     */
    override fun getHeaderLayout(headerPosition: Int?): Int {
        // Every header uses the date-row layout that convert also uses, so the sticky copy matches
        // the row in the list.
        return R.layout.item_total_item_trans
    }

    /**
     * binding data to header view(xml)
     *
     * @param header - view
     * @param headerPosition - recyclerview item's position
     */
    override fun bindHeaderData(header: View?, headerPosition: Int?) {
        // Fills the sticky header from the item at headerPosition, the same way convert fills a
        // date row.
        val items = data[headerPosition!!]
        header!!.tv_total_date.text =
            baseActivity.getSolarDateText(items.date)
    }

    // Walks back from itemPosition to the nearest header at or above it; e.g. with headers at 0
    // and 3, position 5 checks 5, 4 and 3, then returns 3. The loop stops before index 0, so index
    // 0 is never tested and 0 is returned when no header is found, or when the position is null.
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
