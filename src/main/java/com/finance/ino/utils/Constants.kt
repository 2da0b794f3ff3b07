package com.finance.ino.utils

/**
 * Table names used where a table is passed by name.
 */
object Constants {
    /**
     * These must match the table names in the database, since the names are passed as text.
     */
    const val TABLE_PROPERTY = "tbl_Properties"
    const val TABLE_PRODUCT = "tbl_Products"
    const val TABLE_PRODUCT_ACCOUNTING = "tbl_ProductAccounting"
}
