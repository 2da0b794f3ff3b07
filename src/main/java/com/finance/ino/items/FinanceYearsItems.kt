package com.finance.ino.items

/**
 * A financial year row with its id and title.
 */
class FinanceYearsItems(var id: Long, var name: String)
