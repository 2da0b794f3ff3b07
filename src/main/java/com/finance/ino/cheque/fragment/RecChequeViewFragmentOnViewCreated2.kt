package com.finance.ino.cheque.fragment

import android.app.Dialog
import android.content.Context
import android.view.View
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import com.finance.materialdesigntoast.MDToast
import retrofit2.Call

/**
 * The Kotlin anonymous class android.view.View.OnClickListener
 *
 */
internal class RecChequeViewFragmentOnViewCreated2 internal constructor(private val `this$0`: RecChequeViewFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // A cheque whose chequeFirstType is 0 is never deleted here; the user is only sent to the
        // transfers section by a toast.
        if (`this$0`.chequeFirstType == 0) {
            MDToast.makeText(
                `this$0`.context,
                "برای حذف یا ویرایش چک به قسمت جابجایی ها مراجعه کنید",
                MDToast.LENGTH_LONG,
                0
            ).show()
        } else {
            val context: Context = `this$0`.requireContext()
            val onDialogClickListener: CustomErrorDialog.OnDialogClickListener =
                object : CustomErrorDialog.OnDialogClickListener {
                    // The confirm dialog closes before the request is sent, so a failed delete
                    // leaves no dialog open and shows nothing here.
                    override fun onDialogDoneClick(dialog: Dialog) {
                        dialog.dismiss()
                        val call: Call<ResultTask> = `this$0`.apiService
                            .deleteFirstRecCheque(
                                BaseFragment.apiToken, 5, `this$0`.lastTaskId, `this$0`.chequeId
                            )
                        `this$0`.communicateServer!!.sendData(call, object :
                            CustomCallListener {
                            override fun onResult(
                                checked: Boolean,
                                error: String,
                                message: String
                            ) {
                                // Only a successful result pops this fragment; on failure the
                                // screen stays as it is.
                                if (checked) {
                                    MDToast.makeText(
                                        `this$0`.context,
                                        "چک با موفقیت حذف شد",
                                        MDToast.LENGTH_SHORT,
                                        1
                                    ).show()
                                    `this$0`.mFragmentNavigation!!.popFragment()
                                }
                            }
                        })
                    }

                    override fun onDialogCancelClick(dialog: Dialog) {
                        dialog.dismiss()
                    }
                }
            // The delete request is sent only through the confirm button of this dialog.
            CustomErrorDialog(
                context,
                "آیا از حذف این چک مطمئن هستید؟",
                "حذف",
                "انصراف",
                onDialogClickListener
            ).show()
        }
    }
}
