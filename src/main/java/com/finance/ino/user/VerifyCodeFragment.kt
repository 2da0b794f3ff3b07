/*
 * Runs the screen where the user types a verification code sent to a phone number, then moves on
 * to password reset or sign-up. Phone, code and apiToken come from the arguments bundle built by
 * newInstance, and apiToken is sent with both server calls. A 60-second CountDownTimer and the
 * shared time flag decide when resend taps are honored. Each server reply carries a status string
 * that picks a toast, a navigation step, or nothing. The timer is restarted after a successful
 * resend and cancelled in onDetach.
 */
package com.finance.ino.user

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.finance.ino.R
import com.finance.ino.fragment.BaseUserFragment
import com.finance.ino.server.ApiClient
import com.finance.ino.server.UserApiService
import com.finance.ino.server.result.Result
import com.finance.ino.utils.PinEntryEditText
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Depends on BaseUserFragment supplying baseActivity, progress and mFragmentNavigation, and
 * dereferences all three with !! wherever it uses them.
 */
class VerifyCodeFragment : BaseUserFragment() {

    private var code: String = ""
    private var phone: String = ""
    var apiToken: String = ""
    /**
     * Starts false and is set true only by the timer's onFinish. A successful resend sets it false
     * again, so resend taps do nothing while a countdown is running.
     */
    var time: Boolean = false
    /**
     * Created and started in onViewCreated, and restarted after a successful resend.
     */
    var timer: CountDownTimer? = null

    companion object {
        /**
         * The bundle keys written here must match the keys read back in onViewCreated.
         */
        fun newInstance(code: String, phone: String, apiToken: String): VerifyCodeFragment {
            val arguments = Bundle()
            arguments.putString("phone", phone)
            arguments.putString("code", code)
            arguments.putString("api_token", apiToken)

            val fragment = VerifyCodeFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Turns on options-menu callbacks so onOptionsItemSelected receives the toolbar's home
        // tap.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_verify_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appBarLayout = view.findViewById<AppBarLayout>(R.id.appbar_toolbar)
        // Top padding equal to the status bar height keeps the app bar below the status bar.
        appBarLayout.setPadding(0, baseActivity!!.getStatusBarHeight(), 0, 0)

        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))

        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "تایید شماره همراه"

        // A missing key falls back to an empty string, so the blank check below also covers absent
        // arguments.
        code = requireArguments().getString("code", "")
        phone = requireArguments().getString("phone", "")
        apiToken = requireArguments().getString("api_token", "")

        if (phone.isBlank() || apiToken.isBlank())
            mFragmentNavigation!!.popFragment()

        // The code argument is placed directly before the phone number in the description text.
        view.findViewById<TextView>(R.id.tv_description).text = " کد تایید به شماره $code$phone+ ارسال شد"

