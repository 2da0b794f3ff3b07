/*
 * Maps a user reply with @SerializedName, turning the f_name and l_name keys into fName and lName;
 * status, phone and session keep their names, all as strings.
 */
package com.finance.ino.server.result

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResultUser (
        @Expose
        @SerializedName("status")
        var status: String,
        @Expose
        @SerializedName("f_name")
        var fName: String,
        @Expose
        @SerializedName("l_name")
        var lName: String,
        @Expose
        @SerializedName("phone")
        var phone: String,
        @Expose
        @SerializedName("session")
        var session: String
)
