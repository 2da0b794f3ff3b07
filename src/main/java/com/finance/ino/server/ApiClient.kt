/*
 * Builds and caches one Retrofit instance and its OkHttp client for the server API. Reading client
 * first builds the client through getOkHttpClient, which reads the certificate pins from
 * preferences. Both results are kept in the mutable retrofit and okHttp fields and reused on later
 * reads, so a later change to the ino.server property or to the stored pins has no effect until
 * those fields are set back to null.
 */
package com.finance.ino.server

import com.finance.ino.utils.PrefHelper
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Read again on every access; the default URL applies only when the ino.server system property
     * is unset.
     */
    val BASE_URL: String get() = System.getProperty("ino.server", "https://ledger-app.example/")
    val API_URL: String get() = "${BASE_URL}api/v6/"

    var retrofit: Retrofit? = null
    var okHttp: OkHttpClient? = null

    val client: Retrofit
        get() {
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(API_URL)
                    .client(getOkHttpClient)
                    .addConverterFactory(
                        GsonConverterFactory.create(GsonBuilder().setLenient().create())
                    )
                    .build()
            }
            return retrofit!!
        }

    val getOkHttpClient: OkHttpClient
        get() {
            if (okHttp == null) {
                val certificatePinner = CertificatePinner.Builder()
                // Pins are read from stored preferences and only applied when at least three are present
                try {
                    // The stored value must be a JSON object holding an "ssl" array; if it can't
                    // be parsed or has no such array, the catch leaves the builder empty and the
                    // client is built with no pins.
                    val jsonObject = JSONObject(PrefHelper.getStringVal("ssl"))
                    val jsonArray = jsonObject.getJSONArray("ssl")
                    if (jsonArray.length() >= 3) {
                        for (i in 0 until jsonArray.length()) {
                            certificatePinner.add("ledger-app.example", jsonArray[i].toString())
                        }
                    }
                } catch (e: Exception) {
                }
                // Read and write timeouts are 24 hours; the connect timeout keeps the OkHttp
                // default.
                okHttp = OkHttpClient.Builder()
                    .writeTimeout(24, TimeUnit.HOURS)
                    .readTimeout(24, TimeUnit.HOURS)
                    .certificatePinner(certificatePinner.build())
                    .build()
            }
            return okHttp!!
        }

}
