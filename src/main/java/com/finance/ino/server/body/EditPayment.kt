/*
 * Describes a payment edit as a Gson-mapped object: @SerializedName ties each constructor property
 * to a fixed snake_case JSON key, and list nests PaymentItems as a JSON array, so renaming a
 * Kotlin property leaves the JSON unchanged.
 */
package com.finance.ino.server.body

import com.finance.ino.items.PaymentItems
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * All ten properties are non-null vars, so every value must be given when the object is built.
 */
class EditPayment(
        @Expose
        @SerializedName("type")
        var type: Int,
        @Expose
        @SerializedName("edit_id")
        var editId: Long,
        @Expose
        @SerializedName("contact_id")
        var contactId: Long,
        @Expose
        @SerializedName("account_id")
        var accountId: Long,
        @Expose
        @SerializedName("detail_id")
        var detailId: Long,
        @Expose
        @SerializedName("detail_type")
        var detailType: Int,
        @Expose
        @SerializedName("number")
        var number: Long,
        @Expose
        @SerializedName("date")
        var date: Long,
        @Expose
        @SerializedName("description")
        var description: String,
        @Expose
        @SerializedName("list")
        var list: ArrayList<PaymentItems>
)
