/*
 * Declares the server endpoints as a Retrofit interface, with each path resolved against the base
 * URL of the Retrofit instance that creates it. Every method sends an Accept: application/json
 * header and returns an unexecuted Call, whose body is parsed into the named Result type. The one
 * GET sends its argument in the query string, and every POST is form-encoded, so its fields travel
 * as key=value pairs in the body. Calls that need a user send api_token as a form field, not as a
 * header.
 */
package com.finance.ino.server

import com.finance.ino.server.result.Result
import com.finance.ino.server.result.ResultSubscribe
import com.finance.ino.server.result.ResultUpdate
import com.finance.ino.server.result.ResultUser
import com.finance.ino.server.result.ResultValues
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface UserApiService {

    /**
     * The version travels as ?version=N on the URL; no request body is sent.
     */
    @GET("get_update_android")
    @Headers("Accept: application/json")
    fun getUpdateAndroid(
        @Query("version") version: Int
    ): Call<ResultUpdate>

    /**
     * Retrofit leaves out any form field whose value is null, so passing null for one of these
     * String? parameters drops that key from the body entirely.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("user")
    fun userSignInOrSignUp(
        @Field("code") code: String?,
        @Field("phone") phone: String?,
        @Field("device") device: String?
    ): Call<Result>

    /**
     * Sends an api_token with the code, whereas userSignInOrSignUp sends phone and device instead.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("check_verify_code")
    fun checkVerifyCode(
        @Field("code") code: String?,
        @Field("api_token") apiToken: String?
    ): Call<Result>

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("sign_in")
    fun userSignIn(
        @Field("code") code: String?,
        @Field("phone") phone: String?,
        @Field("password") password: String?,
        @Field("device") device: String?
    ): Call<Result>

    /**
     * db_version is an Int, so it is always sent, even when the nullable String fields are null
     * and left out.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("sign_up")
    fun userSignUp(
        @Field("api_token") apiToken: String?,
        @Field("f_name") fName: String?,
        @Field("l_name") lName: String?,
        @Field("password") password: String?,
        @Field("reference_code") referenceCode: String?,
        @Field("market") market: String?,
        @Field("db_version") databaseVersion: Int
    ): Call<Result>

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("resend_code")
    fun resendCode(
        @Field("api_token") apiToken: String?
    ): Call<Result>

    /**
     * No api_token is sent here; only sub_id, token and market go in the body.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("check_market_payment")
    fun checkMarketPayment(
        @Field("sub_id") subId: String?,
        @Field("token") token: String?,
        @Field("market") market: String?
    ): Call<ResultValues>

    /**
     * Takes the same three fields as setUserSubscribe; both return ResultValues.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("get_discount_details")
    fun getDiscountDetails(
        @Field("api_token") apiToken: String?,
        @Field("discount") discount: String?,
        @Field("subscribe") subscribe: Int
    ): Call<ResultValues>

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("set_user_subscribe")
    fun setUserSubscribe(
        @Field("api_token") apiToken: String?,
        @Field("discount") discount: String?,
        @Field("subscribe") subscribe: Int
    ): Call<ResultValues>

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("get_subscribe_data")
    fun getSubscribeData(
        @Field("api_token") apiToken: String?
    ): Call<ResultSubscribe>

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("get_user_data")
    fun getUserData(
        @Field("api_token") apiToken: String?
    ): Call<ResultUser>

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("change_password")
    fun userChangePassword(
        @Field("api_token") apiToken: String?,
        @Field("password") password: String?
    ): Call<Result>

    /**
     * Sends only the token; signOutOtherSession also sends a session_id, a Long like
     * SessionItem.sessionId.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("sign_out_session")
    fun signOutSession(
        @Field("api_token") apiToken: String?
    ): Call<ResultValues>

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("sign_out_other_session")
    fun signOutOtherSession(
        @Field("api_token") apiToken: String?,
        @Field("session_id") sessionId: Long
    ): Call<ResultValues>

    /**
     * Same three fields as userSignInOrSignUp, posted to reset_password.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("reset_password")
    fun userResetPassword(
        @Field("code") code: String?,
        @Field("phone") phone: String?,
        @Field("device") device: String?
    ): Call<Result>

}
