/*
 * Gson fills these two mutable fields from the session_Id and session_Device JSON keys.
 */
package com.finance.ino.server

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SessionItem(
    @SerializedName("session_Id")
    @Expose
    var sessionId: Long,
    @SerializedName("session_Device")
    @Expose
    var sessionDevice: String
)
