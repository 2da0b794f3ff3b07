/*
 * Starts sign-in by sending the phone number, the fixed code and the device name to the server.
 * The status in the answer picks the next screen or an error message. "exist" opens the password
 * screen, and "success" opens code verification with the apiToken from this answer. The fixed code
 * and the phone number are passed to whichever screen comes next.
 */
package com.finance.ino.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.finance.ino.R
import com.finance.ino.fragment.BaseUserFragment
import com.finance.ino.server.ApiClient
import com.finance.ino.server.UserApiService
import com.finance.ino.server.result.Result
import com.finance.materialdesigntoast.MDToast
import kotlinx.android.synthetic.main.fragment_user.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * First screen of the sign-in flow: the phone number goes to the server, which either knows it
 * (sign in with a password) or sends a verification code (sign up).
 */
class UserFragment : BaseUserFragment() {

    /**
     * Sent unchanged with every request and handed to the next screen along with the phone.
     */
    private val code = "98"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_user, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btn_next.setOnClickListener {
            // The number is sent without its leading zero, e.g. 09121234567 as 9121234567
            val phone = txt_phone.text.toString().trim().removePrefix("0")
            // Only the length is checked: after one leading zero is removed, exactly 10 characters
            // are needed, so "09121234567" passes and "912123456" fails.
            if (phone.length != 10) {
                txt_phone.error = "شماره موبایل صحیح نیست"
                return@setOnClickListener
            }
            hideSoftInput()
            progress.show()
            ApiClient.client.create(UserApiService::class.java)
                .userSignInOrSignUp(code, phone, android.os.Build.BRAND + " " + android.os.Build.MODEL)
                .enqueue(object : Callback<Result?> {
                    override fun onResponse(call: Call<Result?>, response: Response<Result?>) {
                        progress.dismiss()
                        val result = response.body()
                        // A null body gives a null status and falls through to the generic error
                        // message.
                        when (result?.status) {
                            "exist" -> mFragmentNavigation!!.pushFragment(SignInFragment.newInstance(code, phone))
                            "success" -> mFragmentNavigation!!.pushFragment(VerifyCodeFragment.newInstance(code, phone, result.apiToken))
                            "sms" -> MDToast.makeText(context, "تعداد پیامک های ارسالی بیش از حد مجاز است", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            "send_sms" -> MDToast.makeText(context, "خطا در ارسال پیامک", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            "post" -> MDToast.makeText(context, "اطلاعات ارسالی صحیح نیست", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            else -> MDToast.makeText(context, "خطا در دریافت اطلاعات", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                        }
                    }

                    override fun onFailure(call: Call<Result?>, t: Throwable) {
                        progress.dismiss()
                        // On a network failure, sslCertificate is called first, and the connection
                        // message is then shown anyway.
                        baseActivity!!.sslCertificate(t)
                        MDToast.makeText(context, "لطفا اتصال دستگاه به اینترنت را بررسی نمایید و مجددا تلاش کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    }
                })
        }
    }
}
