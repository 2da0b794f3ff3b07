/*
 * Maps a reply with status, api_token, reset and sql keys onto Kotlin properties through
 * @SerializedName; reset is read as an integer.
 */
package com.finance.ino.server.result

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Result (
        @Expose
        @SerializedName("status")
        var status: String,
        @Expose
        @SerializedName("api_token")
        var apiToken: String,
        @Expose
        @SerializedName("reset")
        var reset: Int,
        @Expose
        @SerializedName("sql")
        var sql: String
)
