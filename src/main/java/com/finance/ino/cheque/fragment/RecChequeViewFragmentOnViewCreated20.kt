package com.finance.ino.cheque.fragment

import android.view.View
import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import com.finance.materialdesigntoast.MDToast
import retrofit2.Call

/**
 * The Kotlin anonymous class android.view.View.OnClickListener
 *
 */
internal class RecChequeViewFragmentOnViewCreated20 internal constructor(
    private val `this$0`: RecChequeViewFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val wage: String
        // A label still showing the R.string.set placeholder means no wage was entered, so it
        // counts as zero.
        wage = if ((`this$0`.dialogViewPass
                .findViewById(R.id.tv_cheque_wage_price) as TextView).text.toString().trim()
            == `this$0`.getString(R.string.set)
        ) {
            "0"
        } else {
            (`this$0`.dialogViewPass
                .findViewById(R.id.tv_cheque_wage_price) as TextView).text.toString()
                .replace("\\D+".toRegex(), "").trim()
        }
        val chequeWage = wage.toLong()
        // selectId of 0 means no bank, fund or petty-cash account was picked; the toast names the
        // kind that matches collectedType.
        if (`this$0`.selectId == 0L) {
            var type = ""
            // For a collectedType other than 1, 2 or 3 the type stays empty and the toast starts
            // with a blank word.
            when (`this$0`.collectedType) {
                1 -> type = "بانک"
                2 -> type = "صندوق"
                3 -> type = "تنخواه گردان"
            }
            MDToast.makeText(
                `this$0`.context,
                "$type را مشخص کنید",
                MDToast.LENGTH_LONG,
                3
            ).show()
        } else {
            val call: Call<ResultTask> = `this$0`.apiService
                .passReceiveCheque(
                    BaseFragment.apiToken, 5, `this$0`.lastTaskId, `this$0`.chequeId,
                    `this$0`.selectId, `this$0`.collectedType, `this$0`.chequeDate, chequeWage
                )
            `this$0`.communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(checked: Boolean, error: String, message: String) {
                    if (checked) {
                        // The pass dialog is closed and data reloaded only on success, so a failed
                        // request keeps the entered values for a retry.
                        `this$0`.dialogPass.dismiss()
                        MDToast.makeText(
                            `this$0`.context,
                            "وصول چک با موفقیت انجام شد",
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
