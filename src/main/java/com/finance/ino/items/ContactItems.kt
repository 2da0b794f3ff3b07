/*
 * Contact row for a multi-type list, with a Long amount, Int pin and hide fields, and MAIN_TYPE or
 * TOTAL_TYPE as itemType.
 */
package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

class ContactItems (
    override var itemType: Int,
    var id: Long,
    var name: String,
    var amount: Long,
    var pin: Int,
    var hide: Int
    ) : MultiItemEntity {

    companion object {
        const val MAIN_TYPE = 1
        const val TOTAL_TYPE = 2
    }
}
