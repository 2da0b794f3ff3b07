package com.finance.ino.movement.receive.operation

import android.annotation.SuppressLint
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
import com.finance.ino.items.ReceiveItems
import com.google.android.material.textfield.TextInputEditText

/**
 * Part of the operation receive fragment. This section loads the saved receive
 * record for editing: its header fields, the chosen party type and its details,
 * and the list of its sub-receive entries shown in the recycler view.
 */
class OperationReceiveFragment : BaseFragment() {

    var dateRec: Long = 0

    private var editId: Long = 0
    private var type = 1
    private var contactId: Long = 0
    private var accountId: Long = 0
    private var detailId: Long = 0
    private var detailType = 0
    private var invoiceId: Long = 0

    private val receiveList = ArrayList<ReceiveItems>()

    private lateinit var mAdapter: OperationReceiveAdapter

    @SuppressLint("SetTextI18n", "Range")
    private fun getDataForm() {

        // Each column is read by position below: 0 number, 1 invoice, 2 account, 3 detail, 4 type,
        // 5 description, 6 time, 7 contact alias, 8 account name, 9 account detail type, 10 detail
        // name, 11 sub total. Adding or reordering columns shifts every index. The detail name
        // comes from contacts for detail types 2 and 8, sources for 3 to 5, and products for 6 and
        // 7. Any other type gives ''.
        val sql = "SELECT `receive`.`receive_Number`, `receive`.`receive_InvoiceId`, `receive`.`receive_AccountId`, `receive`.`receive_DetailId`, `receive`.`receive_Type`, `receive`.`receive_Description`, `receive`.`receive_Time`, `contact`.`contact_Alias`, ifnull(`account`.`account_Name`, ''), `account`.`account_DetailType`, ifnull(CASE WHEN `account`.`account_DetailType` IN (2, 8) THEN `contact`.`contact_Alias` WHEN `account`.`account_DetailType` IN (3, 4, 5) THEN `source`.`source_Name` WHEN `account`.`account_DetailType` IN (6, 7) THEN `product`.`product_Name` END, ''), `sub_receive`.`sum` FROM `tbl_Receives` `receive` LEFT JOIN (SELECT `account_Id`, `account_DetailType`, `account_Name` FROM `tbl_Accounts`) `account` ON `account`.`account_Id` = `receive`.`receive_AccountId` LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `receive`.`receive_DetailId` LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` ON `contact`.`contact_Id` = `receive`.`receive_DetailId` LEFT JOIN (SELECT `product_Id`, `product_Name` FROM `tbl_Products`) `product` ON `product`.`product_Id` = `receive`.`receive_DetailId` LEFT JOIN (SELECT `sub_ReceiveId`, ifnull(sum(`sub_Price`), 0) AS `sum` FROM `tbl_SubReceives` GROUP BY `sub_ReceiveId`) `sub_receive` ON `sub_receive`.`sub_ReceiveId` = `receive`.`receive_Id` WHERE `receive`.`receive_Id` = $editId"

        val c1 = BaseActivity.db?.rawQuery(sql, null)

        // The filter on receive_Id matches at most one row, so the loop body runs once or not at
        // all. With no row, every field keeps its earlier value.
        if (c1 != null && c1.count > 0)
            if (c1.moveToFirst())
                while (!c1.isAfterLast) {

                    invoiceId = c1.getLong(1)

                    requireView().findViewById<TextInputEditText>(R.id.txt_number).setText(c1.getLong(0).toString())
                    dateRec = c1.getLong(6)
                    requireView().findViewById<TextView>(R.id.tv_date).text = baseActivity!!.getSolarDateText(c1.getLong(6))
                    requireView().findViewById<TextInputEditText>(R.id.txt_description).setText(c1.getString(5))
                    // A receive with no sub rows gets NULL from the LEFT JOIN, which the cursor
                    // reads as 0.
                    requireView().findViewById<DrawMeTextView>(R.id.tv_total_price).text = "" + "جمع : ${baseActivity!!.currency!!.getMoneyText(c1.getLong(11), true, false, false)}"

                    // Receive type 1 is a contact, 2 is an income and 3 is an account. Any other
                    // value leaves type and the party views untouched.
                    when (c1.getInt(4)) {
                        1 -> {
                            type = 1
                            // For a contact receive, receive_DetailId holds the contact id, and
                            // receive_AccountId is not read.
                            contactId = c1.getLong(3)
                            requireView().findViewById<RadioButton>(R.id.radio_contact).isChecked = true
                            requireView().findViewById<TextView>(R.id.tv_account_title).text = "شخص"
                            requireView().findViewById<TextView>(R.id.tv_account_name).text = c1.getString(7)
                            requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                            requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                            requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_contact_24dp))
                        }
                        2 -> {
                            type = 2
                            accountId = c1.getLong(2)
                            detailId = c1.getLong(3)
                            detailType = c1.getInt(9)
                            requireView().findViewById<RadioButton>(R.id.radio_income).isChecked = true
                            requireView().findViewById<TextView>(R.id.tv_account_title).text = "درآمد"
                            requireView().findViewById<TextView>(R.id.tv_account_name).text = c1.getString(8)

                            // A detail type of 0 or 1 has no detail to choose, so the chooser is
                            // hidden and reset to the placeholder text. Higher types show the
                            // joined detail name.
                            if (c1.getInt(9) <= 1) {
                                requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                                requireView().findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                                requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.tv_detail_name).text = c1.getString(10)
                                requireView().findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                            }

                            requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_chart_up_24dp))
                        }
                        3 -> {
                            type = 3
                            accountId = c1.getLong(2)
                            detailId = c1.getLong(3)
                            detailType = c1.getInt(9)

                            requireView().findViewById<RadioButton>(R.id.radio_account).isChecked = true
                            requireView().findViewById<TextView>(R.id.tv_account_title).text = "حساب"
                            requireView().findViewById<TextView>(R.id.tv_account_name).text = c1.getString(8)

                            if (c1.getInt(9) <= 1) {
                                requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                                requireView().findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                                requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.tv_detail_name).text = c1.getString(10)
                                requireView().findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                            }

                            requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_account_24dp))
                        }
                    }
                    c1.moveToNext()
                }
        c1?.close()

        // This runs even when no receive row was found. mAdapter must already be initialised by
        // this point.
        getSubDate()


    }

    @SuppressLint("Range")
    private fun getSubDate() {

        // Column positions are used below: 0 id, 1 source, 2 price, 3 reference, 4 wage, 5 cheque
        // contact, 6 cheque number, 7 bank, 8 bank image, 9 branch, 10 cheque time, 11 status, 12
        // type.
        val sql = "SELECT `sub_Id`, `sub_SourceId`, `sub_Price`, `sub_Reference`, `sub_WagePrice`" +
                ", `sub_ChequeContactId`, `sub_ChequeNo`, `sub_ChequeBank`, `sub_ChequeBankImage`" +
                ", `sub_ChequeBranch`, `sub_ChequeTime`, `sub_ChequeStatus`, `sub_Type` FROM `tbl_SubReceives` WHERE `sub_ReceiveId` = $editId ORDER BY `sub_Id` DESC;"

        val c2 = BaseActivity.db?.rawQuery(sql, null)

        if (c2 != null && c2.count > 0)
            if (c2.moveToFirst())
                while (!c2.isAfterLast) {

                    // The list is shown only when the first row arrives. If there are no rows, the
                    // empty view keeps whatever visibility it already had.
                    if (receiveList.size == 0) {
                        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                    }

                    // Rows come newest first and each is inserted at index 0, so the list ends up
                    // in ascending sub_Id order. For example, ids read as 5, 3, 1 give [1, 3, 5].
                    // Entries are appended to any already in receiveList. An unknown sub_Type is
                    // skipped.
                    when (c2.getInt(12)) {
                        1 -> receiveList.add(0, ReceiveItems(1, c2.getLong(0), c2.getLong(1), c2.getLong(2), "", 0L, 0L, 0L, 0L, "", "", "", false))
                        // Only type 2 carries a wage price. Types 2 and 5 carry a reference.
                        2 -> receiveList.add(0, ReceiveItems(2, c2.getLong(0), c2.getLong(1), c2.getLong(2), c2.getString(3), c2.getLong(4), 0L, 0L, 0L, "", "", "", false))
                        3 -> receiveList.add(0, ReceiveItems(3, c2.getLong(0), c2.getLong(1), c2.getLong(2), "", 0L, 0L, 0L, 0L, "", "", "", false))
                        // A cheque entry has no source, so 0 is passed. The bank, branch and image
                        // columns are passed in the order 7, 9, 8. Any status above 1 is passed as
                        // true.
                        4 -> receiveList.add(0, ReceiveItems(4, c2.getLong(0), 0L, c2.getLong(2), "", 0L, c2.getLong(5), c2.getLong(6), c2.getLong(10), c2.getString(7), c2.getString(9), c2.getString(8), c2.getInt(11) > 1))
                        5 -> receiveList.add(0, ReceiveItems(5, c2.getLong(0), c2.getLong(1), c2.getLong(2), c2.getString(3), 0L, 0L, 0L, 0L, "", "", "", false))
                    }

                    mAdapter.notifyItemChanged(0)

                    c2.moveToNext()
                }
        // Index 0 changes with every insert, so the whole list is refreshed once at the end.
        mAdapter.notifyDataSetChanged()
        c2?.close()
    }


}
