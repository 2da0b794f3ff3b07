package com.finance.ino.movement.payment.operation

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.PaymentItems
import com.finance.materialdesigntoast.MDToast
import java.util.ArrayList

class OperationPaymentFragment : BaseFragment() {
    private var detailType: Int = 0
    private  var detailId: Long = 0
    private var accountId: Long = 0
    private var invoiceType: Int = 0
    private var invoiceId: Long = 0
    private var contactId: Long = 0
    private var invoicePaymentReg: Long = 0
    private var invoiceTotal: Long = 0
    private var invoiceNum: Long = 0
    private var costContactId: Long = 0
    private var bankChequeId: Long = 0
    private var sourceId: Long = 0
    private lateinit var mAdapter: OperationPaymentAdapter
    private val requestContact = 1
    private val requestCash =2
    private val requestBank =3
    private val requestChequeBank =4
    private val requestSpendCheque =5
    private val requestAccount =6
    private val requestPriceCheque = 7
    private val requestPrice = 8
    private val requestWagePrice = 9
    private val requestDetail = 10
    private val requestCostContact = 11
    private val requestPriceCostContact = 12
    private val paymentList = ArrayList<PaymentItems>()
    lateinit var dialogViewCheque : View
    private lateinit var dialogViewContact : View
    private lateinit var dialogViewMoney : View

    private fun getChequePrice(id: Long): Long {
        var price: Long = 0
        val query = "SELECT `sub_Price` FROM `tbl_SubReceives` WHERE `sub_Id` = $id"
        val cursor: Cursor? = BaseActivity.db?.rawQuery(query, null)
        // Returns 0 when the cheque row is missing or the database is unavailable; if several rows
        // matched, the last one would win.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    price = cursor.getLong(0)
                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()
        return price
    }

    private fun hasSpendCheque(id: Long): Boolean {
        var result = false
        // Matches on spendChequeId alone; rows that are not spent cheques carry 0 there, so an id
        // of 0 would match them.
        for (i in 0 until paymentList.size) {
            val pay = paymentList[i]
            if (id == pay.spendChequeId) {
                result = true
            }
        }
        return result
    }

    /**
     * Plain sum of every row's price, including spent-cheque rows, with no overflow check on Long.
     */
    private fun getGetSumTotal(): Long {
        var sumTotal: Long = 0
        for (i in 0 until paymentList.size) {
            val pay = paymentList[i]
            sumTotal += pay.price
        }
        return sumTotal
    }

    private fun getInvoiceData() {
        // Transport price is added to the summed cart lines for the invoice total. With no cart
        // rows the LEFT JOIN yields NULL and the sum is NULL, which the cursor reads as 0; the
        // same applies to total_reg when nothing is paid yet.
        val query = "SELECT `invoice`.`invoice_Id`, `invoice`.`invoice_ContactId`, `invoice`.`invoice_Number`, `invoice`.`invoice_Type`, `cart`.`total` + `invoice`.`invoice_TransportationPrice`, `sub_payment`.`total_reg` FROM `tbl_Invoices` `invoice` LEFT JOIN (SELECT `cart_InvoiceId`, ifnull(sum(`cart_TotalPrice`), 0) AS `total` FROM `tbl_Cart` GROUP BY `cart_InvoiceId`) `cart` ON `cart`.`cart_InvoiceId` = `invoice`.`invoice_Id` LEFT JOIN (SELECT `sub_InvoiceId`, ifnull(sum(`sub_Price`), 0) AS `total_reg` FROM `tbl_SubPayments` GROUP BY `sub_InvoiceId`) `sub_payment` ON `sub_payment`.`sub_InvoiceId` = `invoice`.`invoice_Id` WHERE `invoice`.`invoice_Id` = $invoiceId;"
        val cursor: Cursor? = BaseActivity.db?.rawQuery(query, null)
        // The query matches one invoice id, so at most one row is read; with no row the previous
        // field values are kept.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    contactId = cursor.getLong(1)
                    invoiceNum = cursor.getLong(2)
                    invoiceType = cursor.getInt(3)
                    invoiceTotal = cursor.getLong(4)
                    invoicePaymentReg = cursor.getLong(5)
                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()
    }

