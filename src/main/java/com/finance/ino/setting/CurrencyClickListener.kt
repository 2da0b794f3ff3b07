/*
 * Lets the user pick a currency from a list dialog and saves the chosen id on the server as the
 * FinancialCurrency preference. On success it reloads the preferences and shows the matching label
 * in tv_currency. The click handler builds the options, the dialog callback sends the request, and
 * the server callback updates the screen. So the label changes only after the server reports
 * success, and nothing on screen changes when the call fails.
 */
package com.finance.ino.setting

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.dialog.CustomListDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.OptionItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import retrofit2.Call

class CurrencyClickListener(
    val fragment: GeneralSettingFragment,
    val rootView: View
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Clicks are ignored unless the fragment's arguments hold "start" set to true; a missing
        // key counts as false.
        if (!fragment.requireArguments().getBoolean("start", false))
            return

        // The ids 1 to 4 set here are what is sent as the preference value and what the label
        // mapping below reads back.
        val options: ArrayList<OptionItems> = ArrayList()
        options.add(OptionItems(1, "ریال"))
        options.add(OptionItems(2, "تومان"))
        options.add(OptionItems(3, "دینار"))
        options.add(OptionItems(4, "افغانی"))

        CustomListDialog(fragment.requireContext(), "واحد پول", options,
            object : CustomListDialog.OnDialogClickListener {

                override fun onDialogItemSelectClick(dialog: Dialog, id: Int) {
                    dialog.dismiss()
                    // The picked id is sent as its decimal text, so choosing the second option
                    // stores "2".
                    val apiService: Call<ResultTask> = fragment.apiService.updatePreference(
                        BaseFragment.apiToken, 5, fragment.lastTaskId,
                        "FinancialCurrency",
                        id.toString()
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
                                    // The label comes from the stored preference, not from the
                                    // tapped id. Any value outside "1" to "4" blanks the label.
                                    val valuta: String =
                                        when (fragment.preference["FinancialCurrency"]!! as String) {
                                            "1" -> "ریال"
                                            "2" -> "تومان"
                                            "3" -> "دینار"
                                            "4" -> "افغانی"
                                            else -> ""
                                        }
                                    rootView.findViewById<TextView>(R.id.tv_currency).text = valuta
                                }
                            }

                        })
                }
            }).show()
    }

}
