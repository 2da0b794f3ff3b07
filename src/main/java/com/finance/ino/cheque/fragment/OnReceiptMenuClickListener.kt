/*
 * Handles a two-item cheque bottom sheet: one item returns the cheque to normal, the other opens
 * the dialog keyed pass_collected.
 */
package com.finance.ino.cheque.fragment

import android.view.MenuItem
import com.finance.ino.R
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener

internal class OnReceiptMenuClickListener internal constructor(
    private val fragment: RecChequeViewFragment
) : BottomSheetItemClickListener {
    override fun onBottomSheetItemClick(item: MenuItem) {
        // Any other item id does nothing.
        when (item.getItemId()) {
            R.id.action_cheque_change -> fragment.returnChequeToNormal()
            R.id.action_cheque_collected -> fragment.showChequeDialog("pass_collected")
        }
    }
}
