/*
 * Asks the user to confirm deleting the business logo, handing the choice to a
 * DeleteLogoDialogListener that receives this listener.
 */
package com.finance.ino.setting

import android.view.View
import com.finance.ino.dialog.CustomErrorDialog

class DeleteConfirmClickListener(
    val fragment: GeneralSettingFragment,
    val rootView: View
) : View.OnClickListener {

    override fun onClick(view: View?) {
        CustomErrorDialog(
            fragment.requireContext(),
            "آیا از حذف لوگوی کسب و کار مطمئن هستید؟",
            "حذف",
            "انصراف",
            DeleteLogoDialogListener(this)
        ).show()
    }

}
