/*
 * Maps a version reply: version and force are integers and version_name is a string, each bound to
 * its JSON key by @SerializedName.
 */
package com.finance.ino.server.result

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResultUpdate (
        @Expose
        @SerializedName("version")
        var version: Int,
        @Expose
        @SerializedName("version_name")
        var versionName: String,
        @Expose
        @SerializedName("force")
        var force: Int
)
