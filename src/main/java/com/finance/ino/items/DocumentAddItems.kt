/*
 * Payload for Gson serialization in which every field is exposed under a fixed snake_case key such
 * as account_id, so renaming a property leaves the JSON unchanged.
 */
package com.finance.ino.items

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DocumentAddItems(
    @Expose @SerializedName("account_id") var accountId: Long,
    @Expose @SerializedName("detail_id") var detailId: Long,
    @Expose @SerializedName("detail_type") var detailType: Int,
    @Expose @SerializedName("price") var price: Long,
    @Expose @SerializedName("description") var description: String
)
