/*
 * Opens a text-input dialog filled with the current financial-year title, and hands its confirm
 * and cancel actions to TitleDialogListener; a missing title preference throws at !!.
 */
package com.finance.ino.setting

import android.view.View
import com.finance.ino.dialog.CustomInputDialog

internal class TitleClickListener(val fragment: GeneralSettingFragment, val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Show Dialog
        CustomInputDialog(fragment.requireContext(),
                "عنوان سال مالی",
                "ثبت",
                "انصراف",
                arrayOf(fragment.preference["FinancialYearTitle"]!!, "", 50, 97, true),
                TitleDialogListener(this)
        ).show()
    }
}
