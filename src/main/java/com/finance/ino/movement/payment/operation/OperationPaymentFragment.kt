package com.finance.ino.movement.payment.operation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.PaymentItems

class OperationPaymentFragment : BaseFragment() {

    companion object {
        /**
         * Builds the fragment through its arguments Bundle rather than a constructor, so the
         * framework can recreate it with the same "edit_id" and "invoice_id" after a configuration
         * change or process restart.
         */
        fun newInstance(editId: Long, invoiceId: Long): OperationPaymentFragment {
            val arguments = Bundle()
            arguments.putLong("edit_id", editId)
            arguments.putLong("invoice_id", invoiceId)
            val fragment = OperationPaymentFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    private var editId: Long = 0
    private var invoiceId: Long = 0
    private lateinit var mAdapter: OperationPaymentAdapter

    // Items Variables
    private var detailId: Long = 0
    private var detailType: Int = 0
    private var type: Int = 1

    private var contactId: Long = 0

    private var accountId: Long = 0
    private var bankChequeId: Long = 0
    private var sourceType: Int = 0
    private var sourceId: Long = 0

    private var costContactId: Long = 0

    var datePay: Long = 0
    var dateCheque: Long = 0

    private var invoiceTotal: Long = 0
    private var invoiceType: Int = 0
    private var invoiceNum: Long = 0
    private var invoicePaymentReg: Long = 0

    /**
     * -1 means no row is being edited.
     */
    private var editPosition: Int = -1

    // Dialog Variables
    private lateinit var dialogMoney: AlertDialog
    private lateinit var dialogViewMoney: View
    private lateinit var dialogCheque: AlertDialog
    lateinit var dialogViewCheque: View
    private lateinit var dialogContact: AlertDialog
    private lateinit var dialogViewContact: View

    // Request codes
    private val requestContact: Int = 1
    private val requestCash: Int = 2
    private val requestBank: Int = 3
    private val requestChequeBank: Int = 4
    private val requestSpendCheque: Int = 5
    private val requestAccount: Int = 6
    private val requestPriceCheque: Int = 7
    private val requestPrice: Int = 8
    private val requestWagePrice: Int = 9
    private val requestDetail: Int = 10
    private val requestCostContact: Int = 11
    private val requestPriceCostContact: Int = 12

    /**
     * The adapter is handed this same list, so items added to or removed from paymentList show
     * through the adapter.
     */
    private val paymentList: ArrayList<PaymentItems> = ArrayList()

    /**
     * Sets the pay date and builds the money, cheque and contact dialogs and the adapter
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        /* Active Main Menu */
        setHasOptionsMenu(true)

        /* Base Activity */
        val baseActivity = getBaseActivity()!!

        /* Date Pay */
        datePay = baseActivity.getTime()

        /* Money Dialog */
        val builderMoney = AlertDialog.Builder(context, R.style.MyDialogTheme)
        // Inflated with a null parent because the view goes into a dialog, not into this
        // fragment's layout.
        dialogViewMoney = View.inflate(context, R.layout.dialog_add_money, null)
        builderMoney.setView(dialogViewMoney)
        dialogMoney = builderMoney.create()

        /* Cheque Dialog */
        val builderCheque = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewCheque = View.inflate(context, R.layout.dialog_add_pay_cheque, null)
        builderCheque.setView(dialogViewCheque)
        dialogCheque = builderCheque.create()

        /* Contact Dialog */
        val builderContact = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewContact = View.inflate(context, R.layout.dialog_add_contact, null)
        builderContact.setView(dialogViewContact)
        dialogContact = builderContact.create()

        /* Active Adapter */
        this.mAdapter = OperationPaymentAdapter(paymentList, context)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_operation_payment, container, false)
    }

}
