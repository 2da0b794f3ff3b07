package com.finance.ino.movement.receive.operation

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * baseActivity is force-unwrapped in the validators, so they must only run while the fragment is
 * attached.
 */
class OperationReceiveFragment : BaseFragment() {

    private lateinit var dialogViewCheque: View
    private var contactId: Long = 0
    private var accountId: Long = 0
    private var detailId: Long = 0
    private var detailType: Int = 0
    private lateinit var mAdapter: OperationReceiveAdapter
    private var bankImage: String = ""

    /**
     * Shows the empty view when the adapter has no items, otherwise shows the list.
     */
    private fun emptyManager() {
        // Call this after every adapter change, or the empty view and the list can get out of step
        // with the data.
        if (mAdapter.getItemCount() == 0) {
            // Empty View
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE

        } else {
            // Recycler View
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }

    }

    private fun validateChequeNo(): Boolean {

        val s = dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).getText().toString()
        // A blank or whitespace-only cheque number fails, so the error is shown and focus moves to
        // the field.
        if (s.isBlank()) {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).setError(baseActivity!!.errorSpan("\u0634\u0645\u0627\u0631\u0647 \u0686\u06a9 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f"))
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).requestFocus()
            return false
        } else {
            // Turning the error off also hides any message left from an earlier failed check.
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).setErrorEnabled(false)
        }

        return true
    }

    /**
     * Stops at the first failing check, so at most one error shows and focus goes to the bank name
     * field.
     */
    private fun validateChequeBank(): Boolean {
        if (dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).getText().toString().isBlank()) {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_bank).setError(baseActivity!!.errorSpan("\u0646\u0627\u0645 \u0628\u0627\u0646\u06a9 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f"))
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).requestFocus()
            return false
        } else {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_bank).setErrorEnabled(false)
        }

        // A bank image must be chosen as well
        if (bankImage.isBlank()) {
            // The bank field can hold text and still fail here, because a bank image must also be
            // chosen. The error goes on the bank name layout and the icon turns to its red
            // variant.
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_bank).setError(baseActivity!!.errorSpan("\u0628\u0631\u0627\u06cc \u0628\u0627\u0646\u06a9 \u06cc\u06a9 \u062a\u0635\u0648\u06cc\u0631 \u0645\u0634\u062e\u0635 \u06a9\u0646\u06cc\u062f"))
            dialogViewCheque.findViewById<ImageView>(R.id.img_bank).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R
                    .drawable.ic_sign_bank_not_selected_red))
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).requestFocus()
            return false
        } else {
            // Puts the icon back to its normal unselected drawable, so a red marker from an
            // earlier failed check does not stay after a bank image is chosen.
            dialogViewCheque.findViewById<ImageView>(R.id.img_bank).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R
                    .drawable.ic_sign_bank_not_selected))
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_bank).setErrorEnabled(false)
        }

        return true
    }

    /**
     * Change selected values to default
     */
    private fun resetValues() {
        // Zero stands for nothing selected; bankImage is not cleared here.
        contactId = 0
        accountId = 0
        detailId = 0
        detailType = 0
    }

}
