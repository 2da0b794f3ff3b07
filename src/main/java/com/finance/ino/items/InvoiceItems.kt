package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * آیتم صورتحسابها
 * @param id ای دی
 * @param no شماره صورتحساب
 * @param date تاریخ
 * @param dueDate موعد
 * @param contact مخاطب
 * @param price مبلغ
 * @param reg تایید
 */
class InvoiceItems(override var itemType: Int, var id: Long, var no: Long, var date: Long, var dueDate: Long, var contact: String, var price: Long, var reg: Long, var cartCount : Long, var checkout : Int) : MultiItemEntity{
    /**
     * itemType picks the layout for each invoice list row: MAIN_TYPE for a single invoice,
     * TOTAL_TYPE for the summary row. Changing a value breaks layout matching.
     */
    companion object{
        const val MAIN_TYPE = 1
        const val TOTAL_TYPE = 2
    }
}
