/*
 * Opens an input dialog prefilled with the current FinancialTax value and validates the entry
 * through the fragment. It then saves the entry on the server as a whole number and, on success,
 * reloads the preferences and shows the stored value in tv_tax_rate. Cancel only closes the
 * dialog. Unlike the currency and evaluation listeners, it does not check the "start" argument
 * before opening.
 */
package com.finance.ino.setting

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.dialog.CustomInputDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import com.google.android.material.textfield.TextInputEditText
import retrofit2.Call

class TaxRateClickListener(
    val fragment: GeneralSettingFragment,
    val rootView: View
) : View.OnClickListener {

    override fun onClick(view: View?) {
        CustomInputDialog(
            fragment.requireContext(),
            "نرخ مالیات بر ارزش افزوده",
            "ثبت",
            "انصراف",
            arrayOf<Any?>(
                fragment.preference["FinancialTax"]!!,
                "",
                3,
                2,
                true
            ),
            object : CustomInputDialog.OnDialogClickListener {

                override fun onDialogDoneClick(dialog: Dialog) {
                    // When validateTax rejects the input, the dialog stays open so the user can
                    // correct it.
                    if (!fragment.validateTax(dialog))
                        return

                    dialog.dismiss()

                    // Blank input becomes "0" before parsing, so an empty field saves a rate of 0.
                    // An input of "  15 " is not blank, so it is trimmed to "15" and saved as 15.
                    val tax: Long =
                        (dialog.findViewById<TextInputEditText>(R.id.txt_text).text.toString()
                            .ifBlank { "0" }).trim().toLong()


                    // The parsed Long is turned back into text, so leading zeros are dropped: "07"
                    // is sent as "7".
                    val apiService: Call<ResultTask> = fragment.apiService.updatePreference(
                        BaseFragment.apiToken, 5, fragment.lastTaskId,
                        "FinancialTax",
                        tax.toString()
                    )
                    fragment.communicateServer!!.sendData(
                        apiService,
                        object : CustomCallListener {

                            override fun onResult(
                                success: Boolean,
                                error: String,
                                message: String
                            ) {
                                if (success) {
                                    fragment.getAllPreferences()
                                    // The label shows the preference string as stored, with no
                                    // formatting.
                                    rootView.findViewById<TextView>(R.id.tv_tax_rate).text =
                                        fragment.preference["FinancialTax"]!! as String
                                }
                            }

                        })

                }

                // Cancel closes the dialog without any server call.
                override fun onDialogCancelClick(dialog: Dialog) {
                    dialog.dismiss()
                }
            }).show()
    }

}
