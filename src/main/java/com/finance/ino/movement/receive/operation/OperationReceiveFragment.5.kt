package com.finance.ino.movement.receive.operation

import android.annotation.SuppressLint
import android.database.Cursor
import android.os.Bundle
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
import com.finance.ino.movement.receive.view.ReceiveViewFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.body.AddReceive
import com.finance.ino.server.body.EditReceive
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.textfield.TextInputEditText

class OperationReceiveFragment : BaseFragment() {
    private var invoiceId: Long = 0
    private var contactId: Long = 0
    private var invoiceType: Int = 0
    private var editId: Long = 0
    private var invoiceNum: Long = 0
    private var invoiceReceiveReg: Long = 0
    private var invoiceTotal: Long = 0
    private var type = 1
    private var detailType: Int = 0
    private var detailId: Long = 0
    private var accountId: Long = 0
    internal var dateRec: Long = 0
    private val receiveList = ArrayList<ReceiveItems>()

    /**
     * Sums the line prices and shows the result in the total label, formatted by the activity's
     * currency.
     */
    private fun getTotal() {
        var total: Long = 0
        for (i in receiveList.indices) {
            val `object` = receiveList[i]
            total += `object`.price
        }
        requireView().findViewById<DrawMeTextView>(R.id.tv_total_price).text = "جمع : " + baseActivity!!.currency!!.getMoneyText(total, true, false, false)
    }

    private fun done(open_View: Boolean) {
        when (type) {
            // Type 1 needs a contact. Types 2 and 3 need an account.
            1 -> if (contactId == 0L) {
                MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return
            }
            2 -> if (accountId == 0L) {
                MDToast.makeText(context, "درآمد را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return
            } else if ((detailType == 2 || detailType == 8) && detailId == 0L) {
                MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return
            }
            3 -> if (accountId == 0L) {
                MDToast.makeText(context, "حساب را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return
            } else if ((detailType == 2 || detailType == 8) && detailId == 0L) {
                MDToast.makeText(context, "شخص را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                return
            }
        }
        // Checked after the party fields, so the user only sees the date error once those are
        // filled in.
        if (!baseActivity!!.helper!!.hasFiscalYear(dateRec)) {
            MDToast.makeText(context, "تاریخ دریافت نباید خارج از محدوده سال مالی باشد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }
        // An empty list is rejected, so nothing is sent to the server without at least one line.
        if (receiveList.size == 0) {
            MDToast.makeText(context, "هیچ دریافتی ثبت نشده است", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }
        if (editId > 0) {
            // The number field goes through toLong, so an empty or non-numeric value throws here
            // instead of showing a toast.
            val edit_receive = EditReceive(type, editId, contactId, accountId, detailId, detailType, requireView().findViewById<TextInputEditText>(R.id.txt_number).text.toString().trim().toLong(), dateRec, requireView().findViewById<TextInputEditText>(R.id.txt_description).text.toString().trim(), receiveList)
            val call = apiService.editReceive(BaseFragment.Companion.apiToken, 5, lastTaskId, edit_receive)
            communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        MDToast.makeText(context, "دریافت با موفقیت ویرایش شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                        requireActivity().finish()
                    }
                }
            })
        } else {
            val add_receive = AddReceive(type, invoiceId, contactId, accountId, detailId, detailType, requireView().findViewById<TextInputEditText>(R.id.txt_number).text.toString().trim().toLong(), dateRec, requireView().findViewById<TextInputEditText>(R.id.txt_description).text.toString().trim(), receiveList)
            val call = apiService.addReceive(BaseFragment.Companion.apiToken, 5, lastTaskId, add_receive)
            communicateServer!!.sendData(call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        // A receive tied to an invoice leaves the screen after saving. A
                        // free-standing receive resets the form so another one can be entered.
                        if (invoiceId > 0) {
                            MDToast.makeText(context, "دریافت با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                            mFragmentNavigation!!.popFragment()
                        } else {
                            // Clearing the list before getTotal below makes the shown total read
                            // zero.
                            receiveList.clear()
                            mAdapter.notifyDataSetChanged()
                            requireView().findViewById<TextInputEditText>(R.id.txt_number).setText(getLastReceiveNum.toString())
                            requireView().findViewById<TextInputEditText>(R.id.txt_number).clearFocus()
                            requireView().findViewById<TextInputEditText>(R.id.txt_description).text?.clear()
                            // The date resets to the activity's current time for the next entry.
                            dateRec = baseActivity!!.time
                            requireView().findViewById<TextView>(R.id.tv_date).text = baseActivity!!.getSolarDateText(dateRec)
                            requireView().findViewById<RadioButton>(R.id.radio_contact).isChecked = true
                            // Returns to the contact mode, matching the radio button checked just
                            // above.
                            setType(1)
                            requireView().findViewById<TextView>(R.id.tv_account_title).text = "شخص"
                            requireView().findViewById<TextView>(R.id.tv_account_name).text = getString(R.string.selection)
                            requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                            requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                            requireView().findViewById<ImageView>(R.id.img_type).setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_contact_24dp))
                            resetValues()
                            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
                            getTotal()
                            MDToast.makeText(context, "دریافت با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                            // Opens the receive just saved by taking the largest local receive_Id.
                            // This assumes the new row is already in the local table when the
                            // callback runs.
                            if (open_View) mFragmentNavigation!!.pushFragment(ReceiveViewFragment.newInstance(baseActivity!!.longForQuery("SELECT ifnull(max(`receive_Id`), 0) FROM `tbl_Receives`")))
                        }
                    } else if (error == "number") {
                        requireView().findViewById<TextInputEditText>(R.id.txt_number).setText(getLastReceiveNum.toString())
                    }
                }
            })
        }
    }

