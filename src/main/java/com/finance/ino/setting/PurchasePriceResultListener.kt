/*
 * Applies the result of a purchase-price toggle request. On success it reloads preferences and
 * sets the switch to the value that was sent, where type 1 means checked; a failed call leaves the
 * switch as it was.
 */
package com.finance.ino.setting

import com.finance.ino.R
import com.finance.ino.server.CustomCallListener
import com.kyleduo.switchbutton.SwitchButton

internal class PurchasePriceResultListener(private val clickListener: PurchasePriceClickListener, private val type: Int) : CustomCallListener {
    override fun onResult(success: Boolean, error: String, message: String) {
        if (success) {
            clickListener.fragment.getAllPreferences()
            clickListener.view.findViewById<SwitchButton>(R.id.switch_update_purchase_price).isChecked = (type == 1)
        }
    }
}
