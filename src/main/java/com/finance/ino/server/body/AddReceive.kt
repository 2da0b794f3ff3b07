/*
 * Gson body keyed exactly like AddPayment, carrying ReceiveItems under list. Every id and number
 * is a non-null Long and each type is an Int, so Gson writes all of them, including zeros, while
 * description goes out as a string and list as a JSON array.
 */
package com.finance.ino.server.body

import com.finance.ino.items.ReceiveItems
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AddReceive(
    @SerializedName("type")
    @Expose
    var type: Int,
    @SerializedName("invoice_id")
    @Expose
    var invoiceId: Long,
    @SerializedName("contact_id")
    @Expose
    var contactId: Long,
    @SerializedName("account_id")
    @Expose
    var accountId: Long,
    @SerializedName("detail_id")
    @Expose
    var detailId: Long,
    @SerializedName("detail_type")
    @Expose
    var detailType: Int,
    @SerializedName("number")
    @Expose
    var number: Long,
    @SerializedName("date")
    @Expose
    var date: Long,
    @SerializedName("description")
    @Expose
    var description: String,
    @SerializedName("list")
    @Expose
    var list: ArrayList<ReceiveItems>
)
