/*
 * Collects sign-up details for a user already identified by a token passed in the fragment
 * arguments, checks them in the form, and sends them to the server through UserApiService. On a
 * success status it saves the token in shared preferences and rebuilds the local SQLite database
 * from a JSON list of SQL statements in the reply. It then starts StartActivity and finishes the
 * host activity. The fragment must be built through newInstance so the "api_token" argument
 * exists, because onViewCreated reads it with requireArguments. The four validators run in a fixed
 * order and stop at the first failing field.
 */
package com.finance.ino.user

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import com.finance.ino.activity.StartActivity
import com.finance.ino.fragment.BaseUserFragment
import com.finance.ino.server.ApiClient
import com.finance.ino.server.UserApiService
import com.finance.ino.server.result.Result
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.requery.android.database.sqlite.SQLiteDatabase

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignUpFragment : BaseUserFragment() {
    /**
     * Empty until onViewCreated copies it from the arguments; it is sent with the sign-up request
     * and stored under the "user" preference on success.
     */
    private var apiToken = ""


    override fun onAttach(context: Context) {
        // Needed so that onOptionsItemSelected receives the toolbar's up-arrow clicks.
        super.onAttach(context)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_signup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the base activity's status bar height keeps the toolbar content
        // below the status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        // The built-in title is cleared so only the custom toolbar_title text shows once this
        // toolbar becomes the action bar.
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        val actionBar = baseActivity!!.getSupportActionBar()
        // The up arrow enabled here is handled as android.R.id.home in onOptionsItemSelected.
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        view.findViewById<TextView>(R.id.toolbar_title).text = "عضویت"

        // A missing argument falls back to the empty default, which the blank check below treats
        // the same as an empty token.
        apiToken = (
                requireArguments().getString("api_token", "")
                )
        if (apiToken.isBlank()) {
            mFragmentNavigation!!.popFragment()
        }

        // Each validator marks its own field and moves focus there, so returning at the first
        // failure leaves the user on the earliest bad field.
        view.findViewById<DrawMeButton>(R.id.btn_signup).setOnClickListener {
            if (!validateFirstName()) {
                return@setOnClickListener
            }
            if (!validateLastName()) {
                return@setOnClickListener
            }
            if (!validateNewPassword()) {
                return@setOnClickListener
            }
            if (!validateRepeatPassword()) {
                return@setOnClickListener
            }

            val txtFirstName = view.findViewById<TextInputEditText>(R.id.txt_first_name)
            // All values are trimmed before sending, so a password typed as " abcdef " is sent as
            // "abcdef"; the reference code is not validated and may go out empty.
            val firstNameValue: String = txtFirstName.text.toString().trim()
            val txtLastName = view.findViewById<TextInputEditText>(R.id.txt_last_name)
            val lastNameValue: String = txtLastName.text.toString().trim()
            val txtPassword = view.findViewById<TextInputEditText>(R.id.txt_password)
            val passwordValue: String = txtPassword.text.toString().trim()
            val txtReferenceCode = view.findViewById<TextInputEditText>(R.id.txt_reference_code)
            val referenceCode: String = txtReferenceCode.text.toString().trim()

            // The application context is taken before the async call so the database and intent
            // work in the success branch use a context not tied to this fragment.
            val appContext = requireContext().applicationContext
            progress?.show()
            // A new service proxy is made on each click; the token, names, password and reference
            // code are followed by the fixed values "direct" and 5.
            ApiClient.client.create(UserApiService::class.java).userSignUp(
                apiToken,
                firstNameValue,
                lastNameValue,
                passwordValue,
                referenceCode,
                "direct",
                5

            ).enqueue(object : Callback<Result?> {
                override fun onResponse(call: Call<Result?>, response: Response<Result?>) {
                    progress?.dismiss()
                    // Retrofit leaves body() null for non-2xx replies or an empty body, and both
                    // cases show the same error toast.
                    if (response.body() == null) {
                        MDToast.makeText(context, "خطا در دریافت اطلاعات", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                        return
                    }
                    val result = response.body()!!
                    // Any status other than the three handled below only dismisses the progress
                    // dialog.
                    when (result.status) {
                        "success" -> {
                            val editor: SharedPreferences.Editor = BaseActivity.myPrefs!!.edit()
                            editor.putString("user", apiToken)
                            editor.apply()
                            // Recreate the local database from the statements sent by the server
                            BaseActivity.db?.close()
                            BaseActivity.db = null
                            appContext.deleteDatabase("ino.db")
                            BaseActivity.db = SQLiteDatabase.openOrCreateDatabase(appContext.getDatabasePath("ino.db"), null)
                            // result.sql holds a JSON array of statement strings; for example, an
                            // array with a CREATE statement then an INSERT gives a list of two
                            // commands.
                            val commandList: MutableList<String> = Gson().fromJson(result.sql, object : TypeToken<List<String?>?>() {}.type)

                            // Statements run in array order, so a table must be created before any
                            // statement that uses it.
                            for (i in commandList.indices) {
                                BaseActivity.db?.execSQL(commandList[i])
                            }

                            val intent = Intent(appContext, StartActivity::class.java)
                            // If the fragment is no longer attached, activity is null and no
                            // navigation happens, though the database has already been rebuilt.
                            activity?.let {
                                it.startActivity(intent)
                                it.finish()
                            }
                        }
                        "exist" -> {
                            // An existing account returns the user to the previous fragment
                            // without a message.
                            mFragmentNavigation!!.popFragment()
                        }
                        "post" -> {
                            MDToast.makeText(context, "اطلاعات ارسالی صحیح نیست", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                        }
                    }
                }

                override fun onFailure(call: Call<Result?>, t: Throwable) {
                    progress?.dismiss()
                    // The failure is handed to the base activity before the general connection
                    // error toast is shown.
                    baseActivity!!.sslCertificate(t)
                    MDToast.makeText(context, "لطفا اتصال دستگاه به اینترنت را بررسی نمایید و مجددا تلاش کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                }


            })
        }

    }

    /**
     * Blank means empty or only whitespace; on success the layout's error is turned off so a
     * message from an earlier attempt is cleared.
     */
    private fun validateFirstName(): Boolean {
        val view: View = requireView()
        if (view.findViewById<TextInputEditText>(R.id.txt_first_name).text.toString().isBlank()) {
            view.findViewById<TextInputLayout>(R.id.input_first_name).error = baseActivity!!.errorSpan("نام خود را وارد کنید")
            view.findViewById<TextInputEditText>(R.id.txt_first_name).requestFocus()
            return false
        } else {
            view.findViewById<TextInputLayout>(R.id.input_first_name).isErrorEnabled = false
        }
        return true
    }

    /**
     * Same pattern as validateFirstName, applied to the last-name field.
     */
    private fun validateLastName(): Boolean {
        val view: View = requireView()
        if (view.findViewById<TextInputEditText>(R.id.txt_last_name).text.toString().isBlank()) {
            view.findViewById<TextInputLayout>(R.id.input_last_name).error = baseActivity!!.errorSpan("نام خانوادگی خود را وارد کنید")
            view.findViewById<TextInputEditText>(R.id.txt_last_name).requestFocus()
            return false
        } else {
            view.findViewById<TextInputLayout>(R.id.input_last_name).isErrorEnabled = false
        }
        return true
    }

    /**
     * A blank entry fails first; otherwise the trimmed length is checked, so "  abc  " fails with
     * length 3 while "abcdef" passes.
     */
    private fun validateNewPassword(): Boolean {
        val view: View = requireView()
        if (view.findViewById<TextInputEditText>(R.id.txt_password).text.toString().isBlank()) {
            view.findViewById<TextInputLayout>(R.id.input_password).error = baseActivity!!.errorSpan("رمز عبور را وارد کنید")
            view.findViewById<TextInputEditText>(R.id.txt_password).requestFocus()
            return false
        } else if (view.findViewById<TextInputEditText>(R.id.txt_password).text.toString().trim().length < 6) {
            view.findViewById<TextInputLayout>(R.id.input_password).error = baseActivity!!.errorSpan("رمز عبور نباید کمتر از 6 کاراکتر باشد")
            view.findViewById<TextInputEditText>(R.id.txt_password).requestFocus()
            return false
        } else {
            view.findViewById<TextInputLayout>(R.id.input_password).isErrorEnabled = false
        }
        return true
    }

    /**
     * Both sides are compared after trimming, so "secret1 " matches "secret1"; two empty fields
     * would match, but validateNewPassword runs first and rejects that case.
     */
    private fun validateRepeatPassword(): Boolean {
        val view: View = requireView()
        val newPassword: String = view.findViewById<TextInputEditText>(R.id.txt_password).text.toString().trim()
        val repeatPassword: String = view.findViewById<TextInputEditText>(R.id.txt_re_password).text.toString().trim()
        if (newPassword != repeatPassword) {
            view.findViewById<TextInputLayout>(R.id.input_re_password).error = baseActivity!!.errorSpan("رمز عبور با تکرار آن برابر نیست")
            view.findViewById<TextInputEditText>(R.id.txt_re_password).requestFocus()
            return false
        } else {
            view.findViewById<TextInputLayout>(R.id.input_re_password).isErrorEnabled = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home id is the up arrow enabled in onViewCreated.
        if (item.itemId == android.R.id.home) {
            mFragmentNavigation!!.popFragment()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    companion object {
        /**
         * Puts the token under "api_token", the key onViewCreated reads back.
         */
        fun newInstance(apiToken: String): SignUpFragment {
            val args = Bundle()
            args.putString("api_token", apiToken)
            val fragment = SignUpFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
