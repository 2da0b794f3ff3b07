package com.finance.ino.movement.receive.operation

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.ReceiveItems
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

class OperationReceiveFragment : BaseFragment() {
    private lateinit var dialogViewMoney: View
    private lateinit var dialogViewContact: View
    lateinit var dialogViewCheque: View
    private var sourceId: Long = 0
    private var incomeContactId: Long = 0
    private var accountId: Long = 0
    private var contactId: Long = 0
    private var chequeContactId: Long = 0
    private var editId: Long = 0
    private var detailId: Long = 0
    private var invoiceId: Long = 0
    private var detailType: Int = 0
    /**
     * Every request code must be distinct, because onActivityResult routes each result by this
     * value alone.
     */
    private val requestPrice = 4
    private val requestAccount = 3
    private val requestBankName = 20
    private val requestContact = 8
    private val requestWagePrice = 9
    private val requestPriceIncomeContact = 10
    private val requestBank = 2
    private val requestCash = 6
    private val requestIncomeContact = 1
    private val requestPriceCheque = 5
    private val requestChequeContact = 7
    private val requestDetail = 11
    private var bankImage: String = ""
    private val receiveList = ArrayList<ReceiveItems>()


    /**
     * Results are ignored unless the picker returned RESULT_OK with a non-null Intent, so
     * cancelling leaves the current ids and labels unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                when (requestCode) {
                    requestPriceCheque -> {
                        val price = data.getLongExtra("result", 0)
                        // A zero amount shows the "set" prompt instead of a formatted zero. The
                        // same rule applies to every price field below.
                        if (price == 0L) {
                            dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text = getString(R.string.set)
                        } else {
                            dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text =
                                baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                        }
                    }
                    requestChequeContact -> {
                        chequeContactId = data.getLongExtra("contact_id", 0)
                        dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_contact).text =
                            baseActivity!!.helper!!.getContactName(chequeContactId)
                    }
                    requestPrice -> {
                        val price = data.getLongExtra("result", 0)
                        if (price == 0L) {
                            dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text = getString(R.string.set)
                        } else {
                            dialogViewMoney.findViewById<TextView>(R.id.tv_money_price).text =
                                baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                        }
                    }
                    requestWagePrice -> {
                        val price = data.getLongExtra("result", 0)
                        if (price == 0L) {
                            dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text = getString(R.string.set)
                        } else {
                            dialogViewMoney.findViewById<TextView>(R.id.tv_money_wage_price).text =
                                baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                        }
                    }
                    requestPriceIncomeContact -> {
                        val price = data.getLongExtra("result", 0)
                        if (price == 0L) {
                            dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text = getString(R.string.set)
                        } else {
                            dialogViewContact.findViewById<TextView>(R.id.tv_contact_price).text =
                                baseActivity!!.currency!!.getMoneyText(price, true, false, false)
                        }
                    }
                    requestContact -> {
                        contactId = data.getLongExtra("contact_id", 0)
                        // The contact and account pickers both write into tv_account_name, so
                        // whichever result arrives last decides the label.
                        requireView().findViewById<TextView>(R.id.tv_account_name).text =
                            baseActivity!!.helper!!.getContactName(contactId)
                    }
                    requestCash -> {
                        // Cash and bank picks both set sourceId, so the latest pick replaces the
                        // earlier one.
                        sourceId = data.getLongExtra("source_id", 0)
                        dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                            baseActivity!!.helper!!.getSourceName(sourceId)
                    }
                    requestBank -> {
                        sourceId = data.getLongExtra("source_id", 0)
                        dialogViewMoney.findViewById<TextView>(R.id.tv_money_name).text =
                            baseActivity!!.helper!!.getSourceName(sourceId)
                    }
                    requestIncomeContact -> {
                        incomeContactId = data.getLongExtra("contact_id", 0)
                        dialogViewContact.findViewById<TextView>(R.id.tv_contact_name).text =
                            baseActivity!!.helper!!.getContactName(incomeContactId)
                    }
                    requestAccount -> {
                        accountId = data.getLongExtra("account_id", 0)
                        requireView().findViewById<TextView>(R.id.tv_account_name).text =
                            baseActivity!!.helper!!.getAccountName(accountId)
                        // A new account clears any previously chosen detail, because the detail
                        // and its detailType belong to the earlier account.
                        detailId = 0
                        detailType = data.extras!!.getInt("detail_type", 0)
                        // Detail types 0 and 1 hide the detail row and its divider. Any other type
                        // shows the row and resets its label to the selection prompt.
                        if (detailType == 0 || detailType == 1) {
                            requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                            requireView().findViewById<View>(R.id.view_view1).visibility = View.GONE
                        } else {
                            requireView().findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
                            requireView().findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                        }
                    }
                    requestDetail -> {
                        // The detail picker returns its id under "contact_id", the same key the
                        // contact pickers use.
                        detailId = data.getLongExtra("contact_id", 0)
                        requireView().findViewById<TextView>(R.id.tv_detail_name).text =
                            baseActivity!!.helper!!.getDetailName(detailId, detailType)
                    }
                    requestBankName -> {
                        dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).setText(data.extras!!.getString("source_name"))
                        // The "source_image" extra must hold a resource id as a decimal string;
                        // toInt() throws NumberFormatException on an empty or non-numeric value.
                        // Only the entry name of that id is kept in bankImage.
                        bankImage =
                            resources.getResourceEntryName(data.extras!!.getString("source_image", "").toInt())
                        val resId = resources.getIdentifier(
                            data.extras!!.getString("source_image"),
                            "drawable",
                            requireContext().packageName
                        )
                        dialogViewCheque.findViewById<ImageView>(R.id.img_bank).setImageResource(resId)
                        dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_bank).requestFocus()
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_done_view, menu)
        // In edit or invoice mode, the first menu item gets the done icon and a new title, and the
        // second item is hidden. The inflated menu must therefore contain at least two items.
        if (editId > 0 || invoiceId > 0) {
            menu.getItem(0).icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_toolbar_done)
            menu.getItem(0).title = "ثبت"
            menu.getItem(1).isVisible = false
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onBackPressed(): Boolean {
        // While the FAB menu is open, back only closes it, and returning false keeps this fragment
        // in place.
        return if (requireView().findViewById<FloatingActionMenu>(R.id.fab_add).isOpened) {
            requireView().findViewById<FloatingActionMenu>(R.id.fab_add).close(true)
            false
        } else if (receiveList.size > 0 && editId == 0L) {
            val snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content), "اطلاعات وارد شده را ثبت نکرده ایید", Snackbar.LENGTH_LONG)
                    .setAction("خروج بدون ذخیره") {
                        // In invoice mode the fragment is popped back to its host; otherwise the
                        // whole activity is finished with a fade-out.
                        if (invoiceId > 0)
                            mFragmentNavigation!!.popFragment()
                        else {
                            requireActivity().finish()
                            requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                        }
                    }
            val snackbarView = snackbar.view
            snackbarView.setBackgroundResource(R.color.colorAccent)
            snackbar.setActionTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
            val textView = snackbarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            textView.setTextColor(Color.WHITE)
            textView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            textView.textSize = 13f
            snackbar.show()

            false
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The home button uses the same unsaved-entries check as onBackPressed and shows
                // the same snackbar.
                if (receiveList.size > 0 && editId == 0L) {
                    val snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content), "اطلاعات وارد شده را ثبت نکرده ایید", Snackbar.LENGTH_LONG)
                            .setAction("خروج بدون ذخیره") {
                                if (invoiceId > 0)
                                    mFragmentNavigation!!.popFragment()
                                else {
                                    requireActivity().finish()
                                    requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                                }
                            }
                    val snackbarView = snackbar.view
                    snackbarView.setBackgroundResource(R.color.colorAccent)
                    snackbar.setActionTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
                    val textView = snackbarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                    textView.setTextColor(Color.WHITE)
                    textView.layoutDirection = View.LAYOUT_DIRECTION_RTL
                    textView.textSize = 13f
                    snackbar.show()

                } else {
                    // Popping only happens for an invoice that is not being edited. Edits always
                    // finish the activity, and only non-edit exits get the fade-out transition.
                    if (invoiceId > 0 && editId == 0L)
                        mFragmentNavigation!!.popFragment()
                    else {
                        requireActivity().finish()
                        if (editId == 0L)
                            requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                    }
                }
                // Home is always reported as handled, so the superclass never sees it.
                return true
            }
            R.id.action_done -> {
                // action_done calls done(true) and action_done_view calls done(false). Both then
                // fall through to the superclass call below.
                done(true)
            }
            R.id.action_done_view -> {
                done(false)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * editId and invoice are stored under "edit_id" and "invoice_id". Zero in either means
         * that mode is off, since callers here test for values greater than 0.
         */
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
