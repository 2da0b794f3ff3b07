/*
 * Wraps a list of ShareItems under the single JSON key list for Gson.
 */
package com.finance.ino.server.body

import com.finance.ino.items.ShareItems
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Shareholder (
        @Expose
        @SerializedName("list")
        var list: ArrayList<ShareItems>
)
