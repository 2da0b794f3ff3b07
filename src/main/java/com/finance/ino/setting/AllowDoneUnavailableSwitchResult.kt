/*
 * Applies a successful server reply for the allow-done-unavailable switch by reloading the
 * fragment's preferences and setting the switch to the value that was sent.
 */
package com.finance.ino.setting

import com.finance.ino.R
import com.finance.ino.server.CustomCallListener
import com.kyleduo.switchbutton.SwitchButton

class AllowDoneUnavailableSwitchResult(
    private val host: AllowDoneUnavailableSwitchClick,
    private val type: Int
) : CustomCallListener {

    override fun onResult(success: Boolean, error: String, message: String) {
        if (success) {
            host.fragment.getAllPreferences()
            val tglAllowDoneUnavailableProduct =
                host.rootView.findViewById<SwitchButton>(R.id.switch_allow_done_invoice_unavailable_product)
            // The switch is checked only when the value sent was 1. A failed reply leaves it
            // untouched.
            tglAllowDoneUnavailableProduct.isChecked = (type == 1)
        }
    }

}
