/*
 * Handles the server reply to the pass-collected request sent by CollectedWageClickListener.
 */
package com.finance.ino.cheque.fragment

import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast

class CollectedWageResultListener(val owner: CollectedWageClickListener) : CustomCallListener {
    override fun onResult(success: Boolean, error: String, message: String) {
        // Only a successful result closes the collected dialog, shows a toast and reloads the
        // fragment through getData.
        if (success) {
            owner.fragment.dialogPassCollected.dismiss()
            MDToast.makeText(
                owner.fragment.context,
                "وصول چک واگذاری شده با موفقیت انجام شد",
                MDToast.LENGTH_SHORT,
                MDToast.TYPE_SUCCESS
            ).show()

            owner.fragment.getData()
        }
    }
}
