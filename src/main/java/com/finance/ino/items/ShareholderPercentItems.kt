/*
 * Plain mutable holder linking an id to a percent and a price.
 */
package com.finance.ino.items

class ShareholderPercentItems(var id: Long, var percent: Long, var price: Long)