        // Resending is allowed only after the countdown has finished
        timer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 42500 ms remaining shows as 42.
                view.findViewById<TextView>(R.id.tv_resend).text = "ارسال مجدد (" + millisUntilFinished / 1000 + ")"
            }

            override fun onFinish() {
                // The accent color marks the resend label as usable again.
                view.findViewById<TextView>(R.id.tv_resend).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
                view.findViewById<TextView>(R.id.tv_resend).text = "ارسال مجدد"
                time = true
            }
        }
        timer!!.start()

        view.findViewById<TextView>(R.id.tv_resend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Taps while the countdown is still running are ignored silently.
                if (time) {
                    progress!!.show()

                    val callback = ApiClient.client.create(UserApiService::class.java)
                            .resendCode(apiToken)

                    callback.enqueue(object : Callback<Result> {
                        override fun onResponse(call: Call<Result>, response: Response<Result>) {
                            progress!!.dismiss()

                            if (response.body() == null)
                                MDToast.makeText(context, "خطا در دریافت اطلاعات", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            else {
                                // The when has no else branch, so any other status only dismisses
                                // the progress dialog.
                                when (response.body()!!.status) {
                                    "success" -> {
                                        // Dims the label again before restarting, because the
                                        // label is recolored only in onFinish.
                                        view.findViewById<TextView>(R.id.tv_resend).setTextColor(Color.parseColor("#994789ff"))
                                        time = false
                                        // Restarting counts down a fresh 60 seconds, and onFinish
                                        // sets time back to true.
                                        timer!!.start()
                                        MDToast.makeText(context, "کد تایید با موفقیت ارسال شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                    }
                                    "sms" ->
                                        MDToast.makeText(context, "تعداد دفعات ارسال پیامک تایید از حد مجاز گذشته است", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                                    "post" ->
                                        MDToast.makeText(context, "اطلاعات ارسالی صحیح نیست", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                                    "un_success" ->
                                        MDToast.makeText(context, "ارسال کد تایید با شکست مواجه شد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                                }
                            }
                        }

                        override fun onFailure(call: Call<Result>, t: Throwable) {
                            progress!!.dismiss()

                            // The failure is passed to the activity before the connection-error
                            // toast is shown.
                            baseActivity!!.sslCertificate(t)

                            MDToast.makeText(context, "لطفا اتصال دستگاه به اینترنت را بررسی نمایید و مجددا تلاش کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                        }
                    })
                }
            }
        })

        view.findViewById<PinEntryEditText>(R.id.txt_code).setOnPinEnteredListener(object : PinEntryEditText.OnPinEnteredListener {
            override fun onPinEntered(str: CharSequence) {
                // Hides the keyboard as soon as the full PIN is entered, before the request goes
                // out.
                hideSoftInput()
                progress!!.show()

                val callback = ApiClient.client.create(UserApiService::class.java)
                        .checkVerifyCode(str.toString().trim(), apiToken)

                callback.enqueue(object : Callback<Result> {
                    override fun onResponse(call: Call<Result>, response: Response<Result>) {
                        progress!!.dismiss()
                        // The field is cleared after every reply, including success, so a wrong
                        // code can be retyped from scratch.
                        view.findViewById<PinEntryEditText>(R.id.txt_code).text?.clear()

                        if (response.body() == null)
                            MDToast.makeText(context, "خطا در دریافت اطلاعات", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                        else {
                            when (response.body()!!.status) {
                                "success" -> {
                                    // Only reset == 1 leads to the password-reset flow. Any other
                                    // value goes to sign-up, and both receive the same apiToken.
                                    if (response.body()!!.reset == 1 )
                                        mFragmentNavigation!!.replaceFragment(ResetPasswordFragment.newInstance(apiToken))
                                    else
                                        mFragmentNavigation!!.replaceFragment(SignUpFragment.newInstance(apiToken))
                                }
                                "post" ->
                                    MDToast.makeText(context, "اطلاعات ارسالی صحیح نیست", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                                "check" ->
                                    mFragmentNavigation!!.popFragment()
                                "un_success" ->
                                    MDToast.makeText(context, "کد وارد شده صحیح نمی باشد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            }
                        }
                    }

                    override fun onFailure(call: Call<Result>, t: Throwable) {
                        progress!!.dismiss()
                        // The field is cleared on a network failure as well, matching the response
                        // path.
                        view.findViewById<PinEntryEditText>(R.id.txt_code).text?.clear()

                        baseActivity!!.sslCertificate(t)

                        MDToast.makeText(context, "لطفا اتصال دستگاه به اینترنت را بررسی نمایید و مجددا تلاش کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    }
                })
            }
        })
    }

    override fun onDetach() {
        super.onDetach()

        // Cancelling stops further onTick and onFinish calls, which would otherwise touch this
        // fragment's views after detach.
        timer!!.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handles the up arrow enabled in onViewCreated by popping this fragment, the same exit
        // taken when arguments are blank.
        if (item.itemId == android.R.id.home) {
            mFragmentNavigation!!.popFragment()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
