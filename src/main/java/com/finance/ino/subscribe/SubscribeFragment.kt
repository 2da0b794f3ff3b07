/*
 * Shows the user's current plan with the days left on it, and offers four plan buttons.
 * onViewCreated ties each button to its month count. onResume loads the plan data, and onLoadData
 * fills the labels, the progress ring and the button prices from one server response. A button tap
 * sends the chosen month count and the discount text to subscribe; a successful answer reloads the
 * data so the screen shows the new plan.
 */
package com.finance.ino.subscribe

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.ApiClient
import com.finance.ino.server.UserApiService
import com.finance.ino.server.result.ResultSubscribe
import com.finance.ino.server.result.ResultValues
import com.finance.materialdesigntoast.MDToast
import kotlinx.android.synthetic.main.fragment_subscribe.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The user's plan and its remaining days, and the plans to buy; the server decides every purchase.
 */
class SubscribeFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_subscribe, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progress_subscribe.setProgressTextAdapter(PatternProgressTextAdapter())
        // zip pairs each button with its month count by position, so btn_six subscribes for 6
        // months; the two lists must stay in the same order.
        listOf(btn_one, btn_three, btn_six, btn_twelve).zip(listOf(1, 3, 6, 12)).forEach { (button, months) ->
            button.setOnClickListener { subscribe(months) }
        }
    }

    override fun onResume() {
        super.onResume()
        loadData
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        val api = ApiClient.client.create(UserApiService::class.java)
        api.getSubscribeData(apiToken).enqueue(object : Callback<ResultSubscribe?> {
            override fun onResponse(call: Call<ResultSubscribe?>, response: Response<ResultSubscribe?>) {
                val result = response.body()
                // The fields below are reached through the fragment's view, which is gone if the
                // answer arrives after it was destroyed. A missing body or any status other than
                // "success" leaves the previous text in place.
                if (view == null || result == null || result.status != "success") return
                val day = 24 * 60 * 60 * 1000.0
                // Partial days round up and a past end date gives 0; for example, 36 hours between
                // date and endDate leaves 2 days.
                val left = maxOf(0.0, Math.ceil((result.endDate - result.date) / day))
                tv_name.text = result.name
                tv_end_date.text = if (left > 0) "${left.toLong()} روز باقی مانده" else "اشتراک فعال ندارید"
                // The maximum is at least the remaining days and at least 1, so the value never
                // exceeds it. For example, 3 days left of a 30-day subTime gives 3 of 30.
                progress_subscribe.setProgress(left, maxOf(left, result.subTime / day, 1.0))
                btn_one.text = "${result.oneName}: ${baseActivity!!.currency!!.getMoneyText(result.onePrice, true, false, false)}"
                btn_three.text = "${result.threeName}: ${baseActivity!!.currency!!.getMoneyText(result.threePrice, true, false, false)}"
                btn_six.text = "${result.sexName}: ${baseActivity!!.currency!!.getMoneyText(result.sexPrice, true, false, false)}"
                btn_twelve.text = "${result.twelveName}: ${baseActivity!!.currency!!.getMoneyText(result.twelvePrice, true, false, false)}"
            }

            override fun onFailure(call: Call<ResultSubscribe?>, t: Throwable) {
                baseActivity!!.sslCertificate(t)
            }
        })
    }

    private fun subscribe(months: Int) {
        // The dialog is dismissed in both callbacks, whatever the outcome.
        progress.show()
        // The trimmed discount text is sent even when it is empty; the server judges it and the
        // month count.
        ApiClient.client.create(UserApiService::class.java)
            .setUserSubscribe(apiToken, txt_discount.text.toString().trim(), months)
            .enqueue(object : Callback<ResultValues?> {
                override fun onResponse(call: Call<ResultValues?>, response: Response<ResultValues?>) {
                    progress.dismiss()
                    if (response.body()?.status == "success") {
                        MDToast.makeText(context, "اشتراک فعال شد", MDToast.LENGTH_LONG, MDToast.TYPE_SUCCESS).show()
                        // Reloads the plan so the name and days left reflect the purchase.
                        onLoadData(false)
                    } else {
                        MDToast.makeText(context, "پرداخت انجام نشد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    }
                }

                override fun onFailure(call: Call<ResultValues?>, t: Throwable) {
                    progress.dismiss()
                    MDToast.makeText(context, "لطفا اتصال دستگاه به اینترنت را بررسی نمایید و مجددا تلاش کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                }
            })
    }

    companion object {
        fun newInstance(): SubscribeFragment = SubscribeFragment()
    }
}
