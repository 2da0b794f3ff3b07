/*
 * Reads the wage from the collected-cheque dialog's label and sends the pass-collected request
 * with the fragment's task id, chequeId and chequeDate. The reply goes to
 * CollectedWageResultListener.
 */
package com.finance.ino.cheque.fragment

import android.view.View
import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment

class CollectedWageClickListener(val fragment: RecChequeViewFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        val chequeWage = fragment.dialogViewPassCollected.findViewById<TextView>(R.id.tv_cheque_collected_wage_price).text.toString()
        // If the label still shows the R.string.set text, no wage was entered and 0 is sent.
        val wage: Long = when {
            chequeWage.trim() == fragment.getString(R.string.set) -> {
                0
            }
            else -> {
                // Otherwise each run of non-digit characters is removed before parsing, so a label
                // of "12,500" becomes 12500.
                fragment.dialogViewPassCollected.findViewById<TextView>(R.id.tv_cheque_collected_wage_price).text.toString()
                    .replace("\\D+".toRegex(), "").trim().toLong()
            }
        }
        val call = fragment.apiService.passCollectedReceiveCheque(
            BaseFragment.apiToken,
            5,
            fragment.lastTaskId,
            fragment.chequeId,
            fragment.chequeDate,
            wage
        )
        fragment.communicateServer!!.sendData(call, CollectedWageResultListener(this))
    }
}
