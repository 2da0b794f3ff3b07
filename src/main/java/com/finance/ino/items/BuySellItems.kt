/*
 * Holder for buy and sell figures, with Double amounts and Long prices.
 */
package com.finance.ino.items

class BuySellItems(
    var id: Long,
    var name: String,
    var buyAmount: Double,
    var sellAmount: Double,
    var buyPrice: Long,
    var sellPrice: Long,
    var unitName: String
    )
