/*
 * Checks the cheque form in the fragment's dialogViewReceive, then registers the cheque with the
 * server either as received or as under collection. The click reads the price label, the text
 * fields and the fragment's contact, dates, bank and bankImage, and it stops at the first check
 * that fails. The receive and collect flags choose between setFirstRecCheque and
 * setFirstCollectCheque. The request goes through communicateServer.sendData, and only a
 * successful result that arrives while the fragment still has a view refreshes the data and closes
 * the dialog.
 */
package com.finance.ino.balance.fragment

import android.view.View
import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.textfield.TextInputEditText

internal class ChequeSubmitClickListener(private val fragment: ReceiveChequeBalanceFragment) :
    View.OnClickListener {
    override fun onClick(v: View) {
        var chequePrice = fragment.dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_price).text.toString()
        // The price field still shows the "set" placeholder when no amount was entered
        if (chequePrice.trim() == fragment.getString(R.string.set)) {
            chequePrice = "0"
        } else {
            chequePrice = fragment.dialogViewReceive.findViewById<TextView>(R.id.tv_cheque_price).text.toString()
            // Every non-digit is removed, so a label showing "12,500" becomes "12500" and then
            // 12500L.
            chequePrice = chequePrice.replace("\\D+".toRegex(), "")
            chequePrice = chequePrice.trim()
        }
        // The placeholder case maps to 0, which the price check below rejects, so a missing amount
        // is reported instead of being sent.
        val chequePriceFinal = chequePrice.toLong()

        // A contact of 0L counts as not chosen, and this check runs before all others.
        if (fragment.contact == 0L) {
            MDToast.makeText(
                fragment.context,
                "\u067e\u0631\u062f\u0627\u062e\u062a \u06a9\u0646\u0646\u062f\u0647 \u0686\u06a9 \u0631\u0627 \u0645\u0634\u062e\u0635 \u06a9\u0646\u06cc\u062f",
                MDToast.LENGTH_LONG,
                MDToast.TYPE_ERROR
            ).show()
            return
        }

        // The date listeners write dateChequeReceive, so it is still 0L here if no date was ever
        // picked.
        if (fragment.dateChequeReceive == 0L) {
            MDToast.makeText(
                fragment.context,
                "\u062a\u0627\u0631\u06cc\u062e \u0633\u0631\u0631\u0633\u06cc\u062f \u0686\u06a9 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f",
                MDToast.LENGTH_LONG,
                MDToast.TYPE_ERROR
            ).show()
            return
        }

        if (chequePriceFinal == 0L) {
            MDToast.makeText(
                fragment.context,
                "\u0645\u0628\u0644\u063a \u0686\u06a9 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f",
                MDToast.LENGTH_LONG,
                MDToast.TYPE_ERROR
            ).show()
            return
        }

        // Each of validateChequeNo and validateChequeBank ends the click when it returns false.
        if (!fragment.validateChequeNo())
            return

        if (!fragment.validateChequeBank())
            return


        // receive is tested first, so if both flags are true the cheque is sent as received; if
        // neither flag is true, nothing is sent.
        if (fragment.receive) {
            // The second argument is 5 in both requests, and the number, bank and branch fields
            // are trimmed before sending.
            val response = fragment.apiService.setFirstRecCheque(
                BaseFragment.apiToken,
                5,
                fragment.lastTaskId,
                fragment.contact,
                fragment.dateChequeReceive,
                chequePriceFinal,
                fragment.dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_no).text.toString().trim(),
                fragment.dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_bank).text.toString().trim(),
                fragment.bankImage,
                fragment.dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_branch).text.toString().trim()
            )
            fragment.communicateServer!!.sendData(response,
                object : CustomCallListener {
                    override fun onResult(
                        success: Boolean,
                        error: String,
                        message: String
                    ) {
                        // If the fragment's view is gone by the time the result arrives, the
                        // refresh and the dismissal are skipped; on failure this callback does
                        // nothing.
                        if (success && fragment.view != null) {

                            // The list is reloaded before the dialog is dismissed and the success
                            // toast is shown.
                            fragment.getData(true)
                            fragment.dialogChequeReceive.dismiss()

                            MDToast.makeText(
                                fragment.context,
                                "\u0686\u06a9 \u062f\u0631\u06cc\u0627\u0641\u062a\u06cc \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062b\u0628\u062a \u0634\u062f",
                                MDToast.LENGTH_SHORT,
                                MDToast.TYPE_SUCCESS
                            ).show()
                        }
                    }
                })

        } else if (fragment.collect) {
            // Collection needs two more checks after the shared ones: a bank other than 0L, and a
            // receipt date set through ChequeReceiptDateClickListener.
            if (fragment.bank == 0L) {
                MDToast.makeText(
                    fragment.context,
                    "\u0628\u0627\u0646\u06a9 \u062f\u0631 \u062c\u0631\u06cc\u0627\u0646 \u0648\u0635\u0648\u0644 \u0631\u0627 \u0645\u0634\u062e\u0635 \u06a9\u0646\u06cc\u062f",
                    MDToast.LENGTH_LONG,
                    MDToast.TYPE_ERROR
                ).show()
                return
            }
            if (fragment.dateChequeReceipt == 0L) {
                MDToast.makeText(
                    fragment.context,
                    "\u062a\u0627\u0631\u06cc\u062e \u0648\u0627\u06af\u0630\u0627\u0631\u06cc \u0686\u06a9 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f",
                    MDToast.LENGTH_LONG,
                    MDToast.TYPE_ERROR
                ).show()
                return
            }


            // Takes the same arguments as the receive request, with bank and dateChequeReceipt
            // added at the end.
            val response = fragment.apiService.setFirstCollectCheque(
                BaseFragment.apiToken,
                5,
                fragment.lastTaskId,
                fragment.contact,
                fragment.dateChequeReceive,
                chequePriceFinal,
                fragment.dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_no).text.toString().trim(),
                fragment.dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_bank).text.toString().trim(),
                fragment.bankImage,
                fragment.dialogViewReceive.findViewById<TextInputEditText>(R.id.txt_cheque_branch).text.toString().trim(),
                fragment.bank,
                fragment.dateChequeReceipt
            )
            fragment.communicateServer!!.sendData(response,
                object : CustomCallListener {
                    override fun onResult(
                        success: Boolean,
                        error: String,
                        message: String
                    ) {
                        // The result is handled the same way as in the receive branch, with its
                        // own success message.
                        if (success && fragment.view != null) {

                            fragment.getData(true)
                            fragment.dialogChequeReceive.dismiss()

                            MDToast.makeText(
                                fragment.context,
                                "\u0686\u06a9 \u062f\u0631 \u062c\u0631\u06cc\u0627\u0646 \u0648\u0635\u0648\u0644 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062b\u0628\u062a \u0634\u062f",
                                MDToast.LENGTH_SHORT,
                                MDToast.TYPE_SUCCESS
                            ).show()
                        }
                    }
                })

        }


    }
}
