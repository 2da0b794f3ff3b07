/*
 * Submits the pass action from the pass dialog. It reads the wage from the dialog's label and
 * checks that a target was picked, then sends passReceiveCheque. On success it closes the dialog,
 * shows a toast and reloads the fragment's data.
 */
package com.finance.ino.cheque.fragment

import android.view.View
import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import com.finance.materialdesigntoast.MDToast
import retrofit2.Call

internal class PassDoneClickListener internal constructor(
    private val fragment: RecChequeViewFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // While the wage label still shows the set placeholder string, the wage is 0. Otherwise
        // every non-digit is stripped, so a label of 12,500 becomes 12500.
        val wage = if (fragment.dialogViewPass
                .findViewById<TextView>(R.id.tv_cheque_wage_price).text.toString().trim()
            == fragment.getString(R.string.set)
        ) {
            "0"
        } else {
            fragment.dialogViewPass
                .findViewById<TextView>(R.id.tv_cheque_wage_price).text.toString()
                .replace("\\D+".toRegex(), "").trim()
        }
        // The wage is parsed before the selection check, so it is computed even when no request is
        // sent.
        val chequeWage = wage.toLong()
        if (fragment.selectId == 0L) {
            var type = ""
            // collectedType 1, 2 or 3 chooses the word placed before the error text; any other
            // value leaves that word empty.
            when (fragment.collectedType) {
                1 -> type = "بانک"
                2 -> type = "صندوق"
                3 -> type = "تنخواه گردان"
            }
            MDToast.makeText(
                fragment.context,
                "$type را مشخص کنید",
                MDToast.LENGTH_LONG,
                MDToast.TYPE_ERROR
            ).show()
        } else {
            // The request sends the picked target, its collectedType, the chequeDate from the pass
            // date picker and the parsed wage.
            val call: Call<ResultTask> = fragment.apiService
                .passReceiveCheque(
                    BaseFragment.apiToken, 5, fragment.lastTaskId, fragment.chequeId,
                    fragment.selectId, fragment.collectedType, fragment.chequeDate, chequeWage
                )
            fragment.communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(checked: Boolean, error: String, message: String) {
                    // When checked is false nothing happens here and the dialog stays open.
                    if (checked) {
                        fragment.dialogPass.dismiss()
                        MDToast.makeText(
                            fragment.context,
                            "وصول چک با موفقیت انجام شد",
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
