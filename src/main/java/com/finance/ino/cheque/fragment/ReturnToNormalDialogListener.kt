/*
 * Handles the two buttons of a CustomErrorDialog that confirms returning the cheque to normal
 * status. The request result goes to ReturnToNormalResultListener.
 */
package com.finance.ino.cheque.fragment

import android.app.Dialog
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment

class ReturnToNormalDialogListener(
    val fragment: RecChequeViewFragment
) : CustomErrorDialog.OnDialogClickListener {
    override fun onDialogDoneClick(dialog: Dialog) {
        // The dialog closes before the request is built, so it does not stay open while the call
        // runs.
        dialog.dismiss()
        // Unlike the back and collected requests, this one sends no date, wage or description,
        // only the task id and chequeId.
        val call = fragment.apiService.normalReceiveCheque(
            BaseFragment.apiToken,
            5,
            fragment.lastTaskId,
            fragment.chequeId
        )
        val listener = ReturnToNormalResultListener(this)
        fragment.communicateServer!!.sendData(call, listener)
    }

    /**
     * Cancel only closes the dialog, and no request is made.
     */
    override fun onDialogCancelClick(dialog: Dialog) {
        dialog.dismiss()
    }
}
