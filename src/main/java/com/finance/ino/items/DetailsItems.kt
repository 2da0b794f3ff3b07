/*
 * Invoice detail row for a multi-type list: amount is a Double, while the prices, discount and tax
 * are Long, and itemType is MAIN_TYPE or TOTAL_TYPE.
 */
package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

class DetailsItems(
    override var itemType: Int,
    var id: Long,
    var invoiceNo: Long,
    var invoiceType: Int,
    var unitPrice: Long,
    var amount: Double,
    var discount: Long,
    var tax: Long,
    var totalPrice: Long,
    var date: Long,
    var unit: String
    ) : MultiItemEntity {

    companion object {
        const val MAIN_TYPE = 1
        const val TOTAL_TYPE = 2
    }
}
