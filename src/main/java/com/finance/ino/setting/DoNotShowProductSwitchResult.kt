/*
 * Handles the server reply for the do-not-show-unavailable-product switch by reloading preferences
 * and setting the switch on success.
 */
package com.finance.ino.setting

import com.finance.ino.R
import com.finance.ino.server.CustomCallListener
import com.kyleduo.switchbutton.SwitchButton

class DoNotShowProductSwitchResult(
    private val host: DoNotShowProductSwitchClick,
    private val type: Int
) : CustomCallListener {

    override fun onResult(success: Boolean, error: String, message: String) {
        if (success) {
            host.fragment.getAllPreferences()
            val tglDoNotShowUnavailableProduct =
                host.rootView.findViewById<SwitchButton>(R.id.switch_do_not_show_unavailable_product)
            // The switch is checked exactly when the value sent was 1. An error reply leaves the
            // switch as it was.
            tglDoNotShowUnavailableProduct.isChecked = (type == 1)
        }
    }

}
