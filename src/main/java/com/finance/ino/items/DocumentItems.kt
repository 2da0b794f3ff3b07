/*
 * Document row for a multi-type list with a description, date, Long debit and an Int type field.
 */
package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

class DocumentItems(
    override var itemType: Int,
    var id: Long,
    var description: String,
    var date: Long,
    var debit: Long,
    var type: Int
    ) : MultiItemEntity {

    companion object {
        const val MAIN_TYPE = 1
        const val TOTAL_TYPE = 2
    }
}
