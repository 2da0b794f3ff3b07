package com.finance.ino.cheque.fragment

import android.view.MenuItem
import com.finance.ino.R
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener

/**
 * The Kotlin anonymous class com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener
 *
 */
internal class RecChequeViewFragmentOnViewCreated3Dialog2 internal constructor(
    private val `this$0`: RecChequeViewFragment
) : BottomSheetItemClickListener {
    /**
     * This sheet offers return-to-normal or the "pass_collected" dialog; other ids are ignored.
     */
    override fun onBottomSheetItemClick(item: MenuItem) {
        when (item.getItemId()) {
            R.id.action_cheque_change -> `this$0`.returnChequeToNormal()
            R.id.action_cheque_collected -> `this$0`.showChequeDialog("pass_collected")
        }
    }
}
