/*
 * Inverts the InvoiceDoNotShowUnavailableProduct preference when its switch is tapped and sends it
 * to the server, with DoNotShowProductSwitchResult handling the reply.
 */
package com.finance.ino.setting

import android.view.View

import com.finance.ino.fragment.BaseFragment

class DoNotShowProductSwitchClick(
    val fragment: GeneralSettingFragment,
    val rootView: View
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The state comes from the cached map, not from the view: "0" gives 1 and any other value
        // gives 0.
        val switchState = when (fragment.preference["InvoiceDoNotShowUnavailableProduct"]!!) {
            "0" -> 1
            else -> 0
        }
        val call = fragment.apiService.updatePreference(
            BaseFragment.apiToken,
            5,
            fragment.lastTaskId,
            "InvoiceDoNotShowUnavailableProduct",
            switchState.toString()
        )
        fragment.communicateServer!!.sendData(
            call, DoNotShowProductSwitchResult(this, switchState)
        )
    }

}
