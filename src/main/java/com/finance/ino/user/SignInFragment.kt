/*
 * Shows the password sign-in screen for an account identified by a country code and phone number
 * that come in through the fragment arguments. onViewCreated reads those two values into fields,
 * sets up the toolbar and wires two click handlers that each start an asynchronous Retrofit call
 * through UserApiService. The sign-in handler validates the password locally first and, when the
 * server answers "exist", stores the returned token and replaces the host activity with
 * DownloadDataActivity. The reset link sends no password and, when the server answers "success",
 * pushes VerifyCodeFragment with the same code, phone and the returned token. Both calls show the
 * inherited progress indicator before sending and dismiss it first thing in each callback.
 */
package com.finance.ino.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseUserFragment
import com.finance.ino.server.ApiClient
import com.finance.ino.server.UserApiService
import com.finance.ino.server.result.Result
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignInFragment : BaseUserFragment() {
    /**
     * Both fields start empty and are filled from the arguments in onViewCreated, before either
     * click handler can run; both requests read them.
     */
    private var phone = ""
    private var code = ""

    companion object {
        /**
         * The keys "phone" and "code" must match the ones onViewCreated reads back. Note that code
         * comes first in the parameter list, the reverse of the bundle's put order.
         */
        fun newInstance(code: String, phone: String): SignInFragment {
            val args = Bundle()
            args.putString("phone", phone)
            args.putString("code", code)
            val fragment = SignInFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without this the fragment would not receive the toolbar's up-arrow event in
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_signin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pushes the app bar down by the status bar height so the toolbar is not drawn under the
        // status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar)
            .setPadding(0, baseActivity!!.statusBarHeight, 0, 0)

        // The toolbar's own title is cleared so that only the separate toolbar_title view shows
        // text.
        view.findViewById<Toolbar>(R.id.toolbar)
            .title = ""
        baseActivity!!.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        // The up arrow this enables arrives as android.R.id.home, which onOptionsItemSelected
        // turns into a fragment pop.
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "ورود به حساب کاربری"

        // A missing key yields "" here, so a missing value and a blank value both reach the check
        // below.
        code = requireArguments().getString("code", "")
        phone = requireArguments().getString("phone", "")
        if (code.isBlank() || phone.isBlank()) {
            mFragmentNavigation!!.popFragment()
        }
        // The number is shown with a leading plus; for example, code "98" and phone "123" display
        // as "+98123".
        view.findViewById<EditText>(R.id.txt_phone).setText("+${code}${phone}")
        view.findViewById<DrawMeButton>(R.id.btn_signin).setOnClickListener {
            // A request is sent only when validatePassword passes; otherwise the field already
            // shows an error and has focus.
            if (validatePassword()) {
                progress.show()

                val phone_tmp = view.findViewById<TextInputEditText>(R.id.txt_password)
                // Despite its name, this local holds the trimmed password. It shadows the field,
                // which is why the call below uses this.phone for the phone number.
                val phone = phone_tmp.text.toString().trim()
                val apiService =
                    ApiClient.client.create(UserApiService::class.java)
                // The last argument is a device label built from brand and model joined by one
                // space.
                val userSignIn = apiService.userSignIn(
                    code, this.phone, phone,
                    android.os.Build.BRAND + " " + android.os.Build.MODEL
                )
                userSignIn.enqueue(object : Callback<Result?> {
                    override fun onResponse(call: Call<Result?>, response: Response<Result?>) {
                        progress.dismiss()
                        // Retrofit leaves body() null for non-2xx responses as well as for empty
                        // ones, so both cases get this generic error.
                        if (response.body() == null) {
                            MDToast.makeText(
                                context,
                                "خطا در دریافت اطلاعات",
                                MDToast.LENGTH_LONG,
                                MDToast.TYPE_ERROR
                            ).show()
                            return
                        }

                        // Only these three statuses are handled; any other status leaves the
                        // screen as it is, with the progress already dismissed.
                        when (response.body()!!.status) {
                            "post" -> {
                                MDToast.makeText(
                                    context,
                                    "اطلاعات ارسالی صحیح نیست",
                                    MDToast.LENGTH_LONG,
                                    MDToast.TYPE_ERROR
                                ).show()
                            }

                            "un_exist" -> {
                                MDToast.makeText(
                                    context,
                                    "رمز عبور اشتباه است",
                                    MDToast.LENGTH_LONG,
                                    MDToast.TYPE_ERROR
                                ).show()
                            }

                            "exist" -> {
                                // The token is saved under the key "user". apply() writes
                                // asynchronously, so the save does not block this callback.
                                val editor = BaseActivity.myPrefs!!.edit()
                                editor.putString("user", response.body()!!.apiToken)
                                editor.apply()
                                // If the fragment is no longer attached there is no activity to
                                // start from, so navigation is skipped; the token has already been
                                // saved.
                                val host = activity ?: return
                                val intent = Intent(host, DownloadDataActivity::class.java)
                                host.startActivity(intent)
                                // Finishing the host removes the sign-in screen, so back from the
                                // next activity does not return here.
                                host.finish()
                            }

                        }
                    }

                    override fun onFailure(call: Call<Result?>, t: Throwable) {
                        progress.dismiss()
                        baseActivity!!.sslCertificate(t)
                        MDToast.makeText(
                            context,
                            "لطفا اتصال دستگاه به اینترنت را بررسی نمایید و مجددا تلاش کنید",
                            MDToast.LENGTH_LONG,
                            MDToast.TYPE_ERROR
                        ).show()
                    }
                })
            }
        }

        // The reset request does not validate or send the password; it uses only the code and
        // phone fields read from the arguments.
        view.findViewById<TextView>(R.id.tv_reset_pass).setOnClickListener {
            progress.show()

            val apiService =
                ApiClient.client.create(UserApiService::class.java)
            val userResetPassword = apiService.userResetPassword(
                code, phone,
                android.os.Build.BRAND + " " + android.os.Build.MODEL
            )
            userResetPassword.enqueue(object : Callback<Result?> {
                override fun onResponse(call: Call<Result?>, response: Response<Result?>) {
                    progress.dismiss()
                    if (response.body() == null) {
                        MDToast.makeText(
                            context,
                            "خطا در دریافت اطلاعات",
                            MDToast.LENGTH_LONG,
                            MDToast.TYPE_ERROR
                        ).show()
                        return
                    }

                    // Only "success" navigates. The other known statuses show an error toast, and
                    // an unknown status does nothing beyond the dismissed progress.
                    when (response.body()!!.status) {
                        "sms" -> {
                            MDToast.makeText(
                                context,
                                "تعداد دفعات ارسال پیامک تایید از حد مجاز گذشته است",
                                MDToast.LENGTH_LONG,
                                MDToast.TYPE_ERROR
                            ).show()
                        }

                        "send_sms" -> {
                            MDToast.makeText(
                                context,
                                "خطا در ارسال کد تایید، لطفا چند لحظه دیگر مجددا تلاش کنید",
                                MDToast.LENGTH_LONG,
                                MDToast.TYPE_ERROR
                            ).show()
                        }

                        "success" -> {
                            // The token from this response goes to VerifyCodeFragment together
                            // with the same code and phone, presumably so that step can continue
                            // the reset.
                            mFragmentNavigation!!.pushFragment(
                                VerifyCodeFragment.newInstance(
                                    code,
                                    phone,
                                    response.body()!!.apiToken
                                )
                            )
                        }

                        "un_success" -> {
                            MDToast.makeText(
                                context,
                                "بازیابی رمز عبور با خطا مواجه شد",
                                MDToast.LENGTH_LONG,
                                MDToast.TYPE_ERROR
                            ).show()
                        }

                        "post" -> {
                            MDToast.makeText(
                                context,
                                "اطلاعات ارسالی صحیح نیست",
                                MDToast.LENGTH_LONG,
                                MDToast.TYPE_ERROR
                            ).show()
                        }
                    }

                }

                override fun onFailure(call: Call<Result?>, t: Throwable) {
                    progress.dismiss()
                    baseActivity!!.sslCertificate(t)
                    MDToast.makeText(
                        context,
                        "لطفا اتصال دستگاه به اینترنت را بررسی نمایید و مجددا تلاش کنید",
                        MDToast.LENGTH_LONG,
                        MDToast.TYPE_ERROR
                    ).show()
                }
            })
        }
    }

    /**
     * Validation runs in two steps. A blank entry fails first; otherwise the trimmed length must
     * be at least 6, so "  abc  " trims to 3 characters and gets the length error. Each failure
     * sets the error text on input_password, focuses the field and returns false. On success the
     * error display is turned off, which clears any earlier message.
     */
    private fun validatePassword(): Boolean {
        val name = requireView().findViewById<TextInputEditText>(R.id.txt_password)
        // isBlank treats whitespace-only input as empty, so "   " gets the empty-password message
        // rather than the length message.
        if (name.text.toString().isBlank()) {
            requireView().findViewById<TextInputLayout>(R.id.input_password).error =
                baseActivity!!.errorSpan("رمز عبور را وارد کنید")
            requireView().findViewById<TextInputEditText>(R.id.txt_password).requestFocus()
            return false
        }

        val length = requireView().findViewById<TextInputEditText>(R.id.txt_password)
        if (length.text.toString().trim().length < 6) {
            requireView().findViewById<TextInputLayout>(R.id.input_password).error =
                baseActivity!!.errorSpan("رمز عبور نباید کمتر از 6 کاراکتر باشد")
            requireView().findViewById<TextInputEditText>(R.id.txt_password)
                .requestFocus()
            return false
        }

        requireView().findViewById<TextInputLayout>(R.id.input_password).isErrorEnabled = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow pops this fragment through the navigation callback; other items go to the
        // default handling.
        if (item.itemId == android.R.id.home) {
            mFragmentNavigation!!.popFragment()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
