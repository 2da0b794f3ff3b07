package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * آیتم دفتر روزنامه
 * @param id ای دی
 * @param row ردیف
 * @param date تاریخ
 * @param docId ای دی سند
 * @param accountName نام حساب
 * @param accountParentName نام حساب والد
 * @param detailName نام تفصیلی
 * @param description توضیحات
 * @param debitPrice مبلغ بدهکار
 * @param creditPrice مبلغ بستانکار
 * @param balancePrice مانده
 */
class LedgerItems(override var itemType: Int, var id: Long, var row: Long, var date: Long, var docId: Long, var accountName: String, var accountParentName : String, var detailName: String, var description: String, var debitPrice: Long, var creditPrice: Long, var balancePrice: Long, var diagnosis: String) : MultiItemEntity{
    /**
     * These values go in itemType to separate ledger entry rows from the totals row. The adapter
     * must register a layout for each value; an unregistered value has no layout.
     */
    companion object{
        const val MAIN_TYPE = 1
        const val TOTAL_TYPE = 2
    }
}
