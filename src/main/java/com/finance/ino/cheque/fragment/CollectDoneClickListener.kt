package com.finance.ino.cheque.fragment

import android.view.View
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.textfield.TextInputEditText
import retrofit2.Call

internal class CollectDoneClickListener internal constructor(
    private val fragment: RecChequeViewFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Submits the collect action from the collect dialog. It first checks that a bank is
        // chosen and that the reference is valid, then sends collectReceiveCheque through
        // communicateServer. On success it closes the dialog, shows a toast and reloads the
        // fragment's data.
        if (fragment.selectId == 0L) {
            // A selectId of 0 means no bank has been picked, so only an error toast is shown and
            // no request is made.
            MDToast.makeText(
                fragment.context,
                "بانک را مشخص کنید",
                MDToast.LENGTH_LONG,
                MDToast.TYPE_ERROR
            ).show()
        } else if (fragment.validateCollectReference()) {
            // The request carries the chosen bank, the chequeDate set by the date picker and the
            // reference field's text with its outer spaces trimmed.
            val call: Call<ResultTask> = fragment.apiService.collectReceiveCheque(
                BaseFragment.apiToken,
                5,
                fragment.lastTaskId,
                fragment.chequeId,
                fragment.selectId,
                fragment.chequeDate,

                fragment.dialogViewCollect
                    .findViewById<TextInputEditText>(R.id.txt_cheque_collect_reference).text.toString().trim()
            )
            fragment.communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(checked: Boolean, error: String, message: String) {
                    // When checked is false nothing happens here, so the dialog stays open for
                    // another try.
                    if (checked) {
                        fragment.dialogCollect.dismiss()
                        MDToast.makeText(
                            fragment.context,
                            "واگذاری چک به بانک با موفقیت انجام شد",
                            MDToast.LENGTH_SHORT,
                            MDToast.TYPE_SUCCESS
                        ).show()
                        fragment.getData()
                    }
                }
            })
        }
    }
}
