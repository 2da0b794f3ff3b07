/*
 * Shows one contact's details, read from the local database held by BaseActivity and keyed by the
 * contact id on the parent fragment. Each resume calls getLoadData; onLoadData leaves the screen
 * if the contact row is gone, otherwise fills the fields and calls onLoadFromServer.
 * fillContactData sets the text fields, builds the type label from the shareholder and cart
 * tables, then calls getTotal to show the debit, credit and balance sums. The edit button opens
 * another screen, the delete button asks for confirmation before calling the server, and the more
 * button reveals a second section.
 */
package com.finance.ino.contact.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast

import java.util.Locale

import kotlin.math.abs

class ContactDetailsFragment : BaseFragment() {

    /**
     * Set in onAttach by casting the parent fragment, so this fragment must be nested in a
     * ContactViewFragment or the cast throws.
     */
    private lateinit var parentFrag: ContactViewFragment

    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFrag = parentFragment as ContactViewFragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Opens FragmentActivity with the fragment name and the current contact id as extras.
        view.findViewById<ImageButton>(R.id.btn_edit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val intent = Intent(context, FragmentActivity::class.java)
                intent.putExtra("FragmentName", "OperationContactFragment")
                intent.putExtra("edit_id", parentFrag.contactId)
                requireActivity().startActivity(intent)

            }
        })

        view.findViewById<ImageButton>(R.id.btn_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Nothing is sent to the server until the user confirms in the dialog.
                val dialog = CustomErrorDialog(requireContext(), "آیا از حذف این شخص مطمئن هستید؟",
                    "حذف", "انصراف", object : CustomErrorDialog.OnDialogClickListener {
                        override fun onDialogDoneClick(dialog: Dialog) {
                            dialog.dismiss()

                            // On success the parent pops this screen and a toast is shown; on
                            // failure the callback does nothing here.
                            val call = apiService.deleteContact(apiToken, 5, lastTaskId, parentFrag.contactId)
                            communicateServer!!.sendData(call, object : CustomCallListener {
                                override fun onResult(isSuccess: Boolean, error: String, message: String) {
                                    if (isSuccess) {
                                        parentFrag.mFragmentNavigation!!.popFragment()
                                        MDToast.makeText(context, "شخص با موفقیت حذف شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                    }
                                }
                            })

                        }

                        override fun onDialogCancelClick(dialog: Dialog) {
                            dialog.dismiss()
                        }
                    })
                dialog.show()

            }

        })

        // Swaps the more button's row for the hidden detail section; nothing in this fragment
        // switches it back.
        view.findViewById<TextView>(R.id.btn_more).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                view.findViewById<LinearLayout>(R.id.linear_btn_more).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.linear_more).visibility = View.VISIBLE

            }
        })



    }

    override fun onResume() {
        super.onResume()
        getLoadData()
    }


    override fun onLoadData(OnSwipe: Boolean) {
        super.onLoadData(OnSwipe)

        // Returns early when there is no view, because the fill steps below call requireView,
        // which throws without one.
        if (view == null)
            return

        // If no row has this id, the screen is popped instead of showing fields for a contact that
        // no longer exists.
        if (baseActivity!!.longForQuery("SELECT COUNT(*) AS `count` FROM `tbl_Contacts` WHERE `contact_Id` = ${parentFrag.contactId};") == 0L) {
            parentFrag.mFragmentNavigation!!.popFragment()
            return
        }

        fillContactData(parentFrag.contactId)

        onLoadFromServer(OnSwipe)

    }

    /**
     * Each matching row overwrites the same views, so if several rows shared the id, the last one
     * would be shown.
     */
    private fun fillContactData(contact_id: Long) {

        val query = "SELECT * FROM `tbl_Contacts` WHERE `contact_Id` = $contact_id"
        val cursor = BaseActivity.db?.rawQuery(query, null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {

                requireView().findViewById<TextView>(R.id.tv_name).text = cursor.getString(cursor.getColumnIndex("contact_Alias"))
                // The id is zero-padded to six digits after a prefix label, so id 42 is shown as
                // 000042.
                requireView().findViewById<TextView>(R.id.tv_code).text = "کد : " + String.format(Locale("en_US"),"%06d", cursor.getLong(cursor.getColumnIndex("contact_Id")))
                requireView().findViewById<TextView>(R.id.tv_cat).text = getCatName(cursor.getLong(cursor.getColumnIndex("contact_GroupId")))

                requireView().findViewById<TextView>(R.id.tv_national_code).text = cursor.getString(cursor.getColumnIndex("contact_NationalID"))
                requireView().findViewById<TextView>(R.id.tv_reg_code).text = cursor.getString(cursor.getColumnIndex("contact_RegistrationNumber"))
                requireView().findViewById<TextView>(R.id.tv_economic_id).text = cursor.getString(cursor.getColumnIndex("contact_EconomicCode"))

                requireView().findViewById<TextView>(R.id.tv_phone).text = cursor.getString(cursor.getColumnIndex("contact_Phone"))

                requireView().findViewById<TextView>(R.id.tv_area).text = cursor.getString(cursor.getColumnIndex("contact_Area"))
                requireView().findViewById<TextView>(R.id.tv_city).text = cursor.getString(cursor.getColumnIndex("contact_City"))
                requireView().findViewById<TextView>(R.id.tv_postal_code).text = cursor.getString(cursor.getColumnIndex("contact_PostalCode"))
                requireView().findViewById<TextView>(R.id.tv_address).text = cursor.getString(cursor.getColumnIndex("contact_Address"))

                requireView().findViewById<TextView>(R.id.tv_memo).text = cursor.getString(cursor.getColumnIndex("contact_Description"))
                // The memo view is hidden when the description is blank and shown again otherwise,
                // so a reload with new text makes it reappear.
                if (cursor.getString(cursor.getColumnIndex("contact_Description")).isBlank())
                    requireView().findViewById<TextView>(R.id.tv_memo).visibility = View.GONE
                else
                    requireView().findViewById<TextView>(R.id.tv_memo).visibility = View.VISIBLE


                cursor.moveToNext()
            }
        }
        cursor?.close()

        // Labels are added in a fixed order, each joined to the ones before it by two spaces; a
        // contact that is a shareholder and has a cart row of type 4 gets those two labels, in
        // that order.
        var type = ""
        if (hasShareholder(contact_id))
            type = "سهامدار"
        if (getContactType(contact_id, 4)) {
            type = if (type.isBlank())
                "مشتری"
            else type + "  " + "مشتری"
        }
        if (getContactType(contact_id, 2)) {
            type = if (type.isBlank())
                "فروشنده"
            else type + "  " + "فروشنده"
        }
        requireView().findViewById<TextView>(R.id.tv_type).text = type
        // The type view is hidden when no label applies.
        if (type.isBlank())
            requireView().findViewById<TextView>(R.id.tv_type).visibility = View.GONE

        getTotal()


    }

    /**
     * Sums the signed amount (debit minus credit) of this contact's transactions on accounts 94
     * and 110, read by column position 3 of the select list.
     */
    private fun getTotal() {
        val query = "SELECT `trans_Id`, `trans_Time`, (SELECT `doc_Description` FROM `tbl_Documents` WHERE `doc_Id` = `tbl_Transactions`.`trans_DocId`), " +
                "`trans_Debit` - `trans_Credit`, `trans_DocId` FROM `tbl_Transactions` WHERE `trans_AccountId` IN (94, 110) " +
                "AND `trans_DetailId` = ${parentFrag.contactId} ORDER BY `trans_Time` ASC, `trans_Id` ASC"

        val cursor = BaseActivity.db?.rawQuery(query, null)
        var debit = 0L
        var credit = 0L
        var remain = 0L

        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {

                // Positive amounts add to debit and the rest add their absolute value to credit,
                // while remain keeps the signed total; rows of +500, -200 and +100 give debit 600,
                // credit 200 and remain 400. A zero amount changes none of the three.
                remain += cursor.getLong(3)

                if (cursor.getLong(3) > 0L)
                    debit += cursor.getLong(3)
                else
                    credit += abs(cursor.getLong(3))




                cursor.moveToNext()
            }
        }

        cursor?.close()

        requireView().findViewById<TextView>(R.id.tv_debit).text = baseActivity!!.currency!!.getMoneyText(debit, true, false, false)
        requireView().findViewById<TextView>(R.id.tv_credit).text = baseActivity!!.currency!!.getMoneyText(credit, true, false, false)
        // The last flag differs from the two calls above only for the signed balance.
        requireView().findViewById<TextView>(R.id.tv_remain).text = baseActivity!!.currency!!.getMoneyText(remain, true, false, true)

    }

    /**
     * True when at least one cart row links this contact with the given type; the callers use
     * types 4 and 2 for two of the labels.
     */
    private fun getContactType(contactId: Long, type: Int): Boolean {
        return baseActivity!!.longForQuery("SELECT COUNT(*) FROM `tbl_Cart` WHERE `cart_ContactId` = $contactId AND `cart_Type` = $type") > 0L
    }

    /**
     * True when at least one shareholder row references the contact.
     */
    private fun hasShareholder(contact_id: Long): Boolean {
        return baseActivity!!.longForQuery("SELECT COUNT(*) FROM `tbl_Shareholders` WHERE `share_ContactId` = $contact_id") > 0L
    }

    /**
     * Group id 0 returns a fixed label without a query. Otherwise it returns the name of the last
     * matching group with group_Type 2, or an empty string when none matches.
     */
    private fun getCatName(groupId: Long): String {
        if (groupId == 0L)
            return "فاقد گروه"

        var catName = ""
        val query = "SELECT * FROM `tbl_Groups` WHERE `group_Type` = 2 AND `group_Id` = $groupId"
        val cursor = BaseActivity.db?.rawQuery(query, null)
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                catName = cursor.getString(cursor.getColumnIndex("group_Name"))

                cursor.moveToNext()
            }
        }
        cursor?.close()

        return catName
    }

}
