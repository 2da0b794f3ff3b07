/*
 * Gson body for a new document that writes the date, the description and the DocumentAddItems rows
 * under the keys date, description and list.
 */
package com.finance.ino.server.body

import com.finance.ino.items.DocumentAddItems
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AddDocument(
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
