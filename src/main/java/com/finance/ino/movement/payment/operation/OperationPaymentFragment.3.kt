package com.finance.ino.movement.payment.operation

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class OperationPaymentFragment : BaseFragment() {

    private lateinit var mAdapter: OperationPaymentAdapter
    private var contactId: Long = 0L
    private var accountId: Long = 0L
    private var detailId: Long = 0L
    private var detailType: Int = 0
    /**
     * Must be assigned the cheque dialog's view before either cheque validator runs, otherwise the
     * lateinit access throws.
     */
    lateinit var dialogViewCheque: View

    // Shows the empty view instead of the list while the adapter has no items
    private fun emptyManager() {
        if (mAdapter.itemCount == 0) {
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }

    private fun validateChequeNo(): Boolean {
        // Trimmed first, so a cheque number of only spaces counts as empty and fails validation.
        if (dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).text.toString()
                .trim()
                .isNotEmpty()
        ) {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled =
                false
            return true
        } else {
            // Setting an error text turns the layout's error state on; the success branch turns it
            // off again, so a stale message clears once the field is filled.
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).error =
                getBaseActivity()!!.errorSpan("شماره چک را وارد کنید")
            // Focus moves to the empty field so the user lands where input is missing; the false
            // result tells the caller to stop.
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).requestFocus()
            return false
        }
    }

    private fun validateChequePayTo(): Boolean {
        if (dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to).text.toString()
                .trim()
                .isNotEmpty()
        ) {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_pay_to).isErrorEnabled =
                false
            return true
        } else {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_pay_to).error =
                getBaseActivity()!!.errorSpan("در وجه را وارد کنید")
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to).requestFocus()
            return false
        }
    }

    /**
     * Zero stands for "nothing selected" in every id and the detail type.
     */
    private fun resetValues() {
        contactId = 0L
        accountId = 0L
        detailId = 0L
        detailType = 0

    }

}
