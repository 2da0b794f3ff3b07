/*
 * Handles the server reply to the back-cheque request. It reaches the fragment through the
 * fragment property of the BackChequeClickListener that created it.
 */
package com.finance.ino.cheque.fragment

import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast

class BackChequeResultListener(val owner: BackChequeClickListener) : CustomCallListener {

    override fun onResult(success: Boolean, error: String, message: String) {
        // Only a successful result dismisses the back dialog, shows a toast and calls getData to
        // reload the fragment.
        if (success) {
            owner.fragment.dialogBack.dismiss()
            MDToast.makeText(
                owner.fragment.context,
                "عودت چک با موفقیت انجام شد",
                MDToast.LENGTH_SHORT,
                MDToast.TYPE_SUCCESS
            ).show()

            owner.fragment.getData()
        }
    }
}
