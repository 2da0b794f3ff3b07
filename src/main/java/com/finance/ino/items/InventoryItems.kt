package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * آیتم موجودی
 * @param id ای دی
 * @param name نام کالا
 * @param amount تعداد
 * @param unitName واحد کالا
 * @param remain مانده
 */
class InventoryItems(override var itemType: Int, var id: Long, var name: String, var amount: Double, var unitName: String, var remain: Long) : MultiItemEntity{
    /**
     * itemType takes one of these values so the multi-type adapter can tell a stock row from the
     * totals row; the values must stay distinct.
     */
    companion object{
        const val MAIN_TYPE = 1
        const val TOTAL_TYPE = 2
    }
}
