/*
 * Statement line with a row, a description, a Long price and a Long date.
 */
package com.finance.ino.items

class CapitalStatementItems(
    var row: Long,
    var description: String,
    var price: Long,
    var date: Long
)
