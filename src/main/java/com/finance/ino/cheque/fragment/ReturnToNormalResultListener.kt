/*
 * Reports the outcome of the return-to-normal request and refreshes the fragment's data.
 */
package com.finance.ino.cheque.fragment

import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast

class ReturnToNormalResultListener(private val owner: ReturnToNormalDialogListener): CustomCallListener {
    override fun onResult(success: Boolean, error: String, message: String) {
        // The confirm dialog was already dismissed, so a successful result only shows a toast and
        // calls getData.
        if (success) {
            MDToast.makeText(
                owner.fragment.context,
                "تغییر وضعیت چک با موفقیت انجام شد",
                MDToast.LENGTH_SHORT,
                MDToast.TYPE_SUCCESS
            ).show()
            owner.fragment.getData()
        }
    }
}
