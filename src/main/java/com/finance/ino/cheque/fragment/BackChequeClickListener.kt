/*
 * Checks the description field in the fragment's back-cheque dialog and, when it holds text, sends
 * the return request to the server. The reply goes to BackChequeResultListener, which closes the
 * dialog and reloads the fragment's data.
 */
package com.finance.ino.cheque.fragment

import android.view.View
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.textfield.TextInputEditText

class BackChequeClickListener(val fragment: RecChequeViewFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        val reason = fragment.dialogViewBack.findViewById<TextInputEditText>(R.id.txt_cheque_back_description)
        // A blank or whitespace-only description stops here with an error toast, and no request is
        // sent.
        if (reason.text.toString().isBlank()) {
            MDToast.makeText(
                fragment.context,
                "شرح عودت چک را وارد کنید",
                MDToast.LENGTH_LONG,
                MDToast.TYPE_ERROR
            ).show()
        } else {
            // chequeDate holds the date that BackDatePickerListener last stored, if the user
            // picked one. The description is read again and trimmed before it is sent.
            val call = fragment.apiService.backReceiveCheque(
                BaseFragment.apiToken,
                5,
                fragment.lastTaskId,
                fragment.chequeId,
                fragment.chequeDate,
                fragment.dialogViewBack.findViewById<TextInputEditText>(R.id.txt_cheque_back_description).text.toString().trim()
            )
            fragment.communicateServer!!.sendData(call, BackChequeResultListener(this))
        }
    }
}
