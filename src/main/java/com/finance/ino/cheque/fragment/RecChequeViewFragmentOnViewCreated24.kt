package com.finance.ino.cheque.fragment

import android.view.View
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.textfield.TextInputEditText
import retrofit2.Call

/**
 * The Kotlin anonymous class android.view.View.OnClickListener
 *
 */
internal class RecChequeViewFragmentOnViewCreated24 internal constructor(
    private val `this$0`: RecChequeViewFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A bank must be picked before the reference is checked; with selectId 0 the request is
        // never built.
        if (`this$0`.selectId == 0L) {
            MDToast.makeText(
                `this$0`.context,
                "بانک را مشخص کنید",
                MDToast.LENGTH_LONG,
                3
            ).show()
        } else if (`this$0`.validateCollectReference()) {
            // The reference text is read and trimmed when the request is built, after
            // validateCollectReference has passed.
            val call: Call<ResultTask> = `this$0`.apiService.collectReceiveCheque(
                BaseFragment.apiToken,
                5,
                `this$0`.lastTaskId,
                `this$0`.chequeId,
                `this$0`.selectId,
                `this$0`.chequeDate,

                (`this$0`.dialogViewCollect
                    .findViewById(R.id.txt_cheque_collect_reference) as TextInputEditText).text.toString().trim()
            )
            `this$0`.communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(checked: Boolean, error: String, message: String) {
                    if (checked) {
                        // Closing the dialog and reloading with getData happen only on success; a
                        // failure leaves the dialog open.
                        `this$0`.dialogCollect.dismiss()
                        MDToast.makeText(
                            `this$0`.context,
                            "واگذاری چک به بانک با موفقیت انجام شد",
                            MDToast.LENGTH_SHORT,
                            1
                        ).show()
                        `this$0`.getData()
                    }
                }
            })
        }
    }
}
