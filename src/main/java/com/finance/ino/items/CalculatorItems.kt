/*
 * Holder pairing an op string with a num kept as text.
 */
package com.finance.ino.items

class CalculatorItems(
    var op: String,
    var num: String
    )
