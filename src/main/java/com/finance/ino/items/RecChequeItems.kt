/*
 * Carries one cheque as a row for a multi-type list adapter, with the row kind kept in mItemType
 * and read through itemType.
 */
package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

class RecChequeItems(
    private var mItemType: Int,
    var id: Long,
    var no : String,
    var date : Long,
    var price : Long,
    var img : String,
    var status : Int
) : MultiItemEntity {

    companion object {
        const val MAIN_TYPE = 1
        const val TOTAL_TYPE = 2
    }

    override val itemType: Int get() {
        return mItemType
    }

    fun setItemType(itemType: Int) {
        mItemType = itemType
    }
}