    //region ===== get total price =====
    private val getSumTotal: Long
        /**
         * Gives the same sum as getTotal but returns it rather than displaying it.
         */
        private get() {
            var total: Long = 0
            for (i in receiveList.indices) {
                val `object` = receiveList[i]
                total += `object`.price
            }
            return total
        }

    //endregion
    private fun getInvoiceData() {
        // Invoice total is the cart sum plus the transportation price, and total_reg is what
        // sub-receives have already paid against it. The LEFT JOINs give NULL for both when the
        // invoice has no cart or sub-receive rows.
        val rawQuery = "SELECT `invoice`.`invoice_Id`, `invoice`.`invoice_ContactId`, `invoice`.`invoice_Number`, `invoice`.`invoice_Type`, " +
                "`cart`.`total` + `invoice`.`invoice_TransportationPrice`, `sub_receive`.`total_reg` " +
                "FROM `tbl_Invoices` `invoice` " +
                "LEFT JOIN (SELECT `cart_InvoiceId`, ifnull(sum(`cart_TotalPrice`), 0) AS `total` FROM `tbl_Cart` GROUP BY `cart_InvoiceId`) `cart` ON `cart`.`cart_InvoiceId` = `invoice`.`invoice_Id` " +
                "LEFT JOIN (SELECT `sub_InvoiceId`, ifnull(sum(`sub_Price`), 0) AS `total_reg` FROM `tbl_SubReceives` GROUP BY `sub_InvoiceId`) `sub_receive` ON `sub_receive`.`sub_InvoiceId` = `invoice`.`invoice_Id` " +
                "WHERE `invoice`.`invoice_Id` = $invoiceId;"
        @SuppressLint("Recycle") val cursor: Cursor? = BaseActivity.db?.rawQuery(rawQuery, null)
        // The filter is on a single invoice id, so at most one row comes back. The loop keeps the
        // last row's values.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                contactId = cursor.getLong(1)
                invoiceNum = cursor.getLong(2)
                invoiceType = cursor.getInt(3)
                // A NULL total from the join reads as 0 through getLong.
                invoiceTotal = cursor.getLong(4)
                invoiceReceiveReg = cursor.getLong(5)
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    /**
     * Returns the amount already recorded on the receive being edited, and 0 when adding a new
     * one.
     */
    private fun getSumReceiveReg(): Long {
        var sum: Long = 0
        if (editId > 0) {
            val rawQuery = "SELECT ifnull(sum(`sub_Price`), 0) `sum` FROM `tbl_SubReceives` WHERE `sub_ReceiveId` = $editId;"
            @SuppressLint("Recycle") val cursor: Cursor? = BaseActivity.db?.rawQuery(rawQuery, null)
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    sum = cursor.getLong(0)
                    cursor.moveToNext()
                }
            }
            cursor?.close()
        }
        return sum
    }

    //region ===== get last receive number =====
    val getLastReceiveNum: Long
        get() {
            val rawQuery = "SELECT max(`receive_Number`) FROM `tbl_Receives`;"
            @SuppressLint("Recycle") val cursor: Cursor? = BaseActivity.db?.rawQuery(rawQuery, null)
            // Fallback when the table is empty or holds no positive number, so the first suggested
            // receive number is 1001.
            var max: Long = 1000
            if (cursor?.moveToFirst() == true) {
                while (!cursor.isAfterLast) {
                    // A NULL max (empty table) reads as 0 through getLong, so it never replaces
                    // the 1000 fallback.
                    if (cursor.getLong(0) > 0) max = cursor.getLong(0)
                    cursor.moveToNext()
                }
            }
            cursor?.close()
            // Suggests the next free number. With a highest stored number of 1042 this returns
            // 1043.
            return max + 1
        }

    //endregion
    companion object {
        /**
         * The fragment reads both ids back from its arguments. An editId of 0 means a new receive,
         * and an invoice of 0 means the receive is not tied to an invoice.
         */
        fun newInstance(editId: Long, invoice: Long): OperationReceiveFragment {
            val bundle = Bundle()
            bundle.putLong("invoice_id", invoice)
            bundle.putLong("edit_id", editId)
            val f = OperationReceiveFragment()
            f.arguments = bundle
            return f
        }
    }
}
