package com.finance.ino.cheque.fragment

import android.view.MenuItem
import com.finance.ino.R
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener

/**
 * The Kotlin anonymous class com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener
 *
 */
internal class RecChequeViewFragmentOnViewCreated3Dialog1 internal constructor(
    private val `this$0`: RecChequeViewFragment
) : BottomSheetItemClickListener {
    /**
     * Maps sheet items to the dialog mode passed to showChequeDialog; an id not listed does
     * nothing.
     */
    override fun onBottomSheetItemClick(item: MenuItem) {
        when (item.getItemId()) {
            R.id.action_cheque_back -> `this$0`.showChequeDialog("back")
            // The collected item opens the "pass" dialog, and the receipt item opens "collect".
            R.id.action_cheque_collected -> `this$0`.showChequeDialog("pass")
            R.id.action_cheque_receipt -> `this$0`.showChequeDialog("collect")
        }
    }
}
