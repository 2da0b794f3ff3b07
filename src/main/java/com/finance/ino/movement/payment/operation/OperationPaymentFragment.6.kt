package com.finance.ino.movement.payment.operation

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.PaymentItems
import com.google.android.material.textfield.TextInputEditText
import java.util.ArrayList

class OperationPaymentFragment : BaseFragment() {

    private var contactId: Long = 0
    private var accountId: Long = 0
    private var detailId: Long = 0
    private var detailType: Int = 0
    private var invoiceId: Long = 0
    private var type = 1
    private var editId: Long = 0 // در هنگام ویرایش شامل شماره دریافت می شود

    private var datePay: Long = 0 // در هنگام ثبت دریافت

    private val paymentList = ArrayList<PaymentItems>()
    private lateinit var mAdapter: OperationPaymentAdapter


    private fun getDataForm() {
        // Column order matters: the reads below use indices 0 number, 1 invoice, 2 account, 3
        // detail, 4 type, 5 description, 6 time, 7 contact alias, 8 account name, 9 detail type,
        // 10 detail name, 11 sub-payment sum. The CASE chooses which joined table names the detail
        // by account detail type: 2 and 8 contacts, 3 to 5 sources, 6 and 7 products, and an empty
        // string otherwise.
        val sql = "SELECT `payment`.`payment_Number`, `payment`.`payment_InvoiceId`, `payment`.`payment_AccountId`, `payment`.`payment_DetailId`, `payment`.`payment_Type`, `payment`.`payment_Description`, `payment`.`payment_Time`, `contact`.`contact_Alias`, ifnull(`account`.`account_Name`, ''), `account`.`account_DetailType`, ifnull(CASE WHEN `account`.`account_DetailType` IN (2, 8) THEN `contact`.`contact_Alias` WHEN `account`.`account_DetailType` IN (3, 4, 5) THEN `source`.`source_Name` WHEN `account`.`account_DetailType` IN (6, 7) THEN `product`.`product_Name` END, ''), `sub_payment`.`sum` FROM `tbl_Payments` `payment` LEFT JOIN (SELECT `account_Id`, `account_DetailType`, `account_Name` FROM `tbl_Accounts`) `account` ON `account`.`account_Id` = `payment`.`payment_AccountId` LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `payment`.`payment_DetailId` LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` ON `contact`.`contact_Id` = `payment`.`payment_DetailId` LEFT JOIN (SELECT `product_Id`, `product_Name` FROM `tbl_Products`) `product` ON `product`.`product_Id` = `payment`.`payment_DetailId` LEFT JOIN (SELECT `sub_PaymentId`, ifnull(sum(`sub_Price`), 0) AS `sum` FROM `tbl_SubPayments` GROUP BY `sub_PaymentId`) `sub_payment` ON `sub_payment`.`sub_PaymentId` = `payment`.`payment_Id` WHERE `payment`.`payment_Id` = $editId"
        // If the database is null, no fields are filled, but getSubDate still runs below.
        val cur = BaseActivity.db?.rawQuery(sql, null)
        if (cur != null) {
            if (cur.count > 0) {
                if (cur.moveToFirst()) {
                    // The filter is on payment_Id, so this loop is expected to run once. Each pass
                    // overwrites the same fields and views.
                    while (!cur.isAfterLast) {
                        invoiceId = cur.getLong(1)
                        requireView().findViewById<TextInputEditText>(R.id.txt_number).setText(cur.getLong(0).toString())
                        // The raw time is kept in datePay so that saving reuses it instead of
                        // parsing the displayed solar date text.
                        datePay = cur.getLong(6)
                        requireView().findViewById<TextView>(R.id.tv_date).text = baseActivity!!.getSolarDateText(cur.getLong(6))
                        requireView().findViewById<TextInputEditText>(R.id.txt_description).setText(cur.getString(5))

                        requireView().findViewById<DrawMeTextView>(R.id.tv_total_price).text = "جمع : ${baseActivity!!.getCurrency()!!.getMoneyText(cur.getLong(11), true, false, false)}"

                        // The payment type decides which ids are kept. Type 1 stores the detail
                        // column as contactId, while types 2 and 3 store it as detailId with
                        // accountId. Any other value leaves type and the radio buttons unchanged.
                        when (cur.getInt(4)) {
                            1 -> { // دریافت از شخص
                                type = 1
                                contactId = cur.getLong(3)
                                requireView().findViewById<RadioButton>(R.id.radio_contact).isChecked = true
                                requireView().findViewById<TextView>(R.id.tv_account_title).text = "شخص"
                                requireView().findViewById<TextView>(R.id.tv_account_name).text = cur.getString(7)
                                requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                                requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                                requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_contact_24dp))
                            }
                            2 -> { // دریافت برای هزینه
                                type = 2
                                accountId = cur.getLong(2)
                                detailId = cur.getLong(3)
                                detailType = cur.getInt(9)
                                requireView().findViewById<RadioButton>(R.id.radio_cost).isChecked = true
                                requireView().findViewById<TextView>(R.id.tv_account_title).text = "هزینه"
                                requireView().findViewById<TextView>(R.id.tv_account_name).text = cur.getString(8)
                                // A detail type of 1 or less means the account has no detail. The
                                // chooser is hidden and its label is reset so that a name from
                                // earlier is not shown.
                                if (cur.getInt(9) <= 1) {
                                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                                    requireView().findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                                    requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                                } else {
                                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
                                    requireView().findViewById<TextView>(R.id.tv_detail_name).text = cur.getString(10)
                                    requireView().findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                                }
                                requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_chart_down_24dp))
                            }
                            3 -> { // دریافت برای حساب
                                type = 3
                                accountId = cur.getLong(2)
                                detailId = cur.getLong(3)
                                detailType = cur.getInt(9)
                                requireView().findViewById<RadioButton>(R.id.radio_account).isChecked = true
                                requireView().findViewById<TextView>(R.id.tv_account_title).text = "حساب"
                                requireView().findViewById<TextView>(R.id.tv_account_name).text = cur.getString(8)
                                if (cur.getInt(9) <= 1) {
                                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                                    requireView().findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                                    requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                                } else {
                                    requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
                                    requireView().findViewById<TextView>(R.id.tv_detail_name).text = cur.getString(10)
                                    requireView().findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                                }
                                requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_account_24dp))
                            }
                        }
                        cur.moveToNext()
                    }
                }
            }
        }
        cur?.close()

        // Runs after the header cursor is closed, so the two cursors are never open together.
        getSubDate()
    }

    private fun getSubDate() {
        // Column order matters: 0 id, 1 source, 2 price, 3 reference, 4 wage, 5 cheque pay-to, 6
        // cheque number, 7 bank, 8 cheque time, 9 cheque status, 10 spent cheque, 11 sub type.
        val sql = "SELECT `sub_Id`, `sub_SourceId`, `sub_Price`, `sub_Reference`, `sub_WagePrice`, `sub_ChequePayTo`, `sub_ChequeNo`, `sub_ChequeBankId`, `sub_ChequeTime`, `sub_ChequeStatus`, `sub_SpendChequeId`, `sub_Type` FROM `tbl_SubPayments` WHERE `sub_PaymentId` = $editId ORDER BY `sub_Id` DESC;"
        val cur = BaseActivity.db?.rawQuery(sql, null)
        if (cur != null) {
            if (cur.count > 0) {
                if (cur.moveToFirst()) {
                    // Rows arrive in descending id order and each is inserted at index 0, so the
                    // list ends up ascending. For example, ids 9, 4, 2 give the list [2, 4, 9].
                    while (!cur.isAfterLast) {
                        // The empty view is swapped for the list only once, when the first row
                        // arrives while the list is still empty. If no rows are found, the
                        // visibility is left as it was.
                        if (paymentList.size == 0) {
                            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                        }
                        // Each sub type fills only its own fields and passes zeros or empty
                        // strings for the rest. Types 4 and 5 ignore the source column. Unknown
                        // types add nothing.
                        when (cur.getInt(11)) {
                            1 -> {
                                paymentList.add(0, PaymentItems(1, cur.getLong(0), cur.getLong(1), cur.getLong(2), "", 0L, 0L, "", 0L, 0L, 0L, false))
                            }
                            2 -> {
                                paymentList.add(0, PaymentItems(2, cur.getLong(0), cur.getLong(1), cur.getLong(2), cur.getString(3), cur.getLong(4), 0L, "", 0L, 0L, 0L, false))
                            }
                            3 -> {
                                paymentList.add(0, PaymentItems(3, cur.getLong(0), cur.getLong(1), cur.getLong(2), "", 0L, 0L, "", 0L, 0L, 0L, false))
                            }
                            4 -> { // چک
                                // The cheque flag is true only when the cheque status is above 1.
                                paymentList.add(0, PaymentItems(4, cur.getLong(0), 0L, cur.getLong(2), "", 0L, cur.getLong(6), cur.getString(5), cur.getLong(8), cur.getLong(7), 0L, cur.getInt(9) > 1))
                            }
                            5 -> {
                                paymentList.add(0, PaymentItems(5, cur.getLong(0), 0L, cur.getLong(2), "", 0L, 0L, "", 0L, 0L, cur.getLong(10), false))
                            }
                            6 -> {
                                paymentList.add(0, PaymentItems(6, cur.getLong(0), cur.getLong(1), cur.getLong(2), cur.getString(3), 0L, 0L, "", 0L, 0L, 0L, false))
                            }
                        }
                        mAdapter.notifyItemChanged(0)
                        cur.moveToNext()
                    }
                }
            }
        }
        // A full refresh follows the per-row updates, because every insertion at index 0 shifts
        // the positions of all earlier items.
        mAdapter.notifyDataSetChanged()

        cur?.close()
    }
}
