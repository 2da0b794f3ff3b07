/*
 * Flips the InvoiceUpdateSalePrice setting on the server when clicked, and lets
 * SalePriceResultListener move the switch once the server accepts.
 */
package com.finance.ino.setting

import android.view.View
import com.finance.ino.fragment.BaseFragment

internal class SalePriceClickListener(val fragment: GeneralSettingFragment, val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Toggle the current value
        val value = when(fragment.preference["InvoiceUpdateSalePrice"]!!) {
            "0"-> 1
            else -> 0
        }

        // A stored "0" becomes 1, and any other value, "1" included, becomes 0; the new value is
        // sent as a string.
        val call = fragment.apiService.updatePreference(BaseFragment.apiToken, 5,
                fragment.lastTaskId, "InvoiceUpdateSalePrice", value.toString())
        fragment.communicateServer!!.sendData(call, SalePriceResultListener(this, value))
    }
}
