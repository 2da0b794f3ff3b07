/*
 * Maps a reply holding a status and one value, both read as strings by Gson.
 */
package com.finance.ino.server.result

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResultValues (
        @Expose
        @SerializedName("status")
        var status: String,
        @Expose
        @SerializedName("value")
        var value: String
)
