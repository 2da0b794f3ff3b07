package com.finance.ino.movement.receive.operation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ReceiveItems

class OperationReceiveFragment : BaseFragment() {

    var type: Int = 1
    private var bankImage = ""
    var dateRec: Long = 0
    var dateCheque: Long = 0
    private var sourceId: Long = 0
    private var sourceType: Int = 0
    private var detailType: Int = 0
    private var detailId: Long = 0
    private var editId: Long = 0
    private var contactId: Long = 0
    private var chequeContactId: Long = 0

    private var incomeContactId: Long = 0
    private var accountId: Long = 0

    private var invoiceTotal: Long = 0
    private var invoiceNum: Long = 0
    private var invoiceReceiveReg: Long = 0
    private var invoiceType: Int = 0
    private var invoiceId: Long = 0

    private lateinit var dialogContact: AlertDialog
    private lateinit var dialogMoney: AlertDialog
    private lateinit var dialogCheque: AlertDialog

    private lateinit var mAdapter: OperationReceiveAdapter
    private val receiveList = ArrayList<ReceiveItems>()
    private var editPosition = -1

    lateinit var dialogViewCheque: View
    private lateinit var dialogViewContact: View
    private lateinit var dialogViewMoney: View

    private val requestContact = 1
    private val requestCash = 2
    private val requestBank = 3
    private val requestAccount = 4
    private val requestBankName = 5
    private val requestPriceCheque = 6
    private val requestPrice = 7
    private val requestWagePrice = 8
    private val requestChequeContact = 9
    private val requestDetail = 10
    private val requestIncomeContact = 11

    private val requestPriceIncomeContact = 12

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
        dateRec = getBaseActivity()!!.getTime()

        var builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewMoney = View.inflate(context, R.layout.dialog_add_money, null)
        builder.setView(dialogViewMoney)
        dialogMoney = builder.create()

        builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewCheque = View.inflate(context, R.layout.dialog_add_rec_cheque, null)
        builder.setView(dialogViewCheque)
        dialogCheque = builder.create()

        builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewContact = View.inflate(context, R.layout.dialog_add_contact, null)
        builder.setView(dialogViewContact)
        dialogContact = builder.create()

        mAdapter = OperationReceiveAdapter(receiveList, context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_operation_receive, container, false)
    }

    companion object {

        fun newInstance(editId: Long, invoice: Long): OperationReceiveFragment {
            val args = Bundle()
            args.putLong("invoice_id", invoice)
            args.putLong("edit_id", editId)
            val fragment = OperationReceiveFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
