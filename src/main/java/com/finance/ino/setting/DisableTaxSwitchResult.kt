/*
 * After a successful server update of InvoiceDisableTax, reloads preferences and sets the
 * disable-tax switch from the requested value. Failures change nothing.
 */
package com.finance.ino.setting

import com.finance.ino.R
import com.finance.ino.server.CustomCallListener
import com.kyleduo.switchbutton.SwitchButton

class DisableTaxSwitchResult(
    private val host: DisableTaxSwitchClick,
    private val type: Int
) : CustomCallListener {

    override fun onResult(success: Boolean, error: String, message: String) {
        if (success) {
            host.fragment.getAllPreferences()
            val tglDisableTax = host.rootView.findViewById<SwitchButton>(R.id.switch_disable_tax)
            // A type of 1 means checked.
            tglDisableTax.isChecked = (type == 1)
        }
    }

}
