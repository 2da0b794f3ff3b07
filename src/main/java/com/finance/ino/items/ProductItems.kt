/*
 * Describes one product as a row for a multi-type list adapter; itemType, held in a settable
 * private field, tells the adapter which kind of row, such as MAIN_TYPE or TOTAL_TYPE, to draw.
 */
package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

class ProductItems (
    private var mItemType: Int,
    var id: Long,
    var name: String,
    var image: String,
    var type: Int,
    var unit: String,
    var inventory : String,
    var pin: Int,
    var hide: Int
): MultiItemEntity {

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
