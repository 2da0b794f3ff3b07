package com.finance.ino.items

/**
 * آیتم حسابهای کل و معین
 * @param id شناسه حساب
 * @param accountName نام حساب
 * @param balanceDebitPrice مانده بدهکار
 * @param balanceCreditPrice مانده بستانکار
 * @param circulationDebitPrice گردش بدهکار
 * @param circulationCreditPrice گردش بستانکار
 */
class ExplorerAccountsItems(var id: Long, var accountName: String, var balanceDebitPrice: Long, var balanceCreditPrice: Long, var circulationDebitPrice: Long, var circulationCreditPrice: Long)
