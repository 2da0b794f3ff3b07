/*
 * Mirrors AddInvoice with edit_id in place of invoice_type, so no invoice type is sent on an edit.
 * Contact, dates, number, reference, transportation, description and the CartItems list keep the
 * same keys, and because no field is nullable, every edit body carries every key.
 */
package com.finance.ino.server.body

import com.finance.ino.items.CartItems
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EditInvoice(
    @SerializedName("edit_id")
    @Expose
    var editId: Long,
    @SerializedName("contact_id")
    @Expose
    var contactId: Long,
    @SerializedName("date")
    @Expose
    var date: Long,
    @SerializedName("due_date")
    @Expose
    var dueDate: Long,
    @SerializedName("number")
    @Expose
    var number: Long,
    @SerializedName("reference")
    @Expose
    var reference: String,
    @SerializedName("transportation")
    @Expose
    var transportation: Long,
    @SerializedName("description")
    @Expose
    var description: String,
    @SerializedName("list")
    @Expose
    var list: ArrayList<CartItems>
)
