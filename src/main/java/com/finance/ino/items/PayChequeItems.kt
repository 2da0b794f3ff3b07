package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * آیتم چک پرداختی
 * @param id ای دی
 * @param no شماره چک
 * @param date تاریخ
 * @param bank ای دی بانک
 * @param bankImg تصویر بانک
 * @param price مبلغ
 */
class PayChequeItems(override var itemType: Int, var id: Long, var no: String, var date: Long, var bank: Long, var bankImg: String, var price: Long, var status: Int) : MultiItemEntity {
    /**
     * itemType marks a paid-cheque row (MAIN_TYPE) or the summary row (TOTAL_TYPE); both values
     * must be registered with the adapter.
     */
    companion object{
        const val MAIN_TYPE = 1
        const val TOTAL_TYPE = 2
    }
}
