/*
 * Cart line for a multi-type list that Gson can also serialize; the annotated fields are written
 * under the snake_case names given in SerializedName.
 */
package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CartItems(
    @Expose @SerializedName("item_type") override var itemType: Int,
    var id: Long,
    @Expose @SerializedName("name") var name: String,
    @Expose @SerializedName("unit_price") var unitPrice: Long,
    @Expose @SerializedName("amount") var amount: Double,
    @Expose @SerializedName("discount") var discount: Long,
    @Expose @SerializedName("tax") var tax: Long,
    @Expose @SerializedName("total_price") var totalPrice: Long,
    @Expose @SerializedName("product_id") var proId: Long,
    @Expose @SerializedName("unit_name") var unitName: String
) : MultiItemEntity {

    companion object {
        const val MAIN_TYPE = 1
        const val TOTAL_TYPE = 2
    }
}
