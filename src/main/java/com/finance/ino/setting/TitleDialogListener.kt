/*
 * Handles the financial-year title dialog. Confirming closes the dialog, reads the trimmed text
 * and sends it to the server as the FinancialYearTitle preference. A successful response reloads
 * preferences and refreshes the title label, while cancelling only closes the dialog and makes no
 * server call.
 */
package com.finance.ino.setting

import android.app.Dialog
import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.dialog.CustomInputDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.google.android.material.textfield.TextInputEditText

internal class TitleDialogListener(private val clickListener: TitleClickListener) : CustomInputDialog.OnDialogClickListener {

    override fun onDialogDoneClick(dialog: Dialog) {
        // Dismiss dialog
        dialog.dismiss()

        dialog.findViewById<TextInputEditText>(R.id.txt_text).also {
            // Leading and trailing spaces are removed; nothing here checks for a blank entry, so
            // one is sent as an empty title.
            val value = it.text.toString().trim()

            // Update to server
            val call = clickListener.fragment.apiService.updatePreference(BaseFragment.apiToken, 5,
                    clickListener.fragment.lastTaskId, "FinancialYearTitle", value)

            clickListener.fragment.communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    // If result is success
                    if (success) {
                        // Reload preferences
                        clickListener.fragment.getAllPreferences()

                        // Set new value
                        val view = clickListener.view.findViewById<TextView>(R.id.tv_title_year)
                        // The title is read back from the preference map rather than from value,
                        // so the label shows what is stored there.
                        view.text = clickListener.fragment.preference["FinancialYearTitle"]!!
                    }
                }
            })
        }
    }

    override fun onDialogCancelClick(dialog: Dialog) {
        dialog.dismiss()
    }
}
