/*
 * Pairs a contact id with an integer percent, which Gson maps to contact_id and percent.
 */
package com.finance.ino.items

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ShareItems (
    @SerializedName("contact_id")
    @Expose
    var contactId: Long,
    @SerializedName("percent")
    @Expose
    var percent: Int
)
