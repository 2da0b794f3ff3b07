/*
 * Toggles the InvoiceRepeatRow preference when its switch is tapped, posting the flipped value
 * through the fragment's communicateServer with AllowRepeatRowSwitchResult as the reply handler.
 */
package com.finance.ino.setting

import android.view.View

import com.finance.ino.fragment.BaseFragment

class AllowRepeatRowSwitchClick(
    val fragment: GeneralSettingFragment,
    val rootView: View
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // For example, a stored "1" sends "0". A missing key makes the !! throw before any request
        // is built.
        val switchState = when (fragment.preference["InvoiceRepeatRow"]!!) {
            "0" -> 1
            else -> 0
        }
        val call = fragment.apiService.updatePreference(
            BaseFragment.apiToken,
            5,
            fragment.lastTaskId,
            "InvoiceRepeatRow",
            switchState.toString()
        )
        fragment.communicateServer!!.sendData(
            call, AllowRepeatRowSwitchResult(this, switchState)
        )
    }

}
