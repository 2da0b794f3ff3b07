package com.finance.ino.items

/**
 * آیتم معاملات صورتحسابها
 * @param id ای دی
 * @param parentId ای دی والد
 * @param price قیمت
 * @param time زمان
 * @param description توضیحات
 * @param type نوع
 */
class InvoiceTransactionItems(var id: Long, var parentId: Long, var price: Long, var time: Long, var description: String, var type: Int)
