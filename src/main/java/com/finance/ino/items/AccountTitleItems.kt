/*
 * Row model for a multi-type list adapter, where itemType selects one of the companion constants.
 */
package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

class AccountTitleItems(
    override var itemType: Int,
    var id: Long,
    var name: String
) : MultiItemEntity {

    companion object {
        const val MAIN_TYPE = 1
        const val ICON_TYPE = 2
    }
}
