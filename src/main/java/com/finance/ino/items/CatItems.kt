package com.finance.ino.items

/**
 * A group shown as a category chip; id 0 stands for "all groups".
 */
class CatItems(var id: Long, var name: String)
