package com.finance.ino.items

/**
 * آیتم عمومی
 * @param id ای دی
 * @param title عنوان
 */
class OptionItems(var id: Long, var title: String)
