/*
 * Plain holder for a name, an Int image and a color string.
 */
package com.finance.ino.items

class BankItems(
    var name: String,
    var image: Int,
    var color : String
    )
