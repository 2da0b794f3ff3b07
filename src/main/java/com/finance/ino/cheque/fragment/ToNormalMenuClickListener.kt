/*
 * Returns the cheque to normal through the fragment when the bottom sheet's action_cheque_normal
 * item is clicked; every other item is ignored.
 */
package com.finance.ino.cheque.fragment

import android.view.MenuItem
import com.finance.ino.R
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener

internal class ToNormalMenuClickListener internal constructor(
    private val fragment: RecChequeViewFragment
) : BottomSheetItemClickListener {
    override fun onBottomSheetItemClick(item: MenuItem) {
        if (item.getItemId() == R.id.action_cheque_normal) fragment.returnChequeToNormal()
    }
}
