/*
 * Carries one transaction as a row for a multi-type list adapter, which reads itemType to choose
 * between kinds such as MAIN_TYPE and TOTAL_TYPE.
 */
package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

class TransactionItems(
    private var mItemType: Int,
    var id: Long,
    var doc: Long,
    var sourceName: String,
    var sourceImage: String,
    var date: Long,
    var description: String ,
    var price: Long,
    var lineHide: Boolean
) : MultiItemEntity {

    companion object {
        const val MAIN_TYPE = 1
        const val TOTAL_TYPE = 2
    }

    /**
     * Reads the private mItemType, so setItemType can turn an existing row into another kind.
     */
    override val itemType: Int get() {
        return mItemType
    }

    fun setItemType(itemType: Int) {
        mItemType = itemType
    }
}
