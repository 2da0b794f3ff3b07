/*
 * Picks the action sheet to show from the fragment's chequeStatus, and each sheet has its own menu
 * and item listener. Status 1 opens the in-hand menu handled by InHandMenuClickListener. Status 2
 * opens the on-receipt menu handled by OnReceiptMenuClickListener. Statuses 3 and 5 share the
 * change-to-normal menu handled by ToNormalMenuClickListener.
 */
package com.finance.ino.cheque.fragment

import android.view.View
import com.finance.ino.R
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder

class ChequeStatusClickListener(val fragment: RecChequeViewFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Any other status value, for example 4, matches no branch, so the click does nothing.
        when (fragment.chequeStatus) {

            1 -> {
                // The list mode and the shared style, colours and tint are repeated per branch, so a
                // change to one sheet's look must be copied to the others.
                BottomSheetBuilder(fragment.context, R.style.AppTheme_BottomSheetDialog)
                    .setMode(BottomSheetBuilder.MODE_LIST)
                    .setMenu(R.menu.long_menu_rec_cheque)
                    .setItemTextColorResource(R.color.main_color)
                    .setIconTintColorResource(R.color.grey_60)
                    .setItemClickListener(InHandMenuClickListener(fragment))
                    .createDialog()
                    .show()
            }
            // The setup is the same as for status 1, with only the menu and the item listener
            // changed.
            2 -> {
                BottomSheetBuilder(fragment.context, R.style.AppTheme_BottomSheetDialog)
                    .setMode(BottomSheetBuilder.MODE_LIST)
                    .setMenu(R.menu.long_menu_rec_cheque_on_receipt)
                    .setItemTextColorResource(R.color.main_color)
                    .setIconTintColorResource(R.color.grey_60)
                    .setItemClickListener(OnReceiptMenuClickListener(fragment))
                    .createDialog()
                    .show()
            }
            // Both statuses lead to the same menu and listener instance type, so they offer
            // identical actions.
            3, 5 -> {
                BottomSheetBuilder(fragment.context, R.style.AppTheme_BottomSheetDialog)
                    .setMode(BottomSheetBuilder.MODE_LIST)
                    .setMenu(R.menu.long_menu_cheque_change_to_normal)
                    .setItemTextColorResource(R.color.main_color)
                    .setIconTintColorResource(R.color.grey_60)
                    .setItemClickListener(ToNormalMenuClickListener(fragment))
                    .createDialog()
                    .show()
            }
        }
    }
}
