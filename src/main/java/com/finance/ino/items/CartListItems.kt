/*
 * List entry holding only an id, where itemType separates MAIN_TYPE rows from ADD_TYPE entries.
 */
package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

class CartListItems(
    override var itemType: Int,
    var id: Long
) : MultiItemEntity {

    companion object {
        const val MAIN_TYPE = 1
        const val ADD_TYPE = 2
    }
}
