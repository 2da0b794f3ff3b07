/*
 * Holds one cart row for a multi-type list adapter from the BaseRecyclerViewAdapterHelper library,
 * which reads itemType to choose a layout for each row.
 */
package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

class ProductCartMultiItems(
    private var mItemType: Int,
    var date: Long,
    var type: Int,
    var amount: Double,
    var remain: Double,
    var purchaseUnitPrice: Long,
    var purchasePrice: Long,
    var saleUnitPrice: Long,
    var salePrice: Long,
    var invoiceId: Long
): MultiItemEntity {

    companion object {
        const val MAIN_TYPE = 1
        const val TOTAL_TYPE = 2
    }

    /**
     * Reads the private mItemType, so calling setItemType changes which layout the adapter picks
     * for this row.
     */
    override val itemType: Int get() {
        return mItemType
    }

    fun setItemType(itemType: Int) {
        mItemType = itemType
    }
}
