package com.finance.ino.items

/**
 * آیتم سبد کالا
 * @param date تاریخ ایجاد ردیف
 * @param amount تعداد سطر
 * @param remain تعداد مانده
 * @param purchasePrice قیمت خرید کل
 * @param salePrice قیمت فروش کل
 */
class ProductCartItems(var date: Long, var type: Int, var amount: Double, var remain: Double, var purchaseUnitPrice: Long, var purchasePrice: Long, var saleUnitPrice: Long, var salePrice: Long, var invoiceId: Long, var discountPrice: Long)
