/*
 * Plain holder pairing an id and name with a whole-number Long price.
 */
package com.finance.ino.items

class BalanceItems (
    var id: Long,
    var name: String,
    var price: Long
    )
