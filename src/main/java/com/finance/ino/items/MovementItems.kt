package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * آیتم گردش حسابها
 * @param id ای دی
 * @param title عنوان حساب
 * @param num شماره ی حساب
 * @param date تاریخ
 * @param description توضیحات
 * @param price قیمت
 * @param type نوع
 */
class MovementItems(override var itemType: Int, var id: Long, var title: String, var num: Long, var date: Long, var description: String, var price: Long, var type: Int, var invoiceId : Long) : MultiItemEntity{
    /**
     * itemType separates account movement rows from the totals row. The numbers match the other
     * item classes but are declared separately, so each list keeps its own set.
     */
    companion object{
        const val MAIN_TYPE = 1
        const val TOTAL_TYPE = 2
    }
}
