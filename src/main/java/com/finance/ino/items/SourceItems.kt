/*
 * Plain mutable holder describing one source, with inventory kept as a Long.
 */
package com.finance.ino.items

class SourceItems (var id: Long, var name: String, var image: String, var type : Int,var cart : String, var inventory : Long)
