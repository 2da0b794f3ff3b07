/*
 * Lets a user set a new password with an API token passed in through the fragment arguments.
 * newInstance stores the token in a Bundle, and onViewCreated reads it back and wires the done
 * button. The button runs validateNewPassword and then validateRepeatPassword, and only if both
 * pass does it send the trimmed password and the token through UserApiService. A "success" status
 * saves the token under "user" in BaseActivity.myPrefs, starts DownloadDataActivity and finishes
 * the host activity. The toolbar's up button and a blank token both pop this fragment through
 * mFragmentNavigation.
 */
package com.finance.ino.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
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

class ResetPasswordFragment : BaseUserFragment() {
    /**
     * Empty until onViewCreated copies it from the "api_token" argument, and the same value is
     * then sent with the request and saved on success.
     */
    private var apiToken = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without this call, onOptionsItemSelected would not receive the toolbar's home (up)
        // click.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //init toolbar
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        (baseActivity!!.supportActionBar)!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "تغییر رمز عبور"
        // A missing key falls back to "", so the blank check below also covers arguments that were
        // never set.
        apiToken = requireArguments().getString("api_token", "")
        if (apiToken.isBlank()) mFragmentNavigation!!.popFragment()
        //declare listeners
        view.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener {
            // The repeat check runs only after the new password passes, so a single field shows an
            // error and takes focus at a time.
            if (!validateNewPassword()) return@setOnClickListener
            if (!validateRepeatPassword()) return@setOnClickListener
            progress.show()
            // Trimmed to match the trimmed value that both validators checked.
            val password = view.findViewById<TextInputEditText>(R.id.txt_password).text.toString().trim()
            val call = ApiClient.client.create(UserApiService::class.java).userChangePassword(apiToken, password)
            call.enqueue(object : Callback<Result> {
                override fun onResponse(call: Call<Result>, response: Response<Result>) {
                    progress.dismiss()
                    // A null body is treated as a failed fetch, and the status is never read.
                    if (response.body() == null) {
                        MDToast.makeText(context, "خطا در دریافت اطلاعات", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                        return
                    }
                    // Statuses other than "success" and "post" show no message.
                    when (response.body()!!.status) {
                        "success" -> {
                            val editor = BaseActivity.myPrefs!!.edit()
                            editor.putString("user", apiToken)
                            editor.apply()
                            // The preference is already written at this point, so a fragment
                            // detached before the reply still saves the token but starts no
                            // activity.
                            val hostActivity = activity ?: return
                            val intent = Intent(hostActivity, DownloadDataActivity::class.java)
                            hostActivity.startActivity(intent)
                            hostActivity.finish()
                        }
                        "post" -> MDToast.makeText(context, "اطلاعات ارسالی صحیح نیست", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    }
                }

                override fun onFailure(call: Call<Result>, t: Throwable) {
                    progress.dismiss()
                    // The throwable goes to sslCertificate first, and the generic connection toast
                    // is shown afterwards in every case.
                    baseActivity!!.sslCertificate(t) // check ssl certificate error
                    MDToast.makeText(context, "لطفا اتصال دستگاه به اینترنت را بررسی نمایید و مجددا تلاش کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                }
            })
        }
    }

    private fun validateNewPassword(): Boolean {
        // isBlank catches empty and whitespace-only input before the length test; for example "
        // abc  " passes here but trims to length 3, which is below 6, so it is rejected.
        if (requireView().findViewById<TextInputEditText>(R.id.txt_password).text.toString().isBlank()) {
            requireView().findViewById<TextInputLayout>(R.id.input_password).error = baseActivity!!.errorSpan("رمز عبور را وارد کنید")
            requireView().findViewById<TextInputEditText>(R.id.txt_password).requestFocus()
            return false
        } else if (requireView().findViewById<TextInputEditText>(R.id.txt_password).text.toString().trim().length < 6) {
            requireView().findViewById<TextInputLayout>(R.id.input_password).error = baseActivity!!.errorSpan("رمز عبور نباید کمتر از 6 کاراکتر باشد")
            requireView().findViewById<TextInputEditText>(R.id.txt_password).requestFocus()
            return false
        } else {
            // Turning errors off clears any earlier message once the input is valid.
            requireView().findViewById<TextInputLayout>(R.id.input_password).isErrorEnabled = false
        }
        return true
    }

    private fun validateRepeatPassword(): Boolean {
        // Both fields are trimmed before comparing, so "abc123 " matches "abc123".
        return if (requireView().findViewById<TextInputEditText>(R.id.txt_password).text.toString().trim() != requireView().findViewById<TextInputEditText>(R.id.txt_re_password).text.toString().trim()) {
            requireView().findViewById<TextInputLayout>(R.id.input_re_password).error = baseActivity!!.errorSpan("رمز عبور با تکرار آن برابر نیست")
            requireView().findViewById<TextInputEditText>(R.id.txt_re_password).requestFocus()
            false
        } else {
            requireView().findViewById<TextInputLayout>(R.id.input_re_password).isErrorEnabled = false
            true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up navigation pops this fragment instead of finishing the activity.
                mFragmentNavigation!!.popFragment()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Puts the token under the "api_token" key that onViewCreated reads.
         */
        fun newInstance(apiToken: String): ResetPasswordFragment {
            val args = Bundle()
            args.putString("api_token", apiToken)
            val fragment = ResetPasswordFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
