/*
 * Deletes the viewed received cheque after a confirmation dialog, or only shows an info toast when
 * chequeFirstType is 0. On confirmation the delete request goes through communicateServer. On
 * success the fragment is popped from navigation, since the cheque it showed is gone.
 */
package com.finance.ino.cheque.fragment

import android.app.Dialog
import android.view.View
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import com.finance.materialdesigntoast.MDToast
import retrofit2.Call

internal class DeleteChequeClickListener internal constructor(private val fragment: RecChequeViewFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // For chequeFirstType 0 no dialog opens and no request is made; the toast is the only
        // effect.
        if (fragment.chequeFirstType == 0) {
            MDToast.makeText(
                fragment.context,
                "برای حذف یا ویرایش چک به قسمت جابجایی ها مراجعه کنید",
                MDToast.LENGTH_LONG,
                MDToast.TYPE_INFO
            ).show()
        } else {
            val onDialogClickListener: CustomErrorDialog.OnDialogClickListener =
                object : CustomErrorDialog.OnDialogClickListener {
                    override fun onDialogDoneClick(dialog: Dialog) {
                        // The confirmation dialog is dismissed before the request is sent, so it
                        // closes whether or not the delete succeeds.
                        dialog.dismiss()
                        val call: Call<ResultTask> = fragment.apiService
                            .deleteFirstRecCheque(
                                BaseFragment.apiToken, 5, fragment.lastTaskId, fragment.chequeId
                            )
                        fragment.communicateServer!!.sendData(call, object :
                            CustomCallListener {
                            override fun onResult(
                                checked: Boolean,
                                error: String,
                                message: String
                            ) {
                                // Only a successful result leaves the screen; on failure the
                                // fragment stays as it was.
                                if (checked) {
                                    MDToast.makeText(
                                        fragment.context,
                                        "چک با موفقیت حذف شد",
                                        MDToast.LENGTH_SHORT,
                                        MDToast.TYPE_SUCCESS
                                    ).show()
                                    fragment.mFragmentNavigation!!.popFragment()
                                }
                            }
                        })
                    }

                    override fun onDialogCancelClick(dialog: Dialog) {
                        dialog.dismiss()
                    }
                }
            // Nothing is deleted until the done button of this dialog calls onDialogDoneClick
            // above; cancel only closes it.
            CustomErrorDialog(
                fragment.requireContext(),
                "آیا از حذف این چک مطمئن هستید؟",
                "حذف",
                "انصراف",
                onDialogClickListener
            ).show()
        }
    }
}