    // Next payment number; when no payment exists yet the numbering starts at 1001
    fun getGetLastPaymentNum(): Long {
        // Starting from 1000 and incrementing gives 1001 for an empty table; with a maximum of
        // 1057 the next number is 1058. A maximum of zero or less, or SQL NULL read as 0, keeps
        // the 1000 base.
        var sumTotal: Long = 1000
        val cursor: Cursor? = BaseActivity.db?.rawQuery("SELECT max(`payment_Number`) FROM `tbl_Payments`;", null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    if (cursor.getLong(0)>0) {
                        sumTotal = cursor.getLong(0)
                    }
                    cursor.moveToNext()
                }
            }
        }

        cursor?.close()

        return ++sumTotal
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == requestPriceCheque) {
                // A zero result is treated as not set and shows the placeholder text instead of a
                // formatted zero amount; the same rule holds for the other price results below.
                val price = data.getLongExtra("result", 0)
                if (price == 0.toLong()) {
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text = getString(R.string.set)
                } else {
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                }
            } else if (requestCode == requestPrice) {
                val price = data.getLongExtra("result", 0)
                if (price == 0.toLong()) {
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text = getString(R.string.set)
                } else {
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                }
            } else if (requestCode == requestWagePrice) {
                val price = data.getLongExtra("result", 0)
                if (price == 0.toLong()) {
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)
                } else {
                    dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                }

            } else if (requestCode == requestPriceCostContact) {
                val price = data.getLongExtra("result", 0)
                if (price == 0.toLong()) {
                    dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text = getString(R.string.set)
                } else {
                    dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                }
            } else if (requestCode == requestContact) {
                contactId = data.getLongExtra("contact_id", 0)
                requireView().findViewById<TextView>(R.id.tv_account_name).text = baseActivity!!.helper!!.getContactName(contactId)
            } else if (requestCode == requestCash) {
                // Cash and bank picks share sourceId, so whichever was chosen last is the money
                // source.
                sourceId = data.getLongExtra("source_id", 0)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text = baseActivity!!.helper!!.getSourceName(sourceId)

            } else if (requestCode == requestBank) {
                sourceId = data.getLongExtra("source_id", 0)
                dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text = baseActivity!!.helper!!.getSourceName(sourceId)
            } else if (requestCode == requestCostContact) {
                costContactId = data.getLongExtra("contact_id", 0)
                dialogViewContact.findViewById<TextView>(R.id.tv_contact_name).text = baseActivity!!.helper!!.getContactName(costContactId)
            } else if (requestCode == requestChequeBank) {
                bankChequeId = data.getLongExtra("source_id", 0)
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_bank).text = baseActivity!!.helper!!.getSourceName(bankChequeId)
            } else if (requestCode == requestSpendCheque) {
                val spendChequeId = data.getLongExtra("cheque_id", 0)

                // A cheque can be spent only once per payment; a second pick is rejected with a
                // toast and the list, totals and views stay unchanged.
                if (hasSpendCheque(spendChequeId)) {
                    MDToast.makeText(context, "این چک قبلا به لیست پرداخت اضافه شده است", MDToast.LENGTH_LONG, 3).show()
                    return
                }
                // The list and empty view swap only on the first add, so the check must run before
                // the insert while the size is still zero.
                if (paymentList.size == 0) {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                }
                // Type 5 marks a spent-cheque row; the new row goes at index 0 so the latest
                // cheque shows first, and its price comes from the cheque's own receive record,
                // not from user input.
                paymentList.add(0, PaymentItems(5, 0, 0, getChequePrice(spendChequeId), "", 0, 0, "", 0, 0, spendChequeId, false))
                mAdapter.notifyItemChanged(0)
                // The full refresh follows the single-item notice because an insert at index 0
                // shifts every existing row.
                mAdapter.notifyDataSetChanged()
                getTotal()
            } else if (requestCode == requestAccount) {
                accountId = data.getLongExtra("account_id", 0)
                requireView().findViewById<TextView>(R.id.tv_account_name).text = baseActivity!!.helper!!.getAccountName(accountId)
                // Changing the account clears any earlier detail choice, since that detail
                // belonged to the previous account's detail type.
                detailId = 0
                val bundle = data.extras
                // This throws when the result intent carries no extras, so the account picker must
                // always send "detail_type" along with "account_id".
                detailType = bundle!!.getInt("detail_type", 0)
                // Detail types 0 and 1 need no detail selection, so its row and divider are
                // hidden; any other type shows them and resets the label to the selection prompt.
                if (detailType == 0 || detailType == 1) {
                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                    requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                }
            } else if (requestCode == requestDetail) {
                // The detail picker returns its id under "contact_id", and the name lookup needs
                // the detail type stored by the account result.
                detailId = data.getLongExtra("contact_id", 0)
                requireView().findViewById<TextView>(R.id.tv_detail_name).text = baseActivity!!.helper!!.getDetailName(detailId, detailType)
            }
        }
    }
}
