package com.finance.ino.main

import android.widget.TextView
import com.finance.ino.activity.BaseActivity
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import stubdevice.Driver
import stubserver.InoServer

/** The text of the visible view with this id name or text. */
fun text(key: String) = (Driver.need(key) as TextView).text.toString()

/** The first column of the first row from the app's local ino.db. */
fun local(sql: String): String = BaseActivity.db!!.rawQuery(sql, null).use { it.moveToFirst(); it.getString(0) }

/** An amount typed on the open calculator. */
fun calc(amount: String) {
    // Each character names a button btn_num<char>, so amount must be digits only. For example,
    // "150" taps btn_num1, btn_num5 and btn_num0.
    amount.forEach { Driver.tap("btn_num$it") }
    Driver.tap("btn_results")
}

/** Screens that fill their figures on a background thread: the device runs on until [done]. */
fun settle(done: () -> Boolean) {
    // This polls at most 200 × 50 ms, about 10 s.
    repeat(200) { if (done()) return; Driver.waitFor(50) }
    // On timeout this fails with the screen dump as the message.
    org.junit.Assert.assertTrue(Driver.screen(), done())
}

/** The same user's second phone, not the app under test: it signs in and writes through the server's own HTTP endpoints. */
class OtherDevice(private val server: InoServer, phone: String) {
    private val http = OkHttpClient()
    /**
     * sign_in is posted with no last task, so it goes out without the apiToken and version
     * headers.
     */
    val token: String = JsonParser.parseString(post("sign_in", form("code" to "98", "phone" to phone, "password" to "secret1", "device" to "Tablet")))
        .asJsonObject["api_token"].asString

    private fun form(vararg fields: Pair<String, Any>) = FormBody.Builder().apply { fields.forEach { add(it.first, it.second.toString()) } }.build()

    private fun post(path: String, body: RequestBody, last: Long? = null): String {
        val request = Request.Builder().url(server.url + "api/v6/" + path).post(body)
        // The headers are added only for calls made after signing in.
        if (last != null) request.header("apiToken", token).header("version", "5").header("lastTask", last.toString())
        // use closes the response once its body has been read.
        return http.newCall(request.build()).execute().use { it.body!!.string() }
    }

    /** get_data from the start of the log: the status and the last task id. */
    fun pull(): Pair<String, Long> {
        // A lastTask of 0 asks for the whole log.
        val reply = JsonParser.parseString(post("get_data", form(), 0)).asJsonObject
        // An empty task string is read as an empty array.
        val tasks = JsonParser.parseString(reply["task"].asString.ifEmpty { "[]" }).asJsonArray
        // The task id is 0 when the log has no tasks.
        return reply["status"].asString to (tasks.lastOrNull()?.asJsonObject?.get("task_Id")?.asLong ?: 0L)
    }

    /** A write as the app would send it, after catching up with the task log; returns the status. */
    fun write(path: String, vararg fields: Pair<String, Any>) = status(post(path, form(*fields), pull().second))

    /**
     * This is like write, but the body is JSON instead of a form.
     */
    fun writeJson(path: String, json: String) = status(post(path, json.toRequestBody("application/json".toMediaType()), pull().second))

    private fun status(reply: String) = JsonParser.parseString(reply).asJsonObject["status"].asString

    /** A cash box, a customer and a good (ids 1, 2 and 1), then a purchase of 10 at 100, a sale of 5 at 300 and a cash receipt of 1500. */
    fun trade(time: Long, due: Long) {
        write("add_source", "name" to "صندوق", "image" to "ic_cash", "type" to 1, "branch" to "", "account_no" to "", "card_no" to "")
        write("add_contact", "name" to "مشتری", "group_id" to 0)
        write("add_product", "name" to "کالا", "barcode" to "", "purchase_price" to 100, "sales_price" to 300, "group_id" to 0, "unit" to "عدد", "type" to 1)
        // Type 2 is the purchase, 10 × 100 = 1,000, and type 4 is the sale, 5 × 300 = 1,500.
        for ((type, amount, price) in listOf(Triple(2, 10, 100), Triple(4, 5, 300)))
            writeJson("add_invoice", """{"invoice_type":$type,"contact_id":2,"date":$time,"due_date":$due,"number":1,"transportation":0,""" +
                """"list":[{"item_type":1,"name":"کالا","unit_price":$price,"amount":$amount,"discount":0,"tax":0,"total_price":${amount * price},"product_id":1}]}""")
        // The receipt of 1,500 into source 1 equals the sale total.
        writeJson("add_receive", """{"type":1,"invoice_id":0,"contact_id":2,"number":1,"date":$time,"description":"",""" +
            """"list":[{"item_type":1,"source_id":1,"price":1500,"wage_price":0,"disable":false}]}""")
    }
}
