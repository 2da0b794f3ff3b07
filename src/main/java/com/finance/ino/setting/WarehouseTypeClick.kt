/*
 * When tapped, opens a list dialog of two warehouse accounting options.
 * WarehouseTypeDialogListener then sends the chosen option id to the server.
 */
package com.finance.ino.setting

import android.view.View

import com.finance.ino.dialog.CustomListDialog
import com.finance.ino.items.OptionItems

import java.util.ArrayList

class WarehouseTypeClick(
    val fragment: GeneralSettingFragment,
    val rootView: View
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Does nothing unless the fragment's "start" argument is true. A missing value counts as
        // false, and requireArguments throws if the fragment has no arguments.
        if (!fragment.requireArguments().getBoolean("start", false)) return
        val itemList = ArrayList<OptionItems>()
        // The ids 2 and 1 are sent as-is and match the values the listener maps back to these same
        // labels.
        itemList.add(
            OptionItems(
                2, "ادواری"
            )
        )
        itemList.add(
            OptionItems(
                1, "دائمی"
            )
        )
        CustomListDialog(
            fragment.requireContext(),
            "سیستم حسابداری انبار",
            itemList,
            WarehouseTypeDialogListener(this)
        ).show()
    }

}
