/*
 * Line with a document id, account, parent and detail names, and separate Long debitPrice and
 * creditPrice.
 */
package com.finance.ino.items

class DailyOfficeItems(
    var id: Long,
    var row: Long,
    var description: String,
    var date: Long,
    var docId: Long,
    var accountName: String,
    var accountParentName: String,
    var detailName: String,
    var debitPrice: Long,
    var creditPrice: Long
    )
