/*
 * Reads a reply whose status, message and task keys are all taken as strings through Gson's
 * @SerializedName.
 */
package com.finance.ino.server.result

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResultTask (
        @Expose
        @SerializedName("status")
        var status: String,
        @Expose
        @SerializedName("message")
        var message: String,
        @Expose
        @SerializedName("task")
        var task: String
)
