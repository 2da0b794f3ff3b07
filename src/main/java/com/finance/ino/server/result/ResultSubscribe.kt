/*
 * Maps a subscription reply onto Kotlin properties through @SerializedName, including four pairs
 * of a Long price key and a String name key, prefixed one, three, sex and twelve.
 */
package com.finance.ino.server.result

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The sub_time, date and end_date values are typed Double, so Gson accepts fractional JSON numbers
 * for them, while the prices are Long and a fractional price fails to parse.
 */
class ResultSubscribe (
        @Expose
        @SerializedName("status")
        var status: String,
        @Expose
        @SerializedName("name")
        var name: String,
        @Expose
        @SerializedName("type")
        var type: Int,
        @Expose
        @SerializedName("sub_time")
        var subTime: Double,
        @Expose
        @SerializedName("date")
        var date: Double,
        @Expose
        @SerializedName("end_date")
        var endDate: Double,
        @Expose
        @SerializedName("one_price")
        var onePrice: Long,
        @Expose
        @SerializedName("one_name")
        var oneName: String,
        @Expose
        @SerializedName("three_price")
        var threePrice: Long ,
        @Expose
        @SerializedName("three_name")
        var threeName:String,
        @Expose
        @SerializedName("sex_price")
        var sexPrice: Long,
        @Expose
        @SerializedName("sex_name")
        var sexName: String,
        @Expose
        @SerializedName("twelve_price")
        var twelvePrice: Long,
        @Expose
        @SerializedName("twelve_name")
        var twelveName: String
)
