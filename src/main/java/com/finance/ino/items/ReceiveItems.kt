/*
 * Describes one receiving entry that serves both as a row for a multi-type list adapter and as a
 * Gson-mapped object whose exposed fields use the snake_case names in SerializedName.
 */
package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ReceiveItems (
    @SerializedName("item_type")
    @Expose
    private var mItemType: Int,
    @SerializedName("edit_id")
    @Expose
    var editId: Long,
    @SerializedName("source_id")
    @Expose
    var sourceId: Long,
    @SerializedName("price")
    @Expose
    var price: Long,
    @SerializedName("reference")
    @Expose
    var reference: String,
    @SerializedName("wage_price")
    @Expose
    var wagePrice: Long,
    @SerializedName("cheque_contact_id")
    @Expose
    var chequeContactId: Long,
    @SerializedName("cheque_no")
    @Expose
    var chequeNo: Long,
    @SerializedName("cheque_date")
    @Expose
    var chequeDate: Long,
    @SerializedName("cheque_bank")
    @Expose
    var chequeBank: String,
    @SerializedName("cheque_branch")
    @Expose
    var chequeBranch: String,
    @SerializedName("cheque_bank_img")
    @Expose
    var chequeBankImg: String,
    var disable: Boolean
) : MultiItemEntity {
    /**
     * The row kinds here are MONEY_TYPE through CONTACT_TYPE, numbered 1 to 5, and the chosen one
     * is also written to JSON as item_type.
     */
    companion object {
        const val MONEY_TYPE = 1
        const val BANK_TYPE = 2
        const val WALLET_TYPE = 3
        const val CHEQUE_TYPE = 4
        const val CONTACT_TYPE = 5
    }

    override val itemType: Int get() {
        return mItemType
    }

    /**
     * Changes both the adapter's row kind and the item_type value that Gson writes.
     */
    fun setItemType(itemType: Int) {
        mItemType = itemType
    }
}
