/*
 * Holds one payment row for a multi-type list adapter and as a Gson object. Every field except
 * disable carries @Expose and a snake_case @SerializedName. A Gson built with
 * excludeFieldsWithoutExposeAnnotation therefore reads and writes those fields under the given
 * keys and leaves disable out.
 */
package com.finance.ino.items

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * آیتم پرداخت
 */
class PaymentItems(
    @Expose
    @SerializedName("item_type")
    override var itemType: Int,

    @Expose
    @SerializedName("edit_id")
    var editId: Long,

    @Expose
    @SerializedName("source_id")
    var sourceId: Long,

    @Expose
    @SerializedName("price")
    var price: Long,

    @Expose
    @SerializedName("reference")
    var reference: String,

    @Expose
    @SerializedName("wage_price")
    var wagePrice: Long,

    @Expose
    @SerializedName("cheque_no")
    var chequeNo: Long,

    @Expose
    @SerializedName("cheque_pay_to")
    var chequePayTo: String,

    @Expose
    @SerializedName("cheque_date")
    var chequeDate: Long,

    @Expose
    @SerializedName("cheque_bank_id")
    var chequeBankId: Long,

    @Expose
    @SerializedName("spend_cheque_id")
    var spendChequeId: Long,

    var disable : Boolean
) : MultiItemEntity {
    /**
     * Six distinct Int codes, 1 through 6, named by payment kind and declared beside the itemType
     * field; each value is unique, so no two codes collide.
     */
    companion object {
        const val MONEY_TYPE = 1
        const val BANK_TYPE = 2
        const val WALLET_TYPE = 3
        const val CHEQUE_TYPE = 4
        const val CHEQUE_SPEND_TYPE = 5
        const val CONTACT_TYPE = 6
    }
}
