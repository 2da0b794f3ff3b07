/*
 * Bill row for a multi-type list: itemType MAIN_TYPE or TOTAL_TYPE picks the layout, and price and
 * remain are Long.
 */
package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

class BillItems(
    override var itemType: Int,
    var id: Long,
    var date: Long,
    var description: String,
    var price: Long,
    var remain: Long,
    var doc: Long
    ) : MultiItemEntity {

    companion object {
        const val MAIN_TYPE = 1
        const val TOTAL_TYPE = 2
    }
}
