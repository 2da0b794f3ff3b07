/*
 * Lets the user set or turn off a login password stored in preferences under "password", where the
 * string "0" stands for no password. Each onResume, getData reloads the stored value into the
 * password field and sets the switch to match. A click on the switch, while a password exists,
 * asks for confirmation and then writes "0". The done button validates the new password, then the
 * repeat, and only then saves the value and closes the screen.
 */
package com.finance.ino.setting

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.utils.PrefHelper
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.kyleduo.switchbutton.SwitchButton

class SecurityLockFragment : BaseFragment() {

    /**
     * Cached copy of the stored preference; it is refreshed on each onResume by getData and read
     * by the switch listener, with "0" meaning that no password is set.
     */
    private var password: String = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
    }

    companion object {
        // newInstance constructor for creating fragment with arguments
        fun newInstance(): SecurityLockFragment {
            val fragmentFirst =
                SecurityLockFragment()
            val args = Bundle()
            fragmentFirst.arguments = args
            return fragmentFirst
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_security_lock, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(
            0, baseActivity!!.statusBarHeight, 0, 0
        )
        view.findViewById<Toolbar>(R.id.toolbar).title = ""


        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        val ab = baseActivity!!.supportActionBar!!
        ab.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "قفل امنیتی"


        view.findViewById<SwitchButton>(R.id.switch_enable).setOnClickListener {
            if (password != "0") {
                view.findViewById<SwitchButton>(R.id.switch_enable).isChecked = true

                CustomErrorDialog(requireContext(),
                    "آیا از غیر فعال کردن رمز ورود مطمئن هستید؟",
                    "غیر فعال کردن",
                    "انصراف",
                    object : CustomErrorDialog.OnDialogClickListener {
                        override fun onDialogDoneClick(dialog: Dialog) {
                            dialog.dismiss()
                            // Writing "0" makes getData and this listener treat the lock as off;
                            // the switch is then unchecked and disabled, so a new password can
                            // only be set through the form.
                            PrefHelper.setVal(
                                "password", "0"
                            )
                            view.findViewById<SwitchButton>(R.id.switch_enable).isChecked = false
                            view.findViewById<SwitchButton>(R.id.switch_enable).isEnabled = false

                            MDToast.makeText(
                                context, "رمز ورود با موفقیت غیر فعال شد",
                                MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS
                            ).show()
                        }

                        override fun onDialogCancelClick(dialog: Dialog) {
                            dialog.dismiss()
                        }

                    }).show()

            }
        }




        // The validators run in order and the second runs only if the first passes, so at most one
        // field shows an error at a time.
        view.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener {

            if (!validateNewPassword()) {
                return@setOnClickListener
            }
            if (!validateRepeatPassword()) {
                return@setOnClickListener
            }

            // Reads the repeat field, which validateRepeatPassword has just confirmed equals the
            // new-password field after trimming; the value is already trimmed before it is saved.
            val newPassword =
                view.findViewById<TextInputEditText>(R.id.txt_repeat_password).text
                    .toString().trim()

            PrefHelper.setVal(
                "password",
                newPassword.trim()
            )

            MDToast.makeText(
                context, "رمز ورود با موفقیت ذخیره شد",
                MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS
            ).show()

            // Closes the screen right after saving; the next onResume on this screen would reload
            // the new value through getData.
            mFragmentNavigation!!.popFragment()
        }

    }

    /**
     * Rejects blank input first, then trimmed input shorter than 4; for example "12 " trims to
     * "12", length 2, and fails. Any trimmed length of 4 or more passes. Each failure sets the
     * error and moves focus to the field.
     */
    private fun validateNewPassword(): Boolean {
        if (requireView().findViewById<TextInputEditText>(R.id.txt_new_password)
                .text.toString().isBlank()
        ) {
            requireView().findViewById<TextInputLayout>(R.id.input_new_password)
                .error = baseActivity!!.errorSpan("رمز ورود جدید را وارد کنید")
            requireView().findViewById<TextInputEditText>(R.id.txt_new_password).requestFocus()
            return false
        }

        if (requireView().findViewById<TextInputEditText>(R.id.txt_new_password)
                .text.toString().trim().length < 4
        ) {
            requireView().findViewById<TextInputLayout>(R.id.input_new_password)
                .error = baseActivity!!.errorSpan("رمز ورود باید 4 رقم باشد")
            requireView().findViewById<TextInputEditText>(R.id.txt_new_password).requestFocus()
            return false
        }


        // Turning isErrorEnabled off clears any earlier error message together with the space
        // reserved for it.
        requireView().findViewById<TextInputLayout>(R.id.input_new_password).isErrorEnabled = false

        return true
    }

    private fun validateRepeatPassword(): Boolean {
        // Compares the trimmed texts, so "1234 " and "1234" count as equal; the error is shown on
        // the repeat field, not on the new one.
        if (requireView().findViewById<TextInputEditText>(R.id.txt_new_password)
                .text.toString().trim() !=
            requireView().findViewById<TextInputEditText>(R.id.txt_repeat_password)
                .text.toString().trim()
        ) {
            requireView().findViewById<TextInputLayout>(R.id.input_repeat_password)
                .error = baseActivity!!.errorSpan("رمز ورود با تکرار آن برابر نیست")
            requireView().findViewById<TextInputEditText>(R.id.txt_repeat_password).requestFocus()
            return false
        }

        requireView().findViewById<TextInputLayout>(R.id.input_repeat_password).isErrorEnabled =
            false

        return true
    }


    override fun onResume() {
        super.onResume()

        // getData runs on every resume, so the switch reflects the stored password each time the
        // screen returns to the front, including after the dialog or another screen.
        getData()
        getLoadData()
    }

    private fun getData() {
        // A missing key yields "0", which is handled the same as a turned-off password: the switch
        // is unchecked and disabled.
        password = PrefHelper.getStringVal(
            "password", "0"
        )

        if (password == "0") {
            requireView().findViewById<SwitchButton>(R.id.switch_enable).isChecked = false
            requireView().findViewById<SwitchButton>(R.id.switch_enable).isEnabled = false
        } else {
            requireView().findViewById<SwitchButton>(R.id.switch_enable).isChecked = true
        }
    }


    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // Passes the progress flag on to onLoadFromServer after the superclass call.
        onLoadFromServer(progress)
    }

    /**
     * The home id pops this fragment; every other item falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                mFragmentNavigation!!.popFragment()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

}
