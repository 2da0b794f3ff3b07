package com.finance.ino.movement.receive.operation

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ReceiveItems
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Each money, cheque and contact dialog and its view is built once and reused for every edit. So
 * every branch below must reset every field and visibility it depends on, or values from the
 * previously shown item remain.
 */
class OperationReceiveFragment : BaseFragment() {
    private val receiveList: ArrayList<ReceiveItems> = ArrayList<ReceiveItems>()
    /**
     * Starts at -1, before any item is chosen. It is set before the dialog opens so the dialog's
     * later action can find the entry it was opened for.
     */
    private var editPosition: Int = -1

    /**
     * Holds the cheque's contact and date while the cheque dialog is open. They are copied from
     * the item when editing starts.
     */
    private var chequeContactId: Long = 0
    internal var dateCheque: Long = 0
    private var incomeContactId: Long = 0
    private var sourceId: Long = 0
    /**
     * Matches itemType 1, 2 or 3 while the money dialog is open. The cheque and contact branches
     * leave it unchanged.
     */
    private var sourceType: Int = 0

    /**
     * lateinit: these must be assigned before showDialogEdit runs. Otherwise the first access
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var dialogMoney: AlertDialog
    private lateinit var dialogViewMoney: View

    private lateinit var dialogCheque: AlertDialog
    internal lateinit var dialogViewCheque: View
    private lateinit var dialogContact: AlertDialog
    private lateinit var dialogViewContact: View


    /**
     * Fills the dialog that matches the type of the selected item with its values and shows it.
     */
    private fun showDialogEdit(position: Int) {

        // This is stored even when itemType matches no branch. In that case no dialog is shown,
        // but editPosition still points at this entry.
        editPosition = position
        // Throws IndexOutOfBoundsException if position is outside receiveList. The caller must
        // pass a current index.
        val item = receiveList[editPosition]
        // There is no else branch, so an itemType other than 1 to 5 silently shows nothing.
        when (item.itemType) {

            1 // cash
            -> {
                // Cash, bank and wallet share dialogMoney. sourceType is what tells them apart
                // after the dialog is shown.
                sourceType = 1
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text =
                    this.getString(R.string.cash)
                sourceId = item.sourceId
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                    baseActivity!!.helper!!.getSourceName(sourceId)

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.price,
                        true,
                        false,
                        false
                    )

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.wagePrice,
                        false,
                        false,
                        false
                    )
                // Bank makes these rows visible on the shared view, so cash has to hide them again
                // each time. Its receipt text is not refilled because the row is hidden.
                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility =
                    View.GONE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility =
                    View.GONE
                dialogViewMoney.findViewById<View>(R.id.view_wage_price).visibility = View.GONE
                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type)
                    .setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_safe_box_24dp
                        )
                    )
                dialogMoney.show()

            }


            2 // bank
            -> {

                sourceType = 2
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text =
                    this.getString(R.string.bank)
                sourceId = item.sourceId
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                    baseActivity!!.helper!!.getSourceName(sourceId)

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.price,
                        true,
                        false,
                        false
                    )

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.wagePrice,
                        false,
                        false,
                        false
                    )

                dialogViewMoney.findViewById<TextInputEditText>(R.id.txt_money_receipt)
                    .setText(item.reference)
                // Bank is the only money type that shows the receipt and wage rows. It fills the
                // receipt from item.reference before making the row visible.
                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility =
                    View.VISIBLE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility =
                    View.VISIBLE
                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type)
                    .setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_bank_24dp
                        )
                    )
                dialogMoney.show()


            }


            3 // wallet
            -> {

                sourceType = 3
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_title).text =
                    this.getString(R.string.wallet)
                sourceId = item.sourceId
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                    baseActivity!!.helper!!.getSourceName(sourceId)

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.price,
                        true,
                        false,
                        false
                    )

                dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.wagePrice,
                        false,
                        false,
                        false
                    )

                // Wallet hides the same rows as cash, for the same reason: a previous bank edit
                // may have left them visible.
                dialogViewMoney.findViewById<RelativeLayout>(R.id.linear_money_receipt).visibility =
                    View.GONE
                dialogViewMoney.findViewById<LinearLayout>(R.id.linear_money_wage_price).visibility =
                    View.GONE
                dialogViewMoney.findViewById<View>(R.id.view_wage_price).visibility = View.GONE
                dialogViewMoney.findViewById<ImageView>(R.id.img_money_type)
                    .setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_wallet_24dp
                        )
                    )
                dialogMoney.show()


            }


            4 // cheque
            -> {
                dateCheque = item.chequeDate
                chequeContactId = item.chequeContactId
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_date).text =
                    baseActivity!!.getSolarDateText(dateCheque)
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_contact).text =
                    baseActivity!!.helper!!.getContactName(chequeContactId)
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.price,
                        true,
                        false,
                        false
                    )
                // This clears error states left on the reused cheque view by an earlier
                // validation, so a fresh edit does not open already marked as invalid.
                dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_bank).isErrorEnabled =
                    false
                dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled =
                    false
                // chequeNo is stored as a number, so it is converted to text for the field.
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no)
                    .setText(item.chequeNo.toString())

                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank)
                    .setText(item.chequeBank)
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_branch)
                    .setText(item.chequeBranch)

                // A blank chequeBankImg means no bank was chosen, so the "not selected"
                // placeholder is shown instead of looking up a resource.
                if (item.chequeBankImg.isBlank()) {
                    dialogViewCheque.findViewById<ImageView>(R.id.img_bank).setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_sign_bank_not_selected
                        )
                    )
                } else {
                    // The drawable is looked up by name at runtime. If no drawable has that name,
                    // getIdentifier returns 0 and the image is cleared rather than an error being
                    // thrown.
                    dialogViewCheque.findViewById<ImageView>(R.id.img_bank).setImageResource(
                        resources.getIdentifier(
                            item.chequeBankImg,
                            "drawable",
                            requireContext().packageName
                        )
                    )
                }



                dialogCheque.show()

            }


            5 // contact income
            -> {
                // For a contact income, item.sourceId holds a contact id, not a money-source id.
                // That is why it is read into incomeContactId and resolved with getContactName.
                incomeContactId = item.sourceId
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_name).text =
                    baseActivity!!.helper!!.getContactName(incomeContactId)
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text =
                    baseActivity!!.currency!!.getMoneyText(
                        item.price,
                        true,
                        false,
                        false
                    )
                dialogViewContact.findViewById<TextInputEditText>(R.id.txt_contact_receipt)
                    .setText(item.reference)
                dialogContact.show()
            }
        }
    }

}
