/*
 * Maps the in-hand cheque bottom-sheet items to the fragment's cheque dialogs.
 */
package com.finance.ino.cheque.fragment

import android.view.MenuItem
import com.finance.ino.R
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener

internal class InHandMenuClickListener internal constructor(
    private val fragment: RecChequeViewFragment
) : BottomSheetItemClickListener {
    override fun onBottomSheetItemClick(item: MenuItem) {
        // action_cheque_collected opens the dialog keyed pass and action_cheque_receipt the one
        // keyed collect; other item ids are ignored.
        when (item.getItemId()) {
            R.id.action_cheque_back -> fragment.showChequeDialog("back")
            R.id.action_cheque_collected -> fragment.showChequeDialog("pass")
            R.id.action_cheque_receipt -> fragment.showChequeDialog("collect")
        }
    }
}
