/*
 * When the server reply is successful, reloads all preferences and syncs the repeat-row switch to
 * the value that was requested.
 */
package com.finance.ino.setting

import com.finance.ino.R
import com.finance.ino.server.CustomCallListener
import com.kyleduo.switchbutton.SwitchButton

class AllowRepeatRowSwitchResult(
    private val host: AllowRepeatRowSwitchClick,
    private val type: Int
) : CustomCallListener {

    override fun onResult(success: Boolean, error: String, message: String) {
        if (success) {
            host.fragment.getAllPreferences()
            val tglAllowRepeatRow =
                host.rootView.findViewById<SwitchButton>(R.id.switch_allow_repeat_row)
            // A type of 1 checks the switch and 0 unchecks it; error replies change nothing.
            tglAllowRepeatRow.isChecked = (type == 1)
        }
    }

}
