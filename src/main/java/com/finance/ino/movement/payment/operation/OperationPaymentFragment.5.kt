package com.finance.ino.movement.payment.operation

import android.os.Bundle
import android.view.View
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.PaymentItems
import com.finance.ino.movement.payment.view.PaymentViewFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.body.AddPayment
import com.finance.ino.server.body.EditPayment
import com.finance.ino.server.result.ResultTask
import com.finance.materialdesigntoast.MDToast
import kotlinx.android.synthetic.main.fragment_operation_payment.view.*
import retrofit2.Call
import java.util.ArrayList

class OperationPaymentFragment : BaseFragment() {
    private lateinit var mAdapter: OperationPaymentAdapter
    private val paymentList = ArrayList<PaymentItems>()

    private var editId: Long = 0
    private var invoiceId: Long = 0
    private var contactId: Long = 0
    private var accountId: Long = 0
    private var detailId: Long = 0
    private var detailType = 0
    private var type = 1 // 1=contact 2=expense 3=account
    var datePay: Long = 0

    /**
     * Sums the price of every row in paymentList. An empty list shows a zero total.
     */
    private fun getTotal() {
        var total: Long = 0
        for (itm in paymentList)
            total += itm.price

        requireView().tv_total_price.text = "جمع : ${baseActivity!!.currency!!.getMoneyText(total, true, false, false)}"
    }

    private fun done(openView: Boolean) {
        // Checks run per type (1=contact, 2=expense, 3=account). For types 2 and 3, detail types 2
        // and 8 also need a person selected through detailId. Each failed check shows a toast and
        // stops the submit.
        when (type) {
            1 -> if (contactId == 0L) {
                    MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                }
            2 -> if (accountId == 0L) {
                    MDToast.makeText(context, "هزینه را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                } else if (detailType == 2 || detailType == 8) {
                    if (detailId == 0L) {
                        MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                        return
                    }
                }
            3 -> if (accountId == 0L) {
                    MDToast.makeText(context, "حساب را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                } else if (detailType == 2 || detailType == 8) {
                    if (detailId == 0L) {
                        MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                        return
                    }
                }
        }
        // The date is checked against the fiscal year before the empty-list check, so only one
        // error toast is shown per attempt.
        if (!baseActivity!!.helper!!.hasFiscalYear(datePay)) {
            MDToast.makeText(context, "تاریخ پرداخت نباید خارج از محدوده سال مالی باشد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }
        if (paymentList.size==0) {
            MDToast.makeText(context, "هیچ پرداختی ثبت نشده است", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }
        if (editId > 0) {
            // Edits are keyed by editId, so the submit goes through editPayment; a non-numeric or
            // empty txt_number makes toLong() throw here before any request is sent.
            val payEdit = EditPayment(type, editId, contactId, accountId, detailId, detailType, requireView().txt_number.text.toString().trim().toLong(), datePay, requireView().txt_description.text.toString().trim(), paymentList)
            val call: Call<ResultTask> = apiService.editPayment(apiToken, 5, lastTaskId, payEdit)
            communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        MDToast.makeText(context, "پرداخت با موفقیت ویرایش شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                        requireActivity().finish()
                    }
                }
            })
        } else {
            // New payments carry invoiceId in place of editId. When it is non-zero the server call
            // is tied to that invoice, and success pops this screen instead of resetting it.
            val addPayment = AddPayment(type, invoiceId, contactId, accountId, detailId, detailType, requireView().txt_number.text.toString().trim().toLong(), datePay, requireView().txt_description.text.toString().trim(), paymentList)
            val call: Call<ResultTask> = apiService.addPayment(apiToken, 5, lastTaskId, addPayment)
            communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        if (invoiceId > 0){
                            MDToast.makeText(context, "پرداخت با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                            mFragmentNavigation!!.popFragment()
                        } else {
                            // After a standalone add, the form is reset for the next entry without
                            // leaving the screen, so every field set by the user must be returned
                            // to its starting state here.
                            paymentList.clear()
                            mAdapter.notifyDataSetChanged()
                            // The number field is refilled with getLastPaymentNum so the next
                            // entry starts from a fresh payment number.
                            requireView().txt_number.setText(getLastPaymentNum.toString())
                            requireView().txt_number.clearFocus()
                            datePay = baseActivity!!.time
                            requireView().tv_date.text = baseActivity!!.getSolarDateText(datePay)
                            requireView().txt_description.text?.clear()

                            // The radio button, type and title are reset together; type must match
                            // the checked radio or done() would validate against the wrong branch.
                            requireView().radio_contact.isChecked = true
                            type = 1
                            requireView().tv_account_title.text = "شخص"
                            requireView().tv_account_name.text = getString(R.string.selection)
                            requireView().linear_choose_detail.visibility = View.GONE
                            requireView().view_view1.visibility = View.GONE
                            resetValues()

                            requireView().recycler_view.visibility = View.GONE
                            requireView().empty_view.visibility = View.VISIBLE

                            // Recomputed after clearing, so the total shows zero rather than the
                            // last submitted sum.
                            getTotal()
                            MDToast.makeText(context, "پرداخت با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()

                            if (openView)
                                // The view opens the row with the highest payment_Id, assumed to
                                // be the one just added; the query falls back to 0 when the table
                                // is empty.
                                mFragmentNavigation!!.pushFragment(PaymentViewFragment.newInstance(baseActivity!!.longForQuery("SELECT ifnull(max(`payment_Id`), 0) FROM `tbl_Payments`")))
                        }
                    } else {
                        // The "number" error makes the field take getLastPaymentNum, so the user
                        // can resubmit with a new number. Other errors leave the form untouched.
                        if (error == "number")
                            requireView().txt_number.setText(getLastPaymentNum.toString())
                    }
                }
            })
        }
    }

    companion object {
        fun newInstance(editId: Long, invoiceId: Long): OperationPaymentFragment {
            val bundle = Bundle()
            bundle.putLong("edit_id", editId)
            bundle.putLong("invoice_id", invoiceId)
            // set Fragmentclass Arguments
            val fragment = OperationPaymentFragment()
            fragment.arguments = bundle

            return fragment
        }
    }
}
