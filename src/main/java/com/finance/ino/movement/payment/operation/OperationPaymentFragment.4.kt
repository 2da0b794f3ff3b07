package com.finance.ino.movement.payment.operation

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.PaymentItems
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.ArrayList

class OperationPaymentFragment : BaseFragment() {

    var dateCheque: Long = 0

    private var sourceId: Long = 0
    private var editPosition = -1
    private var sourceType: Int = 0
    private var costContactId: Long = 0
    private var bankChequeId: Long = 0

    lateinit var dialogViewCheque: View
    private lateinit var dialogViewMoney: View
    private lateinit var dialogViewContact: View
    private val paymentList = ArrayList<PaymentItems>()
    private lateinit var dialogMoney: AlertDialog
    private lateinit var dialogCheque: AlertDialog
    private lateinit var dialogContact: AlertDialog

    // Prepares the edit dialog for one payment item, chosen by the item's type
    // (cash, bank, wallet, cheque or contact), fills its fields and shows it.
    private fun showDialogEdit(position: Int) {
        // The index is stored before the lookup, so it changes even when the type matches no
        // branch below; an index outside the list throws IndexOutOfBoundsException.
        editPosition = position
        val items: PaymentItems = paymentList[editPosition]

        // Only types 1, 2, 3, 4 and 6 open a dialog; any other type, 5 included, leaves every
        // dialog hidden.
        when (items.itemType) {
            // Types 1, 2 and 3 share one money dialog, so each branch sets the title, icon and row
            // visibility again rather than relying on what the last use left.
            1 -> {
                // sourceType is set only by the money branches; the cheque and contact branches
                // leave its earlier value in place.
                sourceType = 1
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text = getString(R.string.cash)
                sourceId = items.sourceId
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                    baseActivity!!.helper!!.getSourceName(sourceId)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.price, true, false, false)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.wagePrice, false, false, false)

                // Cash has no receipt or wage fields, so those rows are hidden even though the
                // wage text was filled above.
                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility = View.GONE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility = View.GONE
                dialogViewMoney.findViewById<View>(R.id.view_wage_price).visibility = View.GONE

                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_safe_box_24dp
                    )
                )
                dialogMoney.show()
            }
            2 -> {
                sourceType = 2
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text = getString(R.string.bank)
                sourceId = items.sourceId
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                    baseActivity!!.helper!!.getSourceName(sourceId)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.price, true, false, false)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.wagePrice, false, false, false)

                // The reference is written before the receipt row is shown, so the row never
                // appears with text from another item.
                dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt).setText(items.reference)

                // This branch shows the receipt and wage rows but does not touch view_wage_price,
                // which stays as the last branch set it.
                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility = View.VISIBLE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility = View.VISIBLE

                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_bank_24dp
                    )
                )
                dialogMoney.show()
            }
            3 -> {
                sourceType = 3
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text = getString(R.string.wallet)
                sourceId = items.sourceId
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                    baseActivity!!.helper!!.getSourceName(sourceId)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.price, true, false, false)
                // The wage text is filled here too, although the rows below hide it for a wallet.
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = baseActivity!!.currency!!
                    .getMoneyText(items.wagePrice, false, false, false)

                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility = View.GONE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility = View.GONE
                dialogViewMoney.findViewById<View>(R.id.view_wage_price).visibility = View.GONE
                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type).setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_wallet_24dp
                    )
                )
                dialogMoney.show()
            }
            4 -> {
                // The cheque date and bank are kept in fields, not only in the views, so later
                // steps can read them after the dialog opens.
                dateCheque = items.chequeDate
                bankChequeId = items.chequeBankId

                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_bank).text =
                    baseActivity!!.helper!!.getSourceName(bankChequeId)
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_date).text =
                    baseActivity!!.getSolarDateText(dateCheque)
                // Error states are switched off so messages from an earlier check on this shared
                // dialog do not show on a new item.
                dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled = false
                dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_pay_to).isErrorEnabled = false
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.price, true, false, false)

                // chequeNo is turned into text with toString(), so a zero shows as "0" rather than
                // an empty field.
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).setText(items.chequeNo.toString())
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to).setText(items.chequePayTo)

                dialogCheque.show()
            }
            6 -> {
                // For a contact item, sourceId holds the contact id and is looked up with
                // getContactName, not getSourceName.
                costContactId = items.sourceId
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_name).text =
                    baseActivity!!.helper!!.getContactName(costContactId)
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text =
                    baseActivity!!.currency!!.getMoneyText(items.price, true, false, false)
                dialogViewContact.findViewById<TextInputEditText>(R.id.txt_contact_receipt).setText(items.reference)

                dialogContact.show()
            }
        }

    }

}
