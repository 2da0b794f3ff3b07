/*
 * Uses AddDocument's keys plus edit_id, a Long; the date, description and DocumentAddItems list
 * serialise exactly as they do in AddDocument.
 */
package com.finance.ino.server.body

import com.finance.ino.items.DocumentAddItems
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EditDocument(
    @SerializedName("edit_id")
    @Expose
    var editId: Long,
    @SerializedName("date")
    @Expose
    var date: Long,
    @SerializedName("description")
    @Expose
    var description: String,
    @SerializedName("list")
    @Expose
    var list: ArrayList<DocumentAddItems>
)
